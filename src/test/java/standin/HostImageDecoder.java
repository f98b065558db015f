/*
 * Decodes images opened by file descriptor under Robolectric. The descriptor overload of nCreate
 * wraps the descriptor in a FileInputStream and calls the stream overload inherited from
 * ShadowImageDecoder. Picker chooses this class under legacy graphics and ShadowNativeImageDecoder
 * under native graphics.
 */
package standin;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * The Robolectric host's legacy image decoder, which also reads an image file opened as a file descriptor, as
 * ImageView.setImageURI opens one on this SDK. Native graphics keep the host's native decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, shadowPicker = HostImageDecoder.Picker.class)
public class HostImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) {
        // length is not used, and reading starts at the descriptor's current offset; the empty
        // array is passed as the stream overload's byte array argument.
        return nCreate(new FileInputStream(fd), new byte[0], preferAnimation, source);
    }

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(HostImageDecoder.class, ShadowNativeImageDecoder.class);
        }
    }
}
