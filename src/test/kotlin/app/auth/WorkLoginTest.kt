/*
 * Tests ObjectPair as a web-login dispatcher, as a pair of linked maps, as a starter of work over
 * a Processor and a TaskExecutor, and as a wrapper around a messenger binder. Each test builds the
 * ObjectPair it needs and checks results through the objects it passed in.
 */
package app.auth

import android.os.Binder
import android.os.Bundle
import android.os.Messenger
import android.os.RemoteException
import executors.TaskExecutor
import keys.EntryKey
import login.LoginRequest
import login.WebLoginHandler
import messaging.MessengerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import results.ResultHolder
import work.Processor
import work.WorkId
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Web login, paired maps, starting work and messenger binders. */
@RunWith(RobolectricTestRunner::class)
class WorkLoginTest {
    @Test
    fun webLoginCompletesThePendingRequestWithItsBundle() {
        val request = LoginRequest("login-1")
        // The pending request is fixed at construction; dispatchRequest is expected to hand it
        // with the values to WebLoginHandler, which writes both into the holder.
        val pair = ObjectPair(WebLoginHandler(), request)
        val values = Bundle().apply { putString("access_token", "t0k") }
        val holder = ResultHolder()
        pair.dispatchRequest(values, holder)
        assertSame(request, holder.request)
        assertEquals("t0k", holder.values!!.getString("access_token"))

        // A null bundle must still complete the request, leaving values null.
        val empty = ResultHolder()
        pair.dispatchRequest(null, empty)
        assertSame(request, empty.request)
        assertNull(empty.values)
    }

    @Test
    fun removeKeyDropsTheKeyAndItsPairedEntry() {
        val pair = ObjectPair(0)
        // The second map goes from keys to values and the first from those values to entries;
        // removing a key must also drop the entry its value points to.
        val byKey = pair.second as HashMap<Any?, Any?>
        val byValue = pair.first as HashMap<Any?, Any?>
        byKey[EntryKey("a")] = "value-a"
        byValue["value-a"] = "entry-a"
        // An entry under a null key, which only the removal of a missing key reaches.
        byValue[null] = "orphan"
        byValue["value-b"] = "entry-b"

        pair.removeKey(EntryKey("a"))
        assertTrue(byKey.isEmpty())
        assertEquals(mapOf(null to "orphan", "value-b" to "entry-b"), byValue)

        // An absent key finds no value, so the entry under null is what gets removed.
        pair.removeKey(EntryKey("absent"))
        assertEquals(mapOf("value-b" to "entry-b"), byValue)
    }

    @Test
    fun startWorkRunsTheRegisteredWorkOffTheCallersThreadInOrder() {
        val processor = Processor()
        val runs = LinkedBlockingQueue<List<Any>>()
        processor.register(WorkId("sync")) { flag, reason -> runs.add(listOf("sync", flag, reason, Thread.currentThread())) }
        processor.register(WorkId("upload")) { flag, reason -> runs.add(listOf("upload", flag, reason)) }
        // The single-thread TaskExecutor should run the work off the test thread and in the order
        // it was started, with flag false.
        val pair = ObjectPair(processor, TaskExecutor())
        pair.startWork(WorkId("sync"), 3)
        pair.startWork(WorkId("upload"), 5)

        // poll waits up to five seconds because the work runs on another thread.
        val first = runs.poll(5, TimeUnit.SECONDS)!!
        assertEquals(listOf("sync", false, 3), first.take(3))
        assertNotSame(Thread.currentThread(), first[3])
        assertEquals(listOf("upload", false, 5), runs.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun binderIsWrappedByItsDescriptorAndOthersAreRefused() {
        // A binder with the platform messenger's descriptor must be wrapped in a Messenger,
        // leaving second null.
        val messenger = ObjectPair(Binder("android.os.IMessenger"))
        assertTrue(messenger.first is Messenger)
        assertNull(messenger.second)

        // The compat descriptor should instead fill second with a MessengerCompat over the same
        // binder.
        val compat = Binder("com.google.android.gms.iid.IMessengerCompat")
        val pair = ObjectPair(compat)
        assertNull(pair.first)
        assertSame(compat, (pair.second as MessengerCompat).binder)

        // Any other descriptor must make construction throw RemoteException.
        assertThrows(RemoteException::class.java) { ObjectPair(Binder("some.other.Interface")) }
    }
}
