package bundles

import android.net.Uri
import android.os.Bundle

object BundleReader {
    /** Reads the profile picture Uri with the typed getParcelable of API 33. */
    @JvmStatic
    fun getProfilePictureUri(data: Bundle): Uri? =
        data.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", Uri::class.java)
}
