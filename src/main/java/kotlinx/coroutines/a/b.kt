@file:JvmName("b")

package kotlinx.coroutines.a

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.a_2
import kotlinx.coroutines.bw
import kotlinx.coroutines.internal.r
import kotlinx.coroutines.internal.s
import kotlinx.coroutines.w

// Runs the block in place and returns its final state, or COROUTINE_SUSPENDED if it has not completed.
fun <T, R> a_2<T>.a(
    receiver: R,
    block: (R, Continuation<T>) -> Any?
): Any? {
    o_()
    // A throw from the block becomes a result value, so it is handled by the checks below.
    val result = try {
        block(receiver, this)
    } catch (e: Throwable) {
        w(e)
    }
    // The block has not finished, so the caller gets COROUTINE_SUSPENDED and the result arrives
    // later through this continuation.
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    if (!b(result, 4)) return COROUTINE_SUSPENDED
    val state = m()
    if (state is w) {
        val continuation = (this as r).e
        throw if (continuation != null) s.a(state.a, continuation) else state.a
    }
    return bw.b(state)
}
