package com.seltevex.talv

import java.io.File
import java.io.IOException
import java.io.OutputStream

/**
 * Writes a Motion Photo: the JPEG with GCamera XMP metadata, followed by the MP4.
 */
object MotionPhotoAssembler {
    data class AssemblyInfo(
        val motionOffset: Long,
        val motionLength: Long,
        val presentationTimestampUs: Long,
    )

    fun write(
        jpeg: ByteArray,
        motionFile: File,
        output: OutputStream,
        presentationTimestampUs: Long,
    ): AssemblyInfo {
        if (jpeg.size < 2 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) {
            throw IOException("Still image is not a JPEG")
        }
        val motionLength = motionFile.length()
        val segment = xmpSegment(xmp(motionLength, presentationTimestampUs))
        // The XMP segment goes right after the SOI marker, then the rest of the JPEG.
        output.write(jpeg, 0, 2)
        output.write(segment)
        output.write(jpeg, 2, jpeg.size - 2)
        val copied = motionFile.inputStream().use { it.copyTo(output) }
        if (copied != motionLength) throw IOException("Motion file changed while it was written")
        output.flush()
        return AssemblyInfo(
            motionOffset = jpeg.size.toLong() + segment.size,
            motionLength = motionLength,
            presentationTimestampUs = presentationTimestampUs,
        )
    }

    // APP1 marker, then a big-endian length that counts itself, the namespace header and the XMP.
    private fun xmpSegment(xmp: String): ByteArray {
        val payload = XMP_HEADER.toByteArray(Charsets.US_ASCII) + 0.toByte() + xmp.toByteArray(Charsets.UTF_8)
        val length = payload.size + 2
        if (length > MAX_SEGMENT_LENGTH) throw IOException("Motion Photo metadata is too large")
        return byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()) +
            payload
    }

    // The offset and lengths count back from the end of the file, where the MP4 ends it.
    private fun xmp(motionLength: Long, presentationTimestampUs: Long): String = """
        <x:xmpmeta xmlns:x="adobe:ns:meta/">
          <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
            <rdf:Description rdf:about=""
                xmlns:GCamera="http://ns.google.com/photos/1.0/camera/"
                xmlns:Container="http://ns.google.com/photos/1.0/container/"
                xmlns:Item="http://ns.google.com/photos/1.0/container/item/"
                GCamera:MotionPhoto="1"
                GCamera:MotionPhotoVersion="1"
                GCamera:MotionPhotoPresentationTimestampUs="$presentationTimestampUs"
                GCamera:MicroVideo="1"
                GCamera:MicroVideoVersion="1"
                GCamera:MicroVideoOffset="$motionLength"
                GCamera:MicroVideoPresentationTimestampUs="$presentationTimestampUs">
              <Container:Directory>
                <rdf:Seq>
                  <rdf:li rdf:parseType="Resource">
                    <Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary"/>
                  </rdf:li>
                  <rdf:li rdf:parseType="Resource">
                    <Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="$motionLength"/>
                  </rdf:li>
                </rdf:Seq>
              </Container:Directory>
            </rdf:Description>
          </rdf:RDF>
        </x:xmpmeta>
    """.trimIndent()

    private const val XMP_HEADER = "http://ns.adobe.com/xap/1.0/"
    private const val MAX_SEGMENT_LENGTH = 0xFFFF
}
