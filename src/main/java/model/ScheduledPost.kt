package model

import com.dorderio.app.model.Size
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A post of a project page scheduled to social [targets] at one or more [dates]. [postIds] holds
 * the server's id of each (target, date) post.
 */
class ScheduledPost(
    @SerializedName("post_ids") @com.google.gson.annotations.JsonAdapter(PostIdsAdapter::class) val postIds: Map<Pair<SocialTarget, Date>, String> = emptyMap(),
    targets: Collection<SocialTarget> = emptyList(),
    @SerializedName("dates") val dates: Set<Date> = emptySet(),
    @SerializedName("options") val options: Map<String, String>? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("caption") val caption: String = "",
    @SerializedName("text") val text: String? = null,
    @SerializedName("created") val created: Long = 0L,
    @SerializedName("type") val type: String? = null,
    @SerializedName("project_id") val projectId: String? = null,
    @SerializedName("page_id") val pageId: Long = 0L,
    @SerializedName("size") val size: Size? = null,
    @SerializedName("posted") val posted: Boolean = false,
    @SerializedName("auto_post") val autoPost: Boolean = true
) {
    /** A Pinterest board (or the like) of a target's user */
    data class Board(val id: String, val name: String, val userId: String)

    @SerializedName("targets")
    val targets: List<SocialTarget> = targets.toList()

    @SerializedName("failed")
    var failed: Boolean = false

    @SerializedName("image_url")
    var imageUrl: String? = null

    @SerializedName("post_url")
    var postUrl: String? = null

    /** Last change of the post, in seconds */
    @SerializedName("last_modified")
    var lastModified: Long = created

    val ids: Map<Pair<SocialTarget, Date>, String> get() = postIds

    /** The image of the design page the post shows */
    val designUrl: String? get() = imageUrl

    /** Key of the post's image in the image cache */
    val cacheKey: String get() = "scheduled_${projectId}_${pageId}_$lastModified"

    /** The first date's time, as the list shows it */
    val timeText: String get() = dates.firstOrNull()?.let { TIME_FORMAT.format(it) } ?: ""

    override fun equals(other: Any?): Boolean =
        other is ScheduledPost && other.postIds == postIds && other.projectId == projectId && other.pageId == pageId && other.dates == dates

    override fun hashCode(): Int = postIds.hashCode()

    companion object {
        /** Date and time as the schedule shows them */
        val FORMAT = SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault())

        private val TIME_FORMAT = SimpleDateFormat("HH:mm", Locale.getDefault())

        /** Drops the time of day of [calendar]: it then stands for the start of its day */
        fun normalize(calendar: Calendar) {
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        }

        /**
         * The pages to post again for [posts] (the posts whose design changed): for each, its
         * project id, page id and post ids.
         */
        fun schedulePages(posts: List<ScheduledPost>): Array<Triple<String?, Long, Collection<String>>> =
            posts.map { Triple(it.projectId, it.pageId, it.postIds.values) }.toTypedArray()
    }
}

/** Writes post ids as [[{"first": target, "second": date}, id], ...], so their pair keys survive a round trip. */
class PostIdsAdapter : com.google.gson.TypeAdapter<Map<Pair<SocialTarget, Date>, String>>() {
    private val type = object : com.google.gson.reflect.TypeToken<Map<Pair<SocialTarget, Date>, String>>() {}.type
    private val gson = com.google.gson.GsonBuilder().enableComplexMapKeySerialization().create()
    override fun write(out: com.google.gson.stream.JsonWriter, value: Map<Pair<SocialTarget, Date>, String>?) = gson.toJson(value, type, out)
    override fun read(reader: com.google.gson.stream.JsonReader): Map<Pair<SocialTarget, Date>, String>? = gson.fromJson(reader, type)
}
