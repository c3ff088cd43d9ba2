/*
 * Exercises ObjectPair's sign-in jobs under Robolectric. It opens the identity-provider link in a
 * custom tab, a plain browser or nowhere, and turns a credential response into an AuthSuccess or
 * an AuthError. It also maps provider exceptions to error types, builds the token request from a
 * finished task, and caches and repairs the storage crypto keyset. Results arrive through a
 * listener that appends to a list, so each test reads what was delivered, in order.
 * Package-manager entries installed partway through the link test only change later link openings,
 * so the order of its steps matters.
 */
package app.auth

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.internal.firebase_auth_api.p_2
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.GenericIdpActivity
import credentialerrors.CancelException
import credentialerrors.ConfigurationException
import credentialerrors.InterruptedException
import credentialerrors.NoCredentialException
import credentialerrors.ProviderException
import credentialerrors.UnsupportedException
import credentials.Credential
import credentials.CredentialResponse
import credentials.CustomCredential
import executors.AuthApiClient
import listeners.ResultListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import parsing.CredentialParseException
import signin.AuthError
import signin.AuthErrorType
import signin.AuthSuccess
import signin.CredentialHandler
import tokens.TokenResult

/** The sign-in link, credentials, provider failures, the token request and the storage keyset. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Every result the listener received, in arrival order; JUnit makes a fresh instance per test,
     * so single() checks that exactly one result was delivered.
     */
    private val results = mutableListOf<Any>()
    private val listener = object : ResultListener {
        override fun onResult(result: Any) {
            results.add(result)
        }
    }
    /**
     * The sign-in page that openLink completes with; the link test compares each started intent's
     * data against it.
     */
    private val link = Uri.parse("https://idp.example/sign-in")

    /**
     * Creates a GenericIdpActivity and hands ObjectPair a completed task carrying the link, then
     * returns the activity so a test can see what it started or whether it finished.
     */
    private fun openLink(): GenericIdpActivity {
        val activity = Robolectric.buildActivity(GenericIdpActivity::class.java).create().get()
        // The second value is the caller's application id, which the plain-browser intent must
        // carry as an extra.
        ObjectPair(activity, "app.caller").onComplete(Task<Any?>(link, null))
        return activity
    }

    /**
     * Registers info as a resolver for a bare intent with action in Robolectric's package manager;
     * only openLink calls made afterwards see it.
     */
    private fun install(action: String, info: ResolveInfo) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(action), info)

    @Test
    fun signInLinkOpensInACustomTabElseABrowserElseNowhere() {
        // Nothing resolves yet, so the expected outcome is that no activity starts and the
        // activity finishes.
        val nowhere = openLink()
        assertNull(shadowOf(nowhere).nextStartedActivity)
        assertTrue(nowhere.isFinishing)

        // A VIEW handler alone should make the link open in a plain browser, with the new-task and
        // no-history flags combined.
        install(Intent.ACTION_VIEW, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser" } })
        val plain = shadowOf(openLink()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, plain.action)
        assertEquals(link, plain.data)
        assertEquals("app.caller", plain.getStringExtra("com.android.browser.application_id"))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY, plain.flags)

        // Once a custom tabs service also resolves, the link is expected to open as a tab,
        // recognised by the session extra that CustomTabsBuilder puts in.
        install(
            "android.support.customtabs.action.CustomTabsService",
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "browser" } }
        )
        val tab = shadowOf(openLink()).nextStartedActivity
        assertEquals(link, tab.data)
        assertTrue(tab.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
    }

    /**
     * Builds a Google ID token credential: each key gets the googleid bundle-key prefix, Uri
     * values go in as parcelables, and every other value must be a String or the cast throws.
     */
    private fun googleId(vararg values: Pair<String, Any>) = CustomCredential(
        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
        Bundle().apply {
            values.forEach { (key, value) ->
                val name = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_$key"
                if (value is Uri) putParcelable(name, value) else putString(name, value as String)
            }
        }
    )

    @Test
    fun googleIdCredentialSignsInWithEachValueOfItsBundle() {
        val credential = googleId(
            "ID" to "user@example.com", "ID_TOKEN" to "id.token", "DISPLAY_NAME" to "Ada Lovelace",
            "FAMILY_NAME" to "Lovelace", "GIVEN_NAME" to "Ada", "PHONE_NUMBER" to "+441234",
            "PROFILE_PICTURE_URI" to Uri.parse("https://pics.example/ada.png")
        )
        // The response goes in through onResult, and exactly one AuthSuccess is expected at the
        // listener.
        ObjectPair(listener, CredentialHandler("config")).onResult(CredentialResponse(credential))
        val account = (results.single() as AuthSuccess).account
        // The account's fields are compared in constructor order; the picture Uri is expected back
        // in its string form.
        assertEquals(
            listOf("id.token", "Ada Lovelace", "Lovelace", "Ada", "+441234", "user@example.com", "https://pics.example/ada.png"),
            with(account) { listOf(idToken, displayName, familyName, givenName, phoneNumber, id, profilePictureUri) }
        )
    }

    @Test
    fun otherCredentialsAreAnErrorAndAMissingIdTokenThrows() {
        val pair = ObjectPair(listener, CredentialHandler("config"))
        // A password credential is not a Google ID credential, so the expected error is
        // UNEXPECTED_CREDENTIAL_TYPE with a message that embeds the credential's toString.
        val password = Credential("android.credentials.TYPE_PASSWORD_CREDENTIAL", Bundle())
        pair.onResult(CredentialResponse(password))
        val error = results.single() as AuthError
        assertEquals(AuthErrorType.UNEXPECTED_CREDENTIAL_TYPE, error.type)
        assertEquals("Unexpected credential type: $password", error.message)

        // A Google ID credential without ID_TOKEN must throw CredentialParseException out of
        // onResult rather than reach the listener, so the result count stays at one.
        val noToken = CredentialResponse(googleId("ID" to "user@example.com"))
        assertThrows(CredentialParseException::class.java) { pair.onResult(noToken) }
        assertEquals(1, results.size)
    }

    @Test
    fun providerFailuresMapToTheirErrorTypes() {
        val pair = ObjectPair(listener, CredentialHandler("config"))
        // Each provider exception is paired with the error type it must become; the base
        // ProviderException expects UNKNOWN.
        val failures = listOf(
            CancelException("c") to AuthErrorType.CANCELED,
            InterruptedException("i") to AuthErrorType.INTERRUPTED,
            ConfigurationException("p") to AuthErrorType.PROVIDER_CONFIGURATION_ISSUE,
            UnsupportedException("u") to AuthErrorType.UNSUPPORTED,
            NoCredentialException("n") to AuthErrorType.NO_CREDENTIAL,
            ProviderException("x") to AuthErrorType.UNKNOWN
        )
        // Errors should arrive in the order they were handled, each keeping its exception's
        // message, so the two lists must match pair by pair.
        failures.forEach { pair.handleError(it.first) }
        assertEquals(
            failures.map { it.second to it.first.message },
            results.map { (it as AuthError).type to it.message }
        )
    }

    @Test
    fun tokenTaskSendsTheRequestOrPassesTheFailureOn() {
        // Pairs a request id with a FirebaseAuth whose tenant id is expected inside the request
        // that is sent.
        val pair = ObjectPair("link-request", FirebaseAuth(AuthApiClient(), "tenant-7"))
        // A successful token task should yield the task AuthApiClient.send answers with, so its
        // result shows the request that would go out: p_2 of 4, the request id, the token and the
        // tenant.
        val sent = pair.then(Task(TokenResult("id.token"), null)) as Task<*>
        assertEquals(p_2(4, "link-request", "id.token", "tenant-7"), sent.getResult())

        // A failed token task must pass on the very same exception instead of sending anything.
        val failure = IllegalStateException("token refresh failed")
        val failed = pair.then(Task(null, failure)) as Task<*>
        assertFalse(failed.isSuccessful())
        assertSame(failure, failed.getException())
    }

    @Test
    fun cryptoHelperIsCachedByNameAndRebuildsADamagedKeyset() {
        val context = RuntimeEnvironment.getApplication()
        // getCryptoHelper returns a pair of the name and a helper, and a second call with the same
        // name must return that same pair.
        val helper = ObjectPair.getCryptoHelper(context, "app")
        assertEquals("app", helper.first)
        assertNotNull(helper.second)
        assertSame(helper, ObjectPair.getCryptoHelper(context, "app"))

        // The preference file is named by a fixed prefix plus the helper name; a stored keyset
        // that cannot be read is expected to be replaced rather than make the call fail.
        val prefs = context.getSharedPreferences("com.google.firebase.auth.api.crypto.other", 0)
        prefs.edit().putString("StorageCryptoKeyset", "0badc0de").commit()
        val other = ObjectPair.getCryptoHelper(context, "other")
        assertNotSame(helper, other)
        assertNotNull(other.second)
        assertNotEquals("0badc0de", prefs.getString("StorageCryptoKeyset", null))

        // buildKeyset with a null first argument is expected to throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { ObjectPair.buildKeyset(null, "app") }
    }
}
