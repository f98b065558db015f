/*
 * Registers an H.264 (AVC) encoder with Robolectric's shadow codec list and shadow MediaCodec so
 * the screens' recorders can find and use one; tests call it before they start a video. The
 * listing offers 1280 by 720 frames in YUV420 semi-planar colour, and the encoder config sets the
 * buffer sizes and what each encoding step does.
 */
package io.qualetor.kycamera.Utils.mediaRecorder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Test helper: gives the Robolectric host an AVC encoder, as every device has one. */
public final class Codecs {
    private Codecs() {
    }

    /**
     * Both steps are needed: the info added to ShadowMediaCodecList is what a search for an AVC
     * encoder finds, and addEncoder gives the codec made for that type its buffers and behaviour.
     */
    public static void registerAvcEncoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // Both buffers hold 1920 * 1080 * 3 / 2 = 3,110,400 bytes, one 4:2:0 frame of 1920 by 1080
        // at 1.5 bytes per pixel, more than a 1280 by 720 frame in the same layout (1,382,400
        // bytes); each step's output is its input unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 1920 * 1080 * 3 / 2, (in, out) -> out.put(in)));
    }
}
