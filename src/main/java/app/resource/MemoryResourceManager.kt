package app.resource

import java.util.concurrent.ConcurrentHashMap

/**
 * Puts decrypted resources into a cache that keeps them in memory for the life of the process.
 */
class MemoryResourceManager private constructor(private val cache: Cache) {

    fun load(resources: Map<String, ByteArray>) {
        cache.resources.putAll(resources)
    }

    /**
     * Decrypted bytes by path relative to the assets folder, such as "js/app.js".
     */
    class Cache {
        internal val resources = ConcurrentHashMap<String, ByteArray>()

        fun createManager() = MemoryResourceManager(this)

        operator fun get(path: String): ByteArray? = resources[path]
    }

    companion object {
        val sharedCache = Cache()
    }
}
