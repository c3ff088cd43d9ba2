// Stand-in for Firebase Auth's FirebaseAuth: its api client and tenant id.
package com.google.firebase.auth

import executors.AuthApiClient

class FirebaseAuth(@JvmField val e: AuthApiClient, @JvmField val k: String?)
