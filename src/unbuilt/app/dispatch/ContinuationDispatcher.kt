/*
 * Defines an abstract coroutine interceptor that wraps each intercepted continuation, so that
 * resuming it goes through the subclass's dispatch. A subclass supplies dispatch and may override
 * isDispatchNeeded. limitedParallelism layers a cap on concurrent blocks over this dispatcher. The
 * polymorphic Key lets a coroutine context return its interceptor typed as this class.
 */
package app.dispatch

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.classSimpleName
import kotlinx.coroutines.hexAddress
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.LimitedDispatcher
import kotlinx.coroutines.internal.checkParallelism

/**
 * Base dispatcher: wraps intercepted continuations and runs blocks through [dispatch].
 */
public abstract class ContinuationDispatcher : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    final override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = DispatchedContinuation(this, continuation)
    /**
     * The cast means only continuations produced by interceptContinuation may be released here.
     * Any other type throws ClassCastException.
     */
    final override fun releaseInterceptedContinuation(continuation: Continuation<*>) {
        (continuation as DispatchedContinuation<*>).release()
    }
    public abstract fun dispatch(context: CoroutineContext, block: Runnable)
    public open fun isDispatchNeeded(context: CoroutineContext): Boolean = true
    public open fun limitedParallelism(parallelism: Int): ContinuationDispatcher {
        // checkParallelism rejects values below 1 before the wrapper is built.
        parallelism.checkParallelism()
        return LimitedDispatcher(this, parallelism)
    }
    override fun toString(): String = "$classSimpleName@$hexAddress"
    /**
     * The key's safe cast returns null when the context's interceptor is not a
     * ContinuationDispatcher, so a lookup by this key yields null rather than throwing.
     */
    @OptIn(ExperimentalStdlibApi::class)
    public companion object Key : AbstractCoroutineContextKey<ContinuationInterceptor, ContinuationDispatcher>(ContinuationInterceptor, { it as? ContinuationDispatcher })
}
