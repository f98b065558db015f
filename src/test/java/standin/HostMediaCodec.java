/*
 * Shadows MediaCodec so that getCanonicalName returns host.avc.encoder for every codec, whatever
 * it was created as; all other behaviour comes from ShadowMediaCodec.
 */
package standin;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/** The Robolectric host's codec, which tells its name as a device's codec does. */
@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    @Implementation
    protected String getCanonicalName() {
        return "host.avc.encoder";
    }
}
