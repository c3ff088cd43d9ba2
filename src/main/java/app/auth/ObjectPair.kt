/*
 * ObjectPair carries two untyped slots, first and second, whose types are fixed by the constructor
 * that built the instance, and each method casts them back to the types it expects. An instance
 * serves a single role, such as building spans, serializing metadata events, buffering video
 * events, holding a Wi-Fi lock, opening a sign-in link, turning credential results into auth
 * results, or chaining a token request. Calling a method on an instance built for a different role
 * fails at the cast. The companion keeps one crypto-helper instance at a time, pairing a name with
 * a Tink keyset manager that may be null.
 */
package app.auth

import credentials.Credential
import credentials.CredentialResponse
import credentials.CustomCredential
import credentials.ResultCallback

import credentialerrors.CancelException
import credentialerrors.ConfigurationException
import credentialerrors.InterruptedException
import credentialerrors.NoCredentialException
import credentialerrors.ProviderException
import credentialerrors.UnsupportedException

import helpers.SharedHelper

import results.ResultHolder

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.net.Uri
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.WifiLock
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.os.RemoteException
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.util.Log

import com.google.android.gms.internal.firebase_auth_api.p_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.GenericIdpActivity
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AesGcmKeyManager
import com.google.crypto.tink.integration.android.AndroidKeysetManager

import spans.SpanOptions
import spans.SpanProvider
import spans.SpanWrapper
import spans.SpannableHolder

import video.VideoHandler

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock

import requests.RequestCallback

import signin.AuthError
import signin.AuthErrorType
import signin.AuthSuccess
import signin.CredentialHandler
import signin.GoogleAccount

import playback.VideoErrorEvent
import playback.VideoEvent

import browser.CustomTabsBuilder
import browser.TabIntent

import login.LoginHandler
import login.LoginRequest
import login.WebLoginHandler

import workers.WorkRequest

import textutil.StringUtils
import dispatch.ResultDispatcher
import listeners.ResultListener
import bundles.BundleReader
import googleid.GoogleIdCredential
import parsing.CredentialParseException
import checks.Checks
import keys.EntryKey
import work.Processor
import work.WorkId
import executors.AuthApiClient
import executors.TaskExecutor
import logging.Logger
import messaging.MessengerCompat
import metadata.MetadataEvent
import tokens.TokenResult

/**
 * Holds two untyped values whose meaning depends on the constructor that created the instance.
 */
class ObjectPair : SpanProvider, ResultCallback, RequestCallback, Continuation<Any?, Any?>,
    OnCompleteListener<Any?> {
    var first: Any? = null
    var second: Any? = null

    /**
     * Wraps the range [start, end) of [sequence] in a span, creating the spannable copy lazily.
     * Does nothing when bit 4 is set in the option flags.
     */
    override fun addSpan(sequence: CharSequence, start: Int, end: Int, options: SpanOptions): Boolean {
        // Bit value 4 skips the span but still reports success; for example flags 5 gives 5 and 4
        // = 4, so nothing is created, while flags 3 gives 0 and the span is added.
        if ((options.flags and 4) > 0) {
            return true
        }
        // The holder is created on the first span only, so later spans pile up on the same text;
        // an existing Spannable is used directly, and any other sequence is copied once into a
        // SpannableString.
        if (first == null) {
            val spannable = if (sequence is Spannable) sequence else SpannableString(sequence)
            first = SpannableHolder(spannable)
        }
        val spanWrapper = SpanWrapper(options)
        (first as SpannableHolder).setSpan(spanWrapper, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return true
    }

    /**
     * Returns the spannable built by [addSpan], or null if no span was added.
     */
    override fun getSpannable(): Any? {
        // Casting to the nullable type lets this return null when addSpan never ran, or when every
        // call was skipped by bit 4.
        return first as SpannableHolder?
    }

    /**
     * Needs an instance built as (handler, request); the bundle and result are passed on
     * unchanged.
     */
    override fun dispatchRequest(values: Bundle?, result: ResultHolder?) {
        val loginHandler: LoginHandler = first as WebLoginHandler
        val loginRequest = second as LoginRequest
        loginHandler.onRequestComplete(loginRequest, values, result)
    }

    /**
     * Needs the variant 7 constructor, where second writes into the buffer in first. Layout is
     * scheme bytes, a 0 byte, value bytes, a 0 byte, duration and id as 8-byte big-endian longs,
     * then the raw data. For example scheme "ab", value "c" and 3 data bytes give 2+1+1+1+8+8+3 =
     * 24 bytes.
     */
    fun serialize(event: MetadataEvent): ByteArray {
        val dataOutputStream = second as DataOutputStream
        val byteArrayOutputStream = first as ByteArrayOutputStream
        // The buffer is shared across calls, so it is emptied first to keep bytes from an earlier
        // event, including one that failed halfway, out of this result.
        byteArrayOutputStream.reset()
        try {
            // writeBytes keeps only the low byte of each char, so the 0 separators work for
            // characters below 256.
            dataOutputStream.writeBytes(event.scheme)
            dataOutputStream.writeByte(0)
            dataOutputStream.writeBytes(event.value)
            dataOutputStream.writeByte(0)
            dataOutputStream.writeLong(event.duration)
            dataOutputStream.writeLong(event.id)
            dataOutputStream.write(event.data)
            dataOutputStream.flush()
            return byteArrayOutputStream.toByteArray()
        } catch (e: IOException) {
            // IOException is checked, so it is wrapped to fit a signature that declares nothing.
            throw RuntimeException(e)
        }
    }

    /**
     * Needs the context constructor with any variant but 17, which stores the resource package
     * name in second.
     */
    fun getStringByName(name: String?): String? {
        val packageName = second as String?
        val resources = first as Resources
        // getIdentifier returns 0 when no string resource of that name exists in the package, and
        // that case returns null instead of throwing.
        val identifier = resources.getIdentifier(name, "string", packageName)
        return if (identifier == 0) {
            null
        } else resources.getString(identifier)
    }

    /**
     * Needs variant 12, which leaves first null; events queue in second until a VideoHandler is
     * put in first.
     */
    fun drainItems() {
        val queue = second as ArrayList<Any?>
        // While no handler is set, the queue is left intact so that no events are lost.
        if (first == null) {
            return
        }
        for (i in 0 until queue.size) {
            val item = queue[i]
            // Error events go to the sink's error channel with code "VideoError" and their
            // message; every other item is cast to VideoEvent and sent as success, in queue order.
            if (item is VideoErrorEvent) {
                (first as VideoHandler).eventSink.error("VideoError", item.message, null)
            } else {
                (first as VideoHandler).eventSink.success(item as VideoEvent)
            }
        }
        // Cleared only after the loop, so each queued item is delivered once.
        queue.clear()
    }

    /**
     * second maps keys to values and first is keyed by those values, so both sides lose the entry.
     * An absent key yields null, and first then has a null key removed.
     */
    fun removeKey(key: EntryKey?) {
        val map = second as HashMap<Any?, Any?>
        val value = map.get(key)
        map.remove(key)
        (first as HashMap<Any?, Any?>).remove(value)
    }

    /**
     * Needs the (processor, executor) constructor; the request is handed to the executor rather
     * than run here.
     */
    fun startWork(workId: WorkId, reason: Int) {
        (second as TaskExecutor).execute(WorkRequest(first as Processor, workId, false, reason))
    }

    /**
     * first is the context and second is the lock, created on the first enabled call. Enabled with
     * stayAwake acquires; any other combination releases.
     */
    fun updateWifiLock(enabled: Boolean, stayAwake: Boolean) {
        val context = first as Context
        if (enabled && second == null) {
            if (context.checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                Logger.warn(
                    "WifiLockManager",
                    "WAKE_LOCK permission not granted, can't acquire wake lock for playback"
                )
                // second stays null on these early returns, so a later enabled call tries again to
                // create the lock.
                return
            }
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            if (wifiManager == null) {
                Logger.warn(
                    "WifiLockManager",
                    "WifiManager is null, therefore not creating the WifiLock."
                )
                return
            }
            val lock =
                wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ExoPlayer:WifiLockManager")
            second = lock
            // Without reference counting, one release undoes any number of acquire calls.
            lock.setReferenceCounted(false)
        }
        // A disabled call made before any lock exists stops here with nothing to release.
        val wifiLock = second as WifiLock? ?: return
        if (enabled && stayAwake) {
            wifiLock.acquire()
        } else {
            wifiLock.release()
        }
    }

    /**
     * first is the sign-in activity, second the app package name, and the task result is the
     * sign-in Uri. One of three paths is chosen: no VIEW handler, a custom tab, or a plain
     * browser.
     */
    override fun onComplete(task: Task<Any?>) {
        val genericIdpActivity = first as GenericIdpActivity
        val appPackageName = second as String?
        val intent = Intent("android.intent.action.VIEW")
        // The probe intent has no data, so it tests whether any activity handles VIEW at all.
        if (genericIdpActivity.getPackageManager().resolveActivity(intent, 0) == null) {
            Log.e("GenericIdpActivity", "Device cannot resolve intent for: android.intent.action.VIEW")
            genericIdpActivity.m()
        } else {
            val services: List<ResolveInfo>? = genericIdpActivity.getPackageManager()
                .queryIntentServices(Intent("android.support.customtabs.action.CustomTabsService"), 0)
            // Any installed service for the custom tabs action is enough to choose the tab path,
            // which returns before the browser fallback.
            if (services != null && !services.isEmpty()) {
                val customTab: TabIntent = CustomTabsBuilder().build()
                Log.i("GenericIdpActivity", "Opening IDP Sign In link in a custom chrome tab.")
                val link = task.getResult() as Uri?
                val tabIntent: Intent = customTab.intent
                tabIntent.setData(link)
                genericIdpActivity.startActivity(tabIntent, customTab.startOptions)
                return
            }
            val browserIntent = Intent(
                "android.intent.action.VIEW",
                task.getResult() as Uri?
            )
            // The browser application id extra tags the page with this app's package.
            browserIntent.putExtra("com.android.browser.application_id", appPackageName)
            Log.i("GenericIdpActivity", "Opening IDP Sign In link in a browser window.")
            // NO_HISTORY keeps the browser page out of the back stack, and NEW_TASK starts it in
            // its own task.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            genericIdpActivity.startActivity(browserIntent)
        }
    }

    /**
     * first must be a ResultListener and second a CredentialHandler. Only a CustomCredential of
     * the Google ID token type becomes AuthSuccess; any other credential becomes an
     * UNEXPECTED_CREDENTIAL_TYPE error carrying the credential's string form.
     */
    override fun onResult(response: Any?) {
        val credentialResponse = response as CredentialResponse
        val listener = first as ResultListener
        val credential: Credential = credentialResponse.credential
        val isCustom = credential is CustomCredential
        if (isCustom && credential.type ==
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        ) {
            val signInConfig = (second as CredentialHandler).signInConfig
            val data = credential.data
            val googleIdCredential: GoogleIdCredential
            try {
                val id = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID")
                val idToken = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")
                val displayName =
                    data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME")
                val familyName =
                    data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME")
                val givenName =
                    data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME")
                // On API 33 (TIRAMISU) and above the URI is read through BundleReader; older
                // levels use the untyped getParcelable.
                val profilePictureUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    BundleReader.getProfilePictureUri(data)
                } else {
                    data.getParcelable<Uri>("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI")
                }
                val phoneNumber =
                    data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER")
                // id and idToken are required, and !! throws on either being absent; the name,
                // picture and phone fields may stay null.
                googleIdCredential = GoogleIdCredential(
                    id!!, idToken!!, displayName, familyName, givenName, profilePictureUri, phoneNumber
                )
            } catch (e: Exception) {
                // Any read failure, including a missing id or token, escapes onResult as
                // CredentialParseException instead of reaching the listener as an AuthError.
                throw CredentialParseException(e)
            }
            val uri = googleIdCredential.profilePictureUri
            // The order differs from GoogleIdCredential: the token comes first and the id sixth,
            // and the picture URI becomes a string, or null.
            val account = GoogleAccount(
                googleIdCredential.idToken,
                googleIdCredential.displayName,
                googleIdCredential.familyName,
                googleIdCredential.givenName,
                googleIdCredential.phoneNumber,
                googleIdCredential.id,
                uri?.toString()
            )
            ResultDispatcher.deliver(listener, AuthSuccess(account))
            return
        }
        ResultDispatcher.deliver(
            listener, AuthError(
                AuthErrorType.UNEXPECTED_CREDENTIAL_TYPE,
                "Unexpected credential type: $credential", null
            )
        )
    }

    /**
     * Checks each known subclass in turn; a ProviderException matching none becomes UNKNOWN. The
     * message is passed on as is, even when null.
     */
    override fun handleError(error: Any?) {
        val exception = error as ProviderException
        val authErrorType: AuthErrorType
        if (exception is CancelException) {
            authErrorType =
                AuthErrorType.CANCELED
        } else if (exception is InterruptedException) {
            authErrorType =
                AuthErrorType.INTERRUPTED
        } else if (exception is ConfigurationException) {
            authErrorType =
                AuthErrorType.PROVIDER_CONFIGURATION_ISSUE
        } else if (exception is UnsupportedException) {
            authErrorType =
                AuthErrorType.UNSUPPORTED
        } else authErrorType = if (exception is NoCredentialException) {
            AuthErrorType.NO_CREDENTIAL
        } else {
            AuthErrorType.UNKNOWN
        }
        ResultDispatcher.deliver(
            first as ResultListener,
            AuthError(authErrorType, exception.message, null)
        )
    }

    /**
     * first is a string and second a FirebaseAuth. A failed task becomes a failed task with the
     * same exception, so the API is never called; on success the token from the result is sent
     * with first and firebaseAuth.k.
     */
    override fun then(task: Task<Any?>): Any? {
        val firebaseAuth = second as FirebaseAuth
        if (!task.isSuccessful()) {
            val exception = task.getException()
            Checks.notNull(exception)
            return Tasks.forException<Any?>(exception!!)
        }
        val apiClient: AuthApiClient = firebaseAuth.e
        val str = first as String?
        val token =
            (task.getResult() as TokenResult).token
        Checks.notNull(token)
        val tenantId = firebaseAuth.k
        return apiClient.send(
            p_2(
                4,
                str,
                token,
                tenantId
            )
        )
    }

    /**
     * Stores the arguments in order; the companion uses this form to pair a name with its keyset.
     */
    constructor(obj: Any?, obj2: Any?) {
        first = obj
        second = obj2
    }

    /**
     * The Boolean only selects this overload and its value is ignored; ObjectPair(a, b, true)
     * gives first = b and second = a.
     */
    constructor(obj: Any?, obj2: Any?, swapped: Boolean) {
        second = obj
        first = obj2
    }

    constructor(context: Context?, variant: Int) {
        // Variant 17 keeps only the context; all others resolve the app's resource package.
        if (variant == 17) {
            first = context
            return
        }
        // For every variant other than 17 the context is required; resources go in first and the
        // package name owning a fixed resource id goes in second for getStringByName.
        Checks.notNull(context)
        val resources: Resources = context!!.getResources()
        first = resources
        second = resources.getResourcePackageName(2131755082)
    }

    /**
     * Exactly one slot ends up non-null: a Messenger in first or a MessengerCompat in second. An
     * unknown descriptor is logged and throws RemoteException, so no instance is returned.
     */
    @Throws(RemoteException::class)
    constructor(iBinder: IBinder) {
        val interfaceDescriptor = iBinder.getInterfaceDescriptor()
        if ("android.os.IMessenger" == interfaceDescriptor) {
            val messenger = Messenger(iBinder)
            first = messenger
            second = null
        } else if ("com.google.android.gms.iid.IMessengerCompat" == interfaceDescriptor) {
            val messengerCompat = MessengerCompat(iBinder)
            second = messengerCompat
            first = null
        } else {
            Log.w("MessengerIpcClient", "Invalid interface descriptor: $interfaceDescriptor")
            throw RemoteException()
        }
    }

    /**
     * Pairs a processor with the executor used by startWork.
     */
    constructor(processor: Processor, workTaskExecutor: TaskExecutor) {
        first = processor
        second = workTaskExecutor
    }

    // The variant selects which containers are created.
    constructor(variant: Int) {
        when (variant) {
            2 -> {
                first = ReentrantLock()
                second = LinkedHashMap<Any?, Any?>()
            }
            7 -> {
                // 512 is only the initial capacity; the buffer grows for larger events, and
                // serialize writes through second into it.
                val byteArrayOutputStream = ByteArrayOutputStream(512)
                first = byteArrayOutputStream
                second = DataOutputStream(byteArrayOutputStream)
            }
            10 -> {
                // Both slots share one immutable empty list.
                val list = Collections.EMPTY_LIST
                first = list
                second = list
            }
            12 -> {
                // first stays null, which makes drainItems hold events until a handler is
                // assigned.
                second = ArrayList<Any?>()
            }
            else -> {
                // Any unlisted variant, 0 included, gets two separate HashMaps in the layout
                // removeKey expects.
                first = HashMap<Any?, Any?>()
                second = HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Leaves both slots null.
     */
    constructor()

    companion object {
        @JvmField
        var sharedHelper: SharedHelper? = null

        // Holds the most recent helper, with the name in first and the keyset manager, or null, in
        // second.
        @JvmField
        var cachedInstance: ObjectPair? = null

        // Only GeneralSecurityException clears the stored keyset and retries once; an IOException
        // is logged and the keyset stays null with no retry. Any other exception propagates and
        // leaves the cache unchanged.
        @JvmStatic
        fun getCryptoHelper(context: Context?, name: String?): ObjectPair {
            val cached = cachedInstance
            // One instance is cached at a time, keyed by name in first. Asking for a different name
            // rebuilds it and replaces the cached one, so only the most recently requested name
            // stays cached.
            if (cached == null || cached.first as String? != name) {
                var keyset: AndroidKeysetManager? = null
                try {
                    // Registers Tink's AEAD key types before the AES-GCM template is used; this
                    // runs on every rebuild.
                    AeadConfig.register()
                    keyset = buildKeyset(context, name)
                } catch (e: Exception) {
                    if (e is GeneralSecurityException || e is IOException) {
                        Log.e(
                            "FirebearStorageCryptoHelper",
                            "Exception encountered during crypto setup:\n" + e.message
                        )
                        if (e is GeneralSecurityException) {
                            val edit =
                                context!!.getSharedPreferences("com.google.firebase.auth.api.crypto.$name", Context.MODE_PRIVATE).edit()
                            // Removing the stored keyset entry keeps the retry from loading the
                            // same keyset that just failed.
                            edit.remove("StorageCryptoKeyset")
                            edit.apply()
                            try {
                                keyset = buildKeyset(context, name)
                            } catch (e2: Exception) {
                                if (e2 is GeneralSecurityException || e2 is IOException) {
                                    Log.e(
                                        "FirebearStorageCryptoHelper",
                                        "Exception encountered during second attempt to crypto setup:\n" + e2.message
                                    )
                                    // After two failures the instance is still cached, with null
                                    // in second. Callers must cope with a missing keyset, and no
                                    // rebuild happens until a different name is requested.
                                    keyset = null
                                } else {
                                    throw e2
                                }
                            }
                        }
                    } else {
                        // For example, a null context makes buildKeyset throw
                        // IllegalArgumentException, which lands here and is rethrown without
                        // caching.
                        throw e
                    }
                }
                // The two-argument constructor puts the name in first, where the cache check
                // compares it.
                cachedInstance = ObjectPair(
                    name, keyset
                )
            }
            // Either the cached instance passed the check or one was just assigned, so this value
            // is not null.
            return cachedInstance!!
        }

        @JvmStatic
        @Throws(IOException::class, GeneralSecurityException::class)
        fun buildKeyset(context: Context?, name: String?): AndroidKeysetManager {
            val builder = AndroidKeysetManager.Builder()
            // With name "app" this gives "com.google.firebase.auth.api.crypto.app". That must match
            // the preferences name cleared in getCryptoHelper, or the retry would not remove the
            // failing keyset.
            val prefFileName = StringUtils.concat("com.google.firebase.auth.api.crypto.", name)
            if (context == null) {
                // The context check runs after the name is joined but before any builder setting
                // that needs it.
                throw IllegalArgumentException("need an Android context")
            }
            builder.withSharedPref(context, "StorageCryptoKeyset", prefFileName)
            builder.withKeyTemplate(AesGcmKeyManager.aes256GcmTemplate())
            val masterKeyUri = StringUtils.concat("android-keystore://firebear_main_key_id_for_storage_crypto.", name)
            if (masterKeyUri.startsWith("android-keystore://")) {
                builder.withMasterKeyUri(masterKeyUri)
                return builder.build()
            }
            throw IllegalArgumentException("key URI must start with android-keystore://")
        }
    }
}
