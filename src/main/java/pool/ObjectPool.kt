/*
 * Keeps released objects in a fixed-size array used as a stack, so acquire hands back the most
 * recently released one, or null when empty.
 */
package pool

/**
 * Simple, non-synchronized implementation of a pool of objects.
 */
class ObjectPool(maxSize: Int) : androidx.core.util.Pools.Pool<Any> {

    private val items: Array<Any?>
    private var size: Int

    init {
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls(maxSize)
        size = 0
    }


    private fun contains(`object`: Any): Boolean {
        for (i in 0 until size) {
            if (items[i] === `object`) {
                return true
            }
        }

        return false
    }


    override fun acquire(): Any? {
        if (size > 0) {
            val result = items[size - 1] as Any
            items[size - 1] = null
            --size
            return result
        }

        return null
    }

    override fun release(instance: Any): Boolean {
        // Compares by identity in a linear scan; releasing the same instance twice throws
        // IllegalStateException.
        check(!contains(instance)) { "Already in the pool!" }

        if (size < items.size) {
            items[size] = instance
            ++size
            return true
        }

        // The pool is full, so the instance is not kept.
        return false
    }

}
