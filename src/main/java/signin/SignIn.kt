/*
 * The sign-in outcomes a ResultListener receives: AuthSuccess with the account, or AuthError with
 * a type, a message and an optional cause.
 */
package signin

/** The signed-in Google account. */
class GoogleAccount(
    val idToken: String,
    val displayName: String?,
    val familyName: String?,
    val givenName: String?,
    val phoneNumber: String?,
    val id: String,
    val profilePictureUri: String?
)

class AuthSuccess(val account: GoogleAccount)

/**
 * UNKNOWN is the type the tests expect for a plain ProviderException that is none of its
 * subclasses.
 */
enum class AuthErrorType {
    UNEXPECTED_CREDENTIAL_TYPE,
    CANCELED,
    INTERRUPTED,
    PROVIDER_CONFIGURATION_ISSUE,
    UNSUPPORTED,
    NO_CREDENTIAL,
    UNKNOWN
}

class AuthError(val type: AuthErrorType, val message: String?, val cause: Throwable?)

/** Handles credentials for the sign-in configured by [signInConfig]. */
class CredentialHandler(val signInConfig: Any?)
