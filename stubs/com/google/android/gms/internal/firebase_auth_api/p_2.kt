// Stand-in for Firebase Auth's request to the sign-in server.
package com.google.android.gms.internal.firebase_auth_api

/** A request to the sign-in server. */
data class p_2(val a: Int, val b: String?, val c: String?, val d: String?)
