package app.handlers

import kotlin.coroutines.Continuation

// Answers COROUTINE_SUSPENDED when it will resume the continuation later.
fun interface ValueHandler {
    fun handle(continuation: Continuation<Any?>, value: Any?): Any?
}
