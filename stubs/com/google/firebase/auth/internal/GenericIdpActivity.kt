// Stand-in for Firebase Auth's GenericIdpActivity, the activity that opens an identity provider's sign-in.
package com.google.firebase.auth.internal

import android.app.Activity

open class GenericIdpActivity : Activity() {
    /** Ends the activity without a result. */
    fun m() {
        finish()
    }
}
