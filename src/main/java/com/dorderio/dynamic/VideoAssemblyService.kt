package com.dorderio.dynamic

import android.app.Service
import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.IBinder
import com.dorderio.app.model.VideoPart

/** Assembles video projects; its companion reads what a media file holds. */
class VideoAssemblyService : Service() {
    /** One stream of a media file: its MIME type and duration (µs, 0 if unknown). */
    class StreamInfo(val mime: String, val durationUs: Long)

    companion object {
        /** The file as a part of a video project; throws if it is neither video nor audio. */
        fun getVideoOrAudioPartFromPath(path: String): VideoPart {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                val video = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes"
                val audio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"
                require(video || audio) { "Not a video or audio file: $path" }
                return VideoPart(if (video) VideoPart.Type.VIDEO else VideoPart.Type.AUDIO).apply { this.path = path }
            } finally {
                retriever.release()
            }
        }

        /** The streams of the file; throws if it cannot be read. */
        fun getStreamInfosFromPath(path: String): List<StreamInfo> {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(path)
                return (0 until extractor.trackCount).map { i ->
                    val format = extractor.getTrackFormat(i)
                    StreamInfo(format.getString(MediaFormat.KEY_MIME) ?: "", if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L)
                }
            } finally {
                extractor.release()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
