package results

import android.os.Bundle

/** Where a finished login leaves its outcome: the request that finished and what it returned. */
class ResultHolder {
    var request: Any? = null

    /** The values the login returned; null when it brought nothing back. */
    var values: Bundle? = null
}
