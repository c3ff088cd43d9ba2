/*
 * Runs a few ObjectPair jobs under Robolectric as a caller would and prints their results: a span
 * over part of a text, a metadata event's bytes, a string looked up by name, and the token request
 * that would be sent.
 */
package example

import app.auth.ObjectPair
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import executors.AuthApiClient
import metadata.MetadataEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import spans.SpanOptions
import spans.SpanWrapper
import spans.SpannableHolder
import tokens.TokenResult

/** The README's example: Robolectric plays the Android host, and this calls a few jobs as a caller would. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val spans = ObjectPair()
        // The span covers indices 7 to 12, the word spans.
        spans.addSpan("Hello, spans", 7, 12, SpanOptions(1))
        val text = spans.getSpannable() as SpannableHolder
        val span = text.getSpans(0, text.length, SpanWrapper::class.java).single()
        println("span over [${text.getSpanStart(span)}, ${text.getSpanEnd(span)}) of \"$text\"")

        // The scheme is 7 bytes and the value 2, each with a zero byte after it, then 16 bytes of
        // longs and 2 data bytes, so 8 + 3 + 16 + 2 = 29 bytes.
        val bytes = ObjectPair(7).serialize(MetadataEvent("urn:id3", "v1", 2000, 7, byteArrayOf(1, 2)))
        println("metadata event: ${bytes.size} bytes: ${bytes.joinToString(" ") { "%02x".format(it) }}")

        val context = RuntimeEnvironment.getApplication()
        println("string app_name: ${ObjectPair(context, 0).getStringByName("app_name")}")

        // Here the FirebaseAuth has no tenant id.
        val request = ObjectPair("link-request", FirebaseAuth(AuthApiClient(), null))
            .then(Task(TokenResult("example.id.token"), null)) as Task<*>
        println("request that would be sent: ${request.getResult()}")
    }
}
