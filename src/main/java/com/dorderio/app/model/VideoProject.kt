package com.dorderio.app.model

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * A video made of [pages] (video, image, blank and audio segments), kept on the device: each
 * project's JSON is stored under "prefsKeyVideoProjectForId_{id}" and the ids under
 * "prefsKeyVideoProjects".
 */
class VideoProject(@SerializedName("id") val projectId: String = UUID.randomUUID().toString()) : ListItem {
    @SerializedName("name")
    var name: String = ""

    @SerializedName("pages")
    var pages: MutableList<VideoPart> = mutableListOf()
        get() {
            if (field == null) field = mutableListOf()
            return field
        }

    @SerializedName("updated_at")
    var updatedAt: Long = System.currentTimeMillis()

    /**
     * Replaces the segments that were [originalSegments] (all of them when the list is empty) by
     * the part [newSegments], at the place of the first replaced one, and saves the project.
     */
    fun updatePages(originalSegments: List<VideoPart>, newSegments: VideoPart) {
        val index = originalSegments.firstOrNull()?.let { pages.indexOf(it) }?.takeIf { it >= 0 } ?: pages.size
        if (originalSegments.isEmpty()) pages.clear() else pages.removeAll(originalSegments)
        pages.add(index.coerceAtMost(pages.size), newSegments)
        notifyChanged(true)
    }

    /** The pages changed: saves the project (with [save]) and tells the screens (cmdVideoProjectChanged) */
    fun notifyChanged(save: Boolean) {
        updatedAt = System.currentTimeMillis()
        if (save) save()
        Event("cmdVideoProjectChanged", projectId).post()
    }

    /** Stores the project and adds its id to the list of video projects */
    fun save() {
        val prefs = preferences ?: return
        val ids = load(prefs)
        if (projectId !in ids) ids.add(projectId)
        prefs.edit()
            .putString("prefsKeyVideoProjects", Gson().toJson(ids))
            .putString("prefsKeyVideoProjectForId_$projectId", Gson().toJson(this))
            .apply()
    }

    override fun equals(other: Any?): Boolean = other is VideoProject && other.projectId == projectId

    override fun hashCode(): Int = projectId.hashCode()

    companion object {
        /** Where video projects are stored; set from the first context the class is given */
        var preferences: SharedPreferences? = null

        private fun load(prefs: SharedPreferences): MutableList<String> =
            prefs.getString("prefsKeyVideoProjects", null)?.let {
                Gson().fromJson<MutableList<String>>(it, object : TypeToken<MutableList<String>>() {}.type)
            } ?: mutableListOf()

        /** Creates and stores a project that starts with one blank page, then calls [callback] with it */
        fun new(context: Context, callback: (VideoProject) -> Unit) {
            if (preferences == null)
                @Suppress("DEPRECATION")
                preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext ?: context)
            val project = VideoProject()
            project.pages.add(VideoPart(VideoPart.Type.BLANK).apply { duration = 3000L })
            project.save()
            callback(project)
        }

        /** The stored project with [id], or null */
        fun load(id: String): VideoProject? = preferences?.getString("prefsKeyVideoProjectForId_$id", null)
            ?.takeIf { it != "{}" }
            ?.let { Gson().fromJson(it, VideoProject::class.java) }
    }
}
