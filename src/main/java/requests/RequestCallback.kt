package requests

import android.os.Bundle
import results.ResultHolder

/** Receives the bundle a finished request brought back. */
interface RequestCallback {
    fun dispatchRequest(values: Bundle?, result: ResultHolder?)
}
