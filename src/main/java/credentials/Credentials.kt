package credentials

import android.os.Bundle

/** A credential a provider returned: its [type] and the [data] that carries it. */
open class Credential(val type: String, val data: Bundle)

/** A credential of a type that the platform does not define. */
class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class CredentialResponse(val credential: Credential)

/** Receives the outcome of a credential request. */
interface ResultCallback {
    fun onResult(response: Any?)

    fun handleError(error: Any?)
}
