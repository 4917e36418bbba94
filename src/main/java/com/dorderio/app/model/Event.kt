package com.dorderio.app.model

import android.os.Handler
import android.os.Looper
import com.dorderio.app.activity.MediaPickingFlow
import de.greenrobot.event.EventBus

/**
 * A command the screens post on the default EventBus and receive in onEventMainThread. [name] is
 * the command ("cmdFabPressed" ...); the other fields carry its payload. Positional order:
 * name, text, number, secondaryText, data, extra (as in Event("cmdAddColorToBrandKit", null,
 * color, null, palette)); a single non-text argument goes to [number] (Int) or [data] (others).
 * Java callers pass the leading arguments in the same order (an activity result is sent as
 * number = request code, data = result code, extra = the result intent).
 */
class Event @JvmOverloads constructor(
    val name: String,
    val text: String? = null,
    number: Int? = -1,
    val secondaryText: String? = null,
    val data: Any? = null,
    val extra: Any? = null,
    val flag: Boolean? = null,
    val id: Any? = null,
    val pageId: Long? = null,
    val imageReady: Boolean? = null,
    val boolean: Boolean? = imageReady,
    project: Any? = null,
    val part: VideoPart? = null,
    val format: LayoutFormat? = null,
    val filter: Any? = null,
    val media: Media? = null,
    val flow: MediaPickingFlow? = null,
    val mediaPickingFlow: MediaPickingFlow? = flow,
    val obj: Any? = data ?: format,
    val obj2: Any? = null,
    val value: Any? = data,
    val payload: Any? = data,
    val subject: Any? = data,
    val item: String? = secondaryText,
    val extraData: Any? = extra,
    val extras: String? = null,
    val brandKitContext: Any? = null,
    val target: Any? = brandKitContext,
    val longValue: Long = 0L,
    val refreshHierarchy: Boolean = false,
    val licensed: Any? = null,
    val assetsByLicenseId: Any? = null,
    val exitFlow: Boolean = false,
    val restriction: Any? = null,
    val option: Any? = null,
    val extract: Boolean? = null,
    val removed: Boolean? = null,
    val isPending: Boolean? = null,
    val senderId: Int = number ?: -1,
    /** The command, or what the sender put in its place (a picking flow for upload events) */
    val type: Any? = name,
    /** Sticky: kept on the bus for subscribers that register later */
    val pinned: Boolean = false
) {
    /** A single Int argument: the number (a position, a sender's hash code ...) */
    constructor(name: String, number: Int) : this(name, null, number, null, number)

    /** A single payload argument */
    constructor(name: String, data: Any?) : this(name, null, -1, null, data)

    /** A number (a position, a sender's hash code, a colour ...); -1 when none was given */
    val number: Int = number ?: -1

    /** The project the event is about (a design) */
    val project: Project? = project as? Project

    /** The video project the event is about */
    val videoProject: VideoProject? = project as? VideoProject

    /** Receivers mark an event as taken so that later ones skip it */
    var handled: Boolean? = null

    /** The hash code (as text) of the screen an upload was started for; cleared once it is handled */
    var ctx: String? = null

    val command: String get() = name
    /** The command (screens that key their events by command read it here) */
    val key: Any? get() = name
    val url: String? get() = text
    val string: String? get() = text
    val int: Int get() = number
    val page: Int get() = number
    val progress: Int get() = number

    /** Delivers the event to the subscribers now, on the calling thread */
    fun send() {
        if (pinned) EventBus.getDefault().postSticky(this) else EventBus.getDefault().post(this)
    }

    /** Delivers the event on the main thread after [delay] ms */
    fun send(delay: Long) = postDelayed(delay)

    /** Delivers the event on the main thread once the current work is done */
    fun post() = postDelayed(0L)

    fun post(delay: Long) = postDelayed(delay)

    fun postDelayed(delay: Long) {
        mainHandler.postDelayed({ send() }, delay)
    }

    /** Delivers the event now when called on the main thread with no delay, else like [post] */
    fun now(delay: Long) {
        if (delay <= 0L && Looper.myLooper() == Looper.getMainLooper()) send() else postDelayed(delay)
    }

    fun l(delay: Long) = postDelayed(delay)

    override fun toString(): String = "Event($name)"

    private companion object {
        val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }
}
