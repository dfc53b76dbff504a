package com.seltevex.talv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import com.alipay.sdk.m.b.`b$$ExternalSyntheticApiModelOutline0` as Outline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library calls, on the Android classes of SDK 35 (MotionPhotoReader.inspect(File) in LivePhotoTest). */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun outlineHelpersRunAsCalled() {
        Outline.m("node")
        assertEquals("descriptor", Outline.m_3("descriptor").interfaceDescriptor)
        Outline.m().build()
        Outline.m("/nowhere.dex", javaClass.classLoader)
        assertEquals("/a -> /b: reason", Outline.m("/a", "/b", "reason").message)
        val options = BitmapFactory.Options()
        Outline.m(options, Bitmap.Config.RGB_565)
        val sRgb = ColorSpace.get(ColorSpace.Named.SRGB)
        Outline.m(options, sRgb)
        assertEquals(Bitmap.Config.RGB_565, options.outConfig)
        assertSame(sRgb, options.outColorSpace)
        Outline.m_4()
        Outline.`m$1`()
    }
}
