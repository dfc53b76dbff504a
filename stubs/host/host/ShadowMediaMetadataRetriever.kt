// Stands in for the device's MediaMetadataRetriever, which Robolectric answers with null for every
// key: a Robolectric shadow (robolectric.properties) that reads the MP4 at the path with mp4parser.
// A file that is no MP4 gets null for every key, as on a device.
package host

import android.media.MediaMetadataRetriever
import org.mp4parser.IsoFile
import org.mp4parser.PropertyBoxParserImpl
import org.mp4parser.boxes.iso14496.part12.TrackBox
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.Properties

@Implements(MediaMetadataRetriever::class)
class ShadowMediaMetadataRetriever {
    private var metadata: Map<Int, String> = emptyMap()

    @Implementation
    fun setDataSource(path: String) {
        val file = File(path)
        require(file.isFile) { "No such file: $path" }
        metadata = read(file)
    }

    @Implementation
    fun extractMetadata(keyCode: Int): String? = metadata[keyCode]

    @Implementation
    fun release() {
    }

    private fun read(file: File): Map<Int, String> {
        val movie = try {
            file.inputStream().use { IsoFile(it.channel, PropertyBoxParserImpl(BOX_TYPES)) }.movieBox
        } catch (_: Exception) {
            null
        } ?: return emptyMap()
        val header = movie.movieHeaderBox ?: return emptyMap()
        val video = movie.getBoxes(TrackBox::class.java)
            .firstOrNull { it.mediaBox?.handlerBox?.handlerType == "vide" }
        return buildMap {
            if (header.timescale > 0) {
                put(MediaMetadataRetriever.METADATA_KEY_DURATION, (header.duration * 1000 / header.timescale).toString())
            }
            if (video != null) {
                put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
                put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, video.trackHeaderBox.width.toInt().toString())
                put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, video.trackHeaderBox.height.toInt().toString())
            }
        }
    }

    private companion object {
        // mp4parser looks its box table up on the system class path, which the start's class
        // loader is not; it is loaded from mp4parser's own jar instead.
        val BOX_TYPES = Properties().apply {
            PropertyBoxParserImpl::class.java.getResourceAsStream("/isoparser2-default.properties")!!.use { load(it) }
        }
    }
}
