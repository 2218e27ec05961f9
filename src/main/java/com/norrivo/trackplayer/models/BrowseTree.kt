package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** A category of the browse tree: its items are what a media browser lists under it. */
@Serializable
data class BrowseCategory(val id: String, val title: String, val items: List<TrackPlayerMediaItem>)

/** The tree that the service serves to media browsers, stored in TrackPlayerPrefs. */
@Serializable
data class BrowseTree(val categories: List<BrowseCategory> = emptyList()) : Loadable {
    override fun store(context: Context) {
        context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE).edit()
            .putString(BROWSE_TREE_KEY, Json.encodeToString(this)).apply()
    }

    override fun load(context: Context): BrowseTree {
        val json = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE).getString(BROWSE_TREE_KEY, null)
        return if (json != null) {
            try { storedJson.decodeFromString<BrowseTree>(json) } catch (e: SerializationException) { BrowseTree() }
        } else BrowseTree()
    }

    companion object {
        private const val BROWSE_TREE_KEY = "browse_tree"

        /** Reads `[{ id, title, items: [item, …] }, …]`; a category without an id takes its title. */
        fun fromReadableArray(array: ReadableArray): BrowseTree = BrowseTree(
            (0 until array.size()).mapNotNull { array.getMap(it) }.map { category ->
                val title = category.getString("title") ?: ""
                val items = category.getArray("items")
                BrowseCategory(
                    id = category.getString("id") ?: title,
                    title = title,
                    items = (0 until (items?.size() ?: 0)).mapNotNull { items?.getMap(it) }.map(TrackPlayerMediaItem::fromReadableMap),
                )
            }
        )
    }
}
