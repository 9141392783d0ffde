@file:JvmName("a")

package kotlinx.coroutines.a

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.au

// Starts the block as an intercepted coroutine; a failure while starting is passed to completion.
public fun <R, T> (suspend R.() -> T).a(
    receiver: R,
    completion: Continuation<T>
) {
    // Any throw from creating, intercepting or starting the coroutine reaches the caller through
    // completion, never directly.
    try {
        au.a(createCoroutineUnintercepted(receiver, completion).intercepted(), Unit)
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}
