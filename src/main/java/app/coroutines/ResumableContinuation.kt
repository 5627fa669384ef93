/*
 * Runs a one-argument suspend lambda by hand: invoke copies itself through create with the
 * argument stored, then invokeSuspend passes that argument to ValueHandler.handle with itself as
 * the continuation. If the handler suspends, a later resume enters state 1 and completes with
 * Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.coroutines

import app.handlers.ValueHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class ResumableContinuation(
    val handler: ValueHandler,
    completion: Continuation<Any?>?
): SuspendLambda(2, completion), Function2<Any?, Continuation<Any?>, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ResumableContinuation(handler, completion as Continuation<Any?>).also { it.value = value }
    }

    var value: Any? = null

    var label = 0

    // State 0 hands the value to the handler; state 1 is the resumption after it suspended.
    override fun invokeSuspend(result: Result<Any?>): Any? {
        val value = this.value
        when(label) {
            0 -> {
                result.getOrThrow()
                // Cleared so the suspended continuation keeps no reference to the argument.
                this.value = null
                // Label moves to 1 before the call, so a resume after suspension takes the second
                // branch.
                label = 1
                if(handler.handle(this, value) == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    override fun invoke(p1: Any?, p2: Continuation<Any?>): Any? {
        // Each call gets a fresh copy, so its label and value stay separate from other
        // invocations.
        return (create(p1, p2) as ResumableContinuation).invokeSuspend(Result.success(Unit))
    }
}
