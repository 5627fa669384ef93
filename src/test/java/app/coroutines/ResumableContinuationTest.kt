/*
 * These tests run ResumableContinuation as a one-argument suspend lambda and check, through
 * received, the order in which handler values and completion results arrive. A handler either
 * returns at once, which completes the coroutine, or returns COROUTINE_SUSPENDED and keeps the
 * continuation for the test to resume.
 */
package app.coroutines

import app.handlers.ValueHandler
import kotlin.coroutines.*
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.test.*

// The handlers record each value they get, and the completion each result, in received.
class ResumableContinuationTest {
    val received = mutableListOf<Any?>()
    val completion = Continuation<Any?>(EmptyCoroutineContext) { received += it }
    // The Result the completion records when a handler ends by returning Unit, as received +=
    // value does.
    val done: Any? = Result.success(Unit)
    var kept: Continuation<Any?>? = null
    val suspending = ValueHandler { continuation, value -> kept = continuation; received += value; COROUTINE_SUSPENDED }

    fun lambda(handler: ValueHandler) = ResumableContinuation(handler, null) as suspend (Any?) -> Any?

    @Test fun completesAtOnce() {
        lambda { _, value -> received += value }.startCoroutine("v", completion)
        assertEquals(listOf("v", done), received)
    }

    @Test fun completesOnResume() {
        lambda(suspending).startCoroutine("v", completion)
        assertEquals(listOf<Any?>("v"), received)
        kept!!.resume(null)
        assertEquals(listOf("v", done), received)
    }

    @Test fun invokeRunsFreshCopies() {
        val rc = ResumableContinuation({ _, value -> received += value }, null)
        suspend { (rc as suspend (Any?) -> Any?)(1); rc(2) }.startCoroutine(completion)
        assertEquals(listOf(1, 2, done), received)
        // Both calls ran the handler, yet the test expects rc's own label to stay 0.
        assertEquals(0, rc.label)
    }

    @Test fun errorPaths() {
        val failed = Result.failure<Unit>(Exception())
        // The coroutine is resumed with a failure before it starts, so the test expects only
        // failed to reach received, with no handler value.
        lambda(suspending).createCoroutine("v", completion).resumeWith(failed)
        lambda(suspending).startCoroutine("w", completion)
        // The failure passes through the kept continuation to the completion as the last entry.
        kept!!.resumeWith(failed)
        assertEquals(listOf<Any?>(failed, "w", failed), received)
    }
}
