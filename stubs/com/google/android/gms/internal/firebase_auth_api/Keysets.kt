// Stand-in for Firebase Auth's storage keyset classes: they hand on to Tink's AndroidKeysetManager.
package com.google.android.gms.internal.firebase_auth_api

import android.content.Context
import com.google.crypto.tink.KeyTemplate
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AesGcmKeyManager
import com.google.crypto.tink.integration.android.AndroidKeysetManager

/** A keyset that Tink keeps in the shared preferences. */
class b4_2(val manager: AndroidKeysetManager)

/** Builds a [b4_2]: context [a], preference key [b], preferences file [c], master key URI [d], template [G]. */
class f4_2 {
    @JvmField var a: Context? = null
    @JvmField var b: String? = null
    @JvmField var c: String? = null
    @JvmField var d: String? = null
    @JvmField var G: KeyTemplate? = null

    fun a(): b4_2 = b4_2(
        AndroidKeysetManager.Builder()
            .withSharedPref(a, b, c)
            .withKeyTemplate(G)
            .withMasterKeyUri(d)
            .build()
    )
}

/** Registers Tink's AEAD primitives. */
object l2_2 {
    @JvmStatic
    fun a() {
        AeadConfig.register()
    }
}

/** The key template of the storage keyset. */
object m2_2 {
    @JvmField
    val b: KeyTemplate = AesGcmKeyManager.aes256GcmTemplate()
}

/** A request to the sign-in server. */
data class p_2(val a: Int, val b: String?, val c: String?, val d: String?)
