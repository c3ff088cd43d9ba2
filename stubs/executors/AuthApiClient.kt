// Stand-in for the client of the sign-in server: sends nothing off this machine.
package executors

import com.google.android.gms.internal.firebase_auth_api.p_2
import com.google.android.gms.tasks.Task

class AuthApiClient {
    /** Answers with a completed task of the request it was handed, so a caller sees what would go out. */
    fun send(request: p_2): Task<p_2> = Task(request, null)
}
