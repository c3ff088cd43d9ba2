/*
 * Tests ObjectPair's text, media and device jobs. It wraps text ranges in SpanWrapper spans,
 * encodes metadata events as bytes, looks up string resources by name, drains queued video events
 * into an EventSink and holds a Wi-Fi lock. Which job an ObjectPair does depends on its
 * constructor arguments, so each test builds its own.
 */
package app.auth

import android.Manifest
import android.app.Application
import android.net.wifi.WifiManager.WifiLock
import android.text.SpannableString
import channels.EventSink
import metadata.MetadataEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playback.VideoErrorEvent
import playback.VideoEvent
import spans.SpanOptions
import spans.SpanWrapper
import spans.SpannableHolder
import video.VideoHandler
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** Spans, metadata encoding, string lookup, video events and the Wi-Fi lock. */
@RunWith(RobolectricTestRunner::class)
class TextMediaTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun spansWrapTheirRangesOfOneCopy() {
        val pair = ObjectPair()
        val bold = SpanOptions(1)
        // The built spannable holds the first call's text; the second call's text is dropped,
        // though its range still gets a span.
        assertTrue(pair.addSpan("hello world", 0, 5, bold))
        assertTrue(pair.addSpan("ignored", 6, 11, SpanOptions(2)))
        val holder = pair.getSpannable() as SpannableHolder
        assertEquals("hello world", holder.toString())
        val spans = holder.getSpans(0, holder.length, SpanWrapper::class.java).sortedBy { holder.getSpanStart(it) }
        assertEquals(listOf(0 to 5, 6 to 11), spans.map { holder.getSpanStart(it) to holder.getSpanEnd(it) })
        // Each span must carry the very SpanOptions instance it was added with.
        assertSame(bold, spans[0].options)
    }

    @Test
    fun spansLandOnTheCallersSpannableAndFlagFourAddsNone() {
        val skipping = ObjectPair()
        // With flag 4 set no span is added, yet addSpan still reports true and no spannable is
        // built.
        assertTrue(skipping.addSpan("text", 0, 2, SpanOptions(4 or 1)))
        assertNull(skipping.getSpannable())

        // A Spannable passed in receives the span itself rather than a copy.
        val text = SpannableString("text")
        ObjectPair().addSpan(text, 1, 3, SpanOptions(0))
        assertEquals(1, text.getSpans(0, 4, SpanWrapper::class.java).size)
    }

    @Test
    fun serializeGivesOnlyEachEventsBytes() {
        // Each serialize call must return only that event's bytes, with nothing left over from the
        // previous call.
        val pair = ObjectPair(7)
        pair.serialize(MetadataEvent("first", "event", 9, 9, byteArrayOf(9)))
        val bytes = pair.serialize(MetadataEvent("ab", "c", 1000, 42, byteArrayOf(7, 8)))
        val expected = ByteArrayOutputStream()
        // Expected layout: scheme and value each followed by a zero byte, then duration and id as
        // big-endian longs, then the raw data; here that is 5 + 16 + 2 = 23 bytes.
        DataOutputStream(expected).apply {
            write(byteArrayOf('a'.code.toByte(), 'b'.code.toByte(), 0, 'c'.code.toByte(), 0))
            writeLong(1000)
            writeLong(42)
            write(byteArrayOf(7, 8))
        }
        assertArrayEquals(expected.toByteArray(), bytes)
        assertEquals(5 + 16 + 2, bytes.size)
    }

    @Test
    fun stringsAreReadByNameAndUnknownNamesGiveNull() {
        // app_name resolves through the application's resources, while an unknown name must give
        // null rather than throw.
        val pair = ObjectPair(context, 0)
        assertEquals("ObjectPair", pair.getStringByName("app_name"))
        assertNull(pair.getStringByName("no_such_string"))
    }

    @Test
    fun queuedVideoEventsWaitForAHandlerThenGoOutInOrder() {
        val pair = ObjectPair(12)
        // The second value is the event queue, which the test fills directly.
        val queue = pair.second as ArrayList<Any?>
        val played = VideoEvent()
        queue.add(played)
        queue.add(VideoErrorEvent("decoder failed"))
        // With no handler set yet, draining must leave both events queued.
        pair.drainItems()
        assertEquals(2, queue.size)

        val delivered = mutableListOf<Any?>()
        pair.first = VideoHandler(object : EventSink {
            override fun success(event: Any?) {
                delivered.add(event)
            }

            override fun error(code: String, message: String?, details: Any?) {
                delivered.add(listOf(code, message, details))
            }
        })
        // Once first holds a VideoHandler, events go out in queue order, the VideoEvent through
        // success and the VideoErrorEvent through error with code VideoError and its message, and
        // the queue empties.
        pair.drainItems()
        assertEquals(listOf(played, listOf("VideoError", "decoder failed", null)), delivered)
        assertTrue(queue.isEmpty())
    }

    @Test
    fun wifiLockNeedsThePermissionAndIsHeldOnlyWhileBothFlagsAreSet() {
        // Without the WAKE_LOCK permission no lock is created, so the second value stays null.
        val pair = ObjectPair(context, 17)
        pair.updateWifiLock(true, true)
        assertNull(pair.second)

        shadowOf(context).grantPermissions(Manifest.permission.WAKE_LOCK)
        pair.updateWifiLock(true, true)
        val lock = pair.second as WifiLock
        assertTrue(lock.isHeld)
        // Repeating true, true must keep the lock held, while clearing either flag releases it.
        pair.updateWifiLock(true, true)
        pair.updateWifiLock(true, false)
        assertFalse(lock.isHeld)
        pair.updateWifiLock(true, true)
        pair.updateWifiLock(false, true)
        assertFalse(lock.isHeld)
    }
}
