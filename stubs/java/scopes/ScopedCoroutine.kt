// Stand-in for the coroutine library's scoped coroutine: completes once with a final state.
package scopes

import jobs.FailedResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class ScopedCoroutine : Continuation<Any?> {
    var state: Any? = null
        private set
    private var completed = false

    /**
     * Empty here, unlike the library, whose context is parentContext plus the coroutine.
     */
    override val context: CoroutineContext get() = EmptyCoroutineContext

    override fun resumeWith(result: Result<Any?>) {
        completeOnce(result.getOrElse { FailedResult(it, false) })
    }

    @Synchronized
    fun completeOnce(proposed: Any?): Any? {
        check(!completed) { "Coroutine is already complete" }
        completed = true
        state = proposed
        return proposed
    }
}
