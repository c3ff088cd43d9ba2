package googleid

import android.net.Uri

/** The values of a Google ID token credential. */
class GoogleIdCredential(
    val id: String,
    val idToken: String,
    val displayName: String?,
    val familyName: String?,
    val givenName: String?,
    val profilePictureUri: Uri?,
    val phoneNumber: String?
)
