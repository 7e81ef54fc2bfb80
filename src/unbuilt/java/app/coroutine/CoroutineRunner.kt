/*
 * Starts suspend blocks directly on the calling thread, without a dispatcher, and turns their
 * immediate outcome into a result. startCoroutineCancellable delivers every outcome to a
 * completion. The runUndispatched pair instead completes a CoroutineScopeImpl and then returns its
 * value, returns COROUTINE_SUSPENDED while it is still pending, or throws its failure. The
 * file-level suppression lets the code reach otherwise invisible coroutine members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import app.state.ChildCancellationException
import app.state.CompletedExceptionally
import app.state.StateMarkers
import app.thread.CoroutineScopeImpl
import app.thread.ThreadContextUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed

fun startCoroutineCancellable(
    block: suspend Any?.() -> Any?,
    receiver: Any?,
    completion: Continuation<Any?>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    // threadState holds the block's direct return value; a synchronous throw goes to the
    // completion as a failure instead of propagating to the caller.
    val threadState = try {
        val context = actualCompletion.context
        // The value returned here is passed back to restoreThreadContext in finally, so the
        // thread's context is restored even when the block throws.
        val value = context.let { ThreadContextUpdater.updateThreadContext(it, null) }
        try {
            probeCoroutineResumed(actualCompletion)
            block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            context.let { ThreadContextUpdater.restoreThreadContext(it, value) }
        }
    } catch (exception: Throwable) {
        actualCompletion.resumeWith(Result.failure(exception))
        return
    }
    // A suspended block resumes the completion itself later, so only an immediate result is
    // delivered here.
    if (threadState !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(threadState))
    }
}

fun runUndispatched(
    scope: CoroutineScopeImpl,
    receiver: Any?,
    operation: suspend Any?.() -> Any?
): Any? {
    val result = try {
        operation.startCoroutineUninterceptedOrReturn(receiver, scope)
    } catch (exception: Throwable) {
        CompletedExceptionally(exception)
    }
    return if (result === COROUTINE_SUSPENDED) {
        COROUTINE_SUSPENDED
    } else {
        // MARKER means the scope has not finished yet, so the caller sees the call as suspended.
        val outcome = scope.makeCompletingOnce(result)
        if (outcome === StateMarkers.MARKER) {
            COROUTINE_SUSPENDED
        } else if (outcome is CompletedExceptionally) {
            throw outcome.cause
        } else {
            StateMarkers.unboxState(outcome)
        }
    }
}

fun runUndispatchedOrThrow(
    scope: CoroutineScopeImpl,
    receiver: Any?,
    operation: suspend Any?.() -> Any?
): Any? {
    val result = try {
        operation.startCoroutineUninterceptedOrReturn(receiver, scope)
    } catch (exception: Throwable) {
        CompletedExceptionally(exception)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val state = scope.makeCompletingOnce(result)
    if (state === StateMarkers.MARKER) {
        return COROUTINE_SUSPENDED
    } else if (state is CompletedExceptionally) {
        val cause = state.cause
        // Only a cancellation raised by this very scope is swallowed; the block's own result is kept.
        if (cause !is ChildCancellationException || cause.coroutine !== scope) {
            throw cause
        }
        // For a self-cancellation, a failure thrown by the block is rethrown; otherwise the
        // block's raw result is returned without unboxState.
        if (result is CompletedExceptionally) {
            throw result.cause
        }
        return result
    } else {
        return StateMarkers.unboxState(state)
    }
}
