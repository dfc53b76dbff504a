package com.seltevex.talv

import host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File

/** The calls on social_app/live_photo, and the Motion Photo rules that they rest on. */
@RunWith(RobolectricTestRunner::class)
class LivePhotoTest {
    private val host = Host()
    private val dir = host.app.cacheDir
    private val mp4 = TestData.mp4()

    private fun call(method: String, arguments: Map<String, Any?>) = host.call("social_app/live_photo", method, arguments)

    private fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }

    private fun gallery(name: String, bytes: ByteArray, mimeType: String = "image/jpeg") =
        host.gallery(file(name, bytes), mimeType)

    private fun save(): String = call(
        "saveAndroidMotionPhoto",
        mapOf("stillPath" to file("still.jpg", TestData.jpeg).path, "motionPath" to file("motion.mp4", mp4).path),
    ).value as String

    // A file with the Honor footer after the video: three 20-byte fields, the last its length + 20.
    private fun honor(video: ByteArray) = TestData.jpeg + video +
        listOf("v1_f2", "1700000000:123", "LIVE_${video.size + 20}").joinToString("") { it.padEnd(20) }.toByteArray()

    @Test
    fun detectTellsMotionPhotosFromPlainImages() {
        assertEquals(true, call("detectAndroidMotionPhoto", mapOf("uri" to gallery("honor.jpg", honor(mp4)))).value)
        assertEquals(false, call("detectAndroidMotionPhoto", mapOf("uri" to gallery("plain.jpg", TestData.jpeg))).value)
        assertEquals("invalid_arguments", call("detectAndroidMotionPhoto", mapOf("uri" to "file:///sdcard/a.jpg")).code)
    }

    @Test
    fun extractCutsTheVideoIntoTheCache() {
        val path = call("extractAndroidMotionPhoto", mapOf("uri" to save(), "sourceId" to "a/b")).value as String
        assertEquals(File(dir, "live_photo"), File(path).parentFile)
        assertTrue(File(path).name.startsWith("a_b_"))
        assertArrayEquals(mp4, File(path).readBytes())

        val plain = call("extractAndroidMotionPhoto", mapOf("uri" to gallery("plain.jpg", TestData.jpeg), "sourceId" to "p"))
        assertEquals("live_photo_extract_failed", plain.code)
    }

    @Test
    fun saveWritesAVerifiedMotionPhotoToTheGallery() {
        val uri = save()
        assertTrue(uri.startsWith("content://media/external/images/"))
        val saved = host.app.contentResolver.openInputStream(android.net.Uri.parse(uri))!!.use { it.readBytes() }
        assertArrayEquals(mp4, saved.copyOfRange(saved.size - mp4.size, saved.size))
        assertEquals(true, call("detectAndroidMotionPhoto", mapOf("uri" to uri)).value)

        val missing = call("saveAndroidMotionPhoto", mapOf("stillPath" to "/nowhere.jpg", "motionPath" to "/nowhere.mp4"))
        assertEquals("live_photo_save_failed", missing.code)
        // A motion file that is no video is refused before anything is written.
        val notVideo = call(
            "saveAndroidMotionPhoto",
            mapOf("stillPath" to file("s.jpg", TestData.jpeg).path, "motionPath" to file("m.mp4", TestData.jpeg).path),
        )
        assertEquals("live_photo_save_failed", notVideo.code)
    }

    @Test
    fun deleteAnswersWhetherARowWasRemoved() {
        val uri = gallery("plain.jpg", TestData.jpeg)
        assertEquals(true, call("deleteAndroidMotionPhoto", mapOf("uri" to uri)).value)
        assertEquals(false, call("deleteAndroidMotionPhoto", mapOf("uri" to uri)).value)
    }

    @Test
    fun copyTakesTheExtensionFromTheMimeType() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        val path = call("copyAndroidMediaUri", mapOf("uri" to gallery("pic", png, "image/png"), "sourceId" to "x")).value as String
        assertEquals(File(dir, "gallery_import"), File(path).parentFile)
        assertTrue(path.endsWith(".png"))
        assertArrayEquals(png, File(path).readBytes())
        val video = call("copyAndroidMediaUri", mapOf("uri" to gallery("clip", mp4, "video/mp4"), "sourceId" to "y"))
        assertTrue((video.value as String).endsWith(".mp4"))
    }

    @Test
    fun readTailClampsTheLength() {
        val bytes = ByteArray(300 * 1024) { (it % 251).toByte() }
        val uri = gallery("big.jpg", bytes)
        fun tail(length: Int) = call("readAndroidMediaTail", mapOf("uri" to uri, "length" to length)).value as ByteArray

        assertArrayEquals(bytes.copyOfRange(bytes.size - 2000, bytes.size), tail(2000))
        assertEquals(1024, tail(10).size)
        assertEquals(256 * 1024, tail(1_000_000).size)
        assertEquals(64 * 1024, (call("readAndroidMediaTail", mapOf("uri" to uri)).value as ByteArray).size)
        assertNull(call("readAndroidMediaTail", mapOf("uri" to "content://media/external/images/media/999")).value)
    }

    @Test
    fun readerFindsTheVideoByFooterMetadataOrScan() {
        fun inspect(bytes: ByteArray) = MotionPhotoReader.inspect(file("photo.jpg", bytes))
        val start = TestData.jpeg.size.toLong()

        assertEquals(MotionPhotoReader.MotionRange(start, start + mp4.size, MotionPhotoReader.Format.HONOR_LIVE), inspect(honor(mp4)))
        // MicroVideoOffset counts back from the end of the file.
        val offset = "<x GCamera:MicroVideoOffset=\"${mp4.size}\"/>".toByteArray()
        assertEquals(start + offset.size, inspect(TestData.jpeg + offset + mp4)!!.start)
        // Item Length and Padding: the padding follows the video.
        val item = "<Container:Item Item:Semantic=\"MotionPhoto\" Item:Length=\"${mp4.size}\" Item:Padding=\"8\"/>".toByteArray()
        assertEquals(
            MotionPhotoReader.MotionRange(start + item.size, start + item.size + mp4.size, MotionPhotoReader.Format.GOOGLE_MOTION),
            inspect(TestData.jpeg + item + mp4 + ByteArray(8)),
        )
        // Metadata without a range: the ftyp nearest the end is found by the backward scan.
        val scanned = inspect(TestData.jpeg + "MotionPhoto".toByteArray() + mp4)!!
        assertEquals(start + 11, scanned.start)
        // A declared range that does not fit is rejected, not scanned.
        assertNull(inspect(TestData.jpeg + "MicroVideoOffset=\"99999\"".toByteArray() + mp4))
        assertNull(inspect(TestData.jpeg + "<Item Semantic=\"MotionPhoto\" Length=\"${mp4.size}\" Padding=\"99999\"/>".toByteArray() + mp4))
        assertNull(inspect(TestData.jpeg + mp4))
    }

    @Test
    fun assembledPhotoReadsBackAsItsVideo() {
        val output = ByteArrayOutputStream()
        val info = MotionPhotoAssembler.write(TestData.jpeg, file("m.mp4", mp4), output, 1_250_000L)
        val photo = output.toByteArray()
        assertEquals(MotionPhotoAssembler.AssemblyInfo(photo.size - mp4.size.toLong(), mp4.size.toLong(), 1_250_000L), info)
        // The XMP segment (APP1) follows SOI, then the rest of the JPEG, then the video.
        val segmentEnd = 2 + (info.motionOffset - TestData.jpeg.size).toInt()
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE1.toByte()), photo.copyOfRange(0, 4))
        assertArrayEquals(TestData.jpeg.copyOfRange(2, TestData.jpeg.size), photo.copyOfRange(segmentEnd, info.motionOffset.toInt()))
        assertEquals(
            MotionPhotoReader.MotionRange(info.motionOffset, photo.size.toLong(), MotionPhotoReader.Format.GOOGLE_MOTION),
            MotionPhotoReader.inspect(file("assembled.jpg", photo)),
        )
    }
}
