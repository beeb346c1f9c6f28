// Stand-in for the DataStore's edit block: applies the caller's transform to the current value.
package prefs

import kotlin.coroutines.Continuation

class TransformBlock(
    private val transform: suspend (Any?) -> Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
    @Suppress("UNUSED_PARAMETER") arity: Int
) {
    suspend fun run(value: Any?): Any? = transform(value)
}
