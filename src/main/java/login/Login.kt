package login

import android.os.Bundle
import results.ResultHolder

/** A login that waits for its answer. */
class LoginRequest(val id: String)

/** Completes login requests with what the login returned. */
interface LoginHandler {
    fun onRequestComplete(request: LoginRequest, values: Bundle?, result: ResultHolder?)
}

/** The [LoginHandler] of a login made in a web page. */
class WebLoginHandler : LoginHandler {
    override fun onRequestComplete(request: LoginRequest, values: Bundle?, result: ResultHolder?) {
        result?.request = request
        result?.values = values
    }
}
