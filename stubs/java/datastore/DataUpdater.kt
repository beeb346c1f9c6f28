// Stand-in for the DataStore's initializer API: runs an update block once.
package datastore

class DataUpdater {
    suspend fun update(block: CollectCleanupsBlock) {
        block.run()
    }
}
