/*
 * Static helpers that each wrap one platform constructor or one field assignment on
 * BitmapFactory.Options, and two of them do nothing. They keep no state and need no call order.
 */
package com.alipay.sdk.m.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.RenderNode;
import android.os.Binder;
import android.webkit.TracingConfig;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.FileSystemException;

public final class b$$ExternalSyntheticApiModelOutline0 {

    public static RenderNode m(String name) {
        return new RenderNode(name);
    }

    public static Binder m_3(String descriptor) {
        return new Binder(descriptor);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    /**
     * The returned loader looks for classes in dexPath before asking parent, the reverse of the
     * usual parent-first lookup.
     */
    public static DelegateLastClassLoader m(
            String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static FileSystemException m(
            String file, String other, String reason) {
        return new FileSystemException(file, other, reason);
    }

    public static void m_4() {
        // No-op.
    }

    /**
     * A null options throws NullPointerException, as the next overload also does.
     */
    public static void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static void m(BitmapFactory.Options options, ColorSpace cs) {
        options.outColorSpace = cs;
    }

    public static void m$1() {
        // No-op.
    }
}
