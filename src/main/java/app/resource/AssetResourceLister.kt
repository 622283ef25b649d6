package app.resource

import android.content.Context

/**
 * Lists the files under a folder of the app's assets.
 */
class AssetResourceLister(private val context: Context) {

    /**
     * Returns the asset path of every file under dir, subfolders included, such as "$dir/js/app.js".
     */
    fun listAssets(dir: String): List<String> {
        val children = context.assets.list(dir).orEmpty()
        // An asset path with no children is a file.
        if (children.isEmpty()) return listOf(dir)
        return children.flatMap { listAssets("$dir/$it") }
    }
}
