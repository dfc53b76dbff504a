// Stands in for the device's MediaMuxer where Robolectric's differs: as on a device, stopping a muxer
// that was given no sample fails ("Failed to stop the muxer"), as its MPEG-4 writer cannot finalize
// an empty track. Writing and closing stay Robolectric's (robolectric.properties lists this shadow).
package host;

import android.media.MediaMuxer;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxer extends org.robolectric.shadows.ShadowMediaMuxer {
    private static final Set<Long> withSamples = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static void nativeWriteSampleData(
            long nativeObject, int trackIndex, ByteBuffer byteBuf, int offset, int size,
            long presentationTimeUs, int flags) {
        org.robolectric.shadows.ShadowMediaMuxer.nativeWriteSampleData(
                nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
        withSamples.add(nativeObject);
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        org.robolectric.shadows.ShadowMediaMuxer.nativeStop(nativeObject);
        if (!withSamples.remove(nativeObject)) {
            throw new IllegalStateException("Failed to stop the muxer");
        }
    }
}
