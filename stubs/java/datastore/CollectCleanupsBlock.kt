// Stand-in for the DataStore's migration block: collects each action as a cleanup to run after the update.
package datastore

import kotlin.coroutines.Continuation

class CollectCleanupsBlock(
    private val actions: List<*>,
    private val cleanups: MutableList<suspend () -> Unit>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run() {
        for (action in actions) cleanups.add(action as suspend () -> Unit)
    }
}
