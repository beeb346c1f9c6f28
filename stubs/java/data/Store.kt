// Stand-in for the DataStore's store: holds one value and updates it through a transform.
package data

import prefs.TransformBlock

class Store(var value: Any?) {
    suspend fun update(block: TransformBlock): Any? {
        value = block.run(value)
        return value
    }
}
