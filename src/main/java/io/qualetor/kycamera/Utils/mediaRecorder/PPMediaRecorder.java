/*
 * Encodes Bitmaps pulled from a BitmapProvider into an H.264 MP4 file. configRecorder sets the
 * target size. initRecorder then creates and starts the AVC encoder and the muxer for the output
 * path. startRecord launches a worker thread that scales each frame, converts it to YUV in the
 * codec's color format and queues it with a timestamp, and drainEncoder moves encoded output into
 * the muxer, starting the muxer on the first format change. stopRecord only raises a flag; the
 * worker then queues end of stream, drains, calls finish and reports the result through
 * provider.videoSaved.
 */
package io.qualetor.kycamera.Utils.mediaRecorder;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.View;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class PPMediaRecorder {
    /**
     * Target frame size, 1280x720 unless configRecorder changes it first. initRecorder builds the
     * format from these values, so they must be set before it runs.
     */
    int width = 1280, height = 720;
    public String out;
    BitmapProvider provider;
    /**
     * Volatile because stopRecord writes it from the caller's thread while the worker thread reads
     * it.
     */
    public volatile boolean isEnd = false;

    MediaCodec mediaCodec;
    MediaMuxer mediaMuxer;
    /**
     * Worker loop flag; finish clears it as well.
     */
    boolean isRunning;
    /**
     * Set once the muxer has been started on the format change. Sample writes require it, and
     * finish only stops the muxer when it is set.
     */
    boolean mMuxerStarted;
    /**
     * Set by any exception from a sample write and reported as videoSaved(false).
     */
    boolean mWriteFailed;
    /**
     * Track index returned by addTrack, used for every sample write.
     */
    int mTrackIndex;

    public PPMediaRecorder() {

    }

    public void configRecorder(int width, int height){
        this.width = width;
        this.height = height;
    }

    /**
     * On success the encoder is configured and started, ready for startRecord.
     */
    public void initRecorder(String out, BitmapProvider provider){
        this.out = out;
        this.provider = provider;

        try {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mediaMuxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing can be recorded: the codec made before a failed muxer is let go, startRecord
            // starts no loop, and the failure is reported as for a video that could not be saved.
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            provider.videoSaved(false);
            return;
        }

        // getColorFormat reads mediaCodec.getName, so the format can only be built after the codec
        // exists.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        //设置颜色格式
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, getColorFormat());
        //设置码率
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 10_000_000);
        //设置帧率
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        //设置关键帧间隔时间
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // Input buffers can only be dequeued once start has run.
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        //开始编码
        mediaCodec.start();
    }

    public void startRecord(){
        // A null muxer means initRecorder failed or was never called, so no worker thread is
        // started.
        if (mediaMuxer != null) {
            encode();
        }
    }

    /**
     * Only a signal: the worker acts on it at the next input buffer it obtains.
     */
    public void stopRecord(){
        isEnd = true;
    }

    public void encode(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                isRunning = true;
                byte[] input = null;
                long pts = 0;
                // Counts queued input buffers and drives the presentation time.
                long generateIndex = 0;
                while (isRunning){
                    // next is called twice on each pass. This call only tests for null, and the
                    // frame that is used comes from the second call below.
                    if(provider.next() == null)
                        continue;
                    // A fresh BufferInfo per pass, filled by drainEncoder with each output
                    // buffer's offset, size and flags.
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                    Bitmap bmp = (Bitmap) provider.next();

                    if(bmp == null)
                        continue;

                    int bmpwidth = bmp.getWidth();
                    int bmpheight = bmp.getHeight();

                    // A frame of another width or height is scaled on both axes to the configured
                    // size.
                    if(width != bmpwidth || height != bmpheight){
                        // For a 640x360 frame both factors are 2.0, which gives 1280x720. Unequal
                        // factors stretch the image.
                        float scaleW = width/(float)bmpwidth;
                        float scaleH = height/(float)bmpheight;

                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleW, scaleH);
                        bmp = Bitmap.createBitmap(bmp, 0,0,bmpwidth,bmpheight,matrix,false);
                    }

                    //获取输入缓冲区
                    int inputBufferIndex = mediaCodec.dequeueInputBuffer(20 * 1000);
                    // The wait for a free input buffer is at most 20 ms. When none comes, the else
                    // branch sleeps 50 ms and the frame already fetched is dropped.
                    if(inputBufferIndex >= 0){
                        pts = computePresentationTime(generateIndex);
                        // On stop the fetched frame is not queued. An empty buffer carrying the
                        // end-of-stream flag is queued instead, the loop ends, and drainEncoder
                        // pulls the remaining output.
                        if (isEnd) {
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, pts,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isRunning = false;
                            drainEncoder(true, bufferInfo);

                        } else {

                            // MeasureSpec.getSize keeps the low 30 bits, so an ordinary pixel size
                            // passes through unchanged. For 1280x720 the array holds 1,382,400
                            // bytes.
                            input = getNV12(View.MeasureSpec.getSize(bmp.getWidth()),
                                    View.MeasureSpec.getSize(bmp.getHeight()), bmp);
                            //获取输入缓冲区
                            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);

                            ((Buffer) inputBuffer).clear();//清空缓冲区
                            //输入数据bytes放到缓冲区
                            inputBuffer.put(input);
                            //将缓冲区入队
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, pts, 0);

                            // Output is drained after each queued frame without blocking, so the
                            // muxer gets data while encoding continues.
                            drainEncoder(false, bufferInfo);
                        }
                        generateIndex++;

                    }else{
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // finish releases codec and muxer first. videoSaved is then reported from a
                // separate thread 50 ms later, false when a sample could not be written.
                if(isEnd){
                    finish();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            provider.videoSaved(!mWriteFailed);
                        }
                    }).start();
                }

            }
        }).start();
    }

    /**
     * The codec and the muxer are always released when present; the muxer is stopped only if a
     * format change started it. MediaMuxer.stop throws on a muxer that was never started. A new
     * initRecorder is needed before recording again.
     */
    public void finish(){
        // Clearing isRunning ends the worker loop at its next check.
        isRunning = false;
        if(mediaCodec != null){
            // The codec is stopped before it is released.
            mediaCodec.stop();
            mediaCodec.release();
        }

        if(mediaMuxer != null){
            try {
                if (mMuxerStarted) {
                    mediaMuxer.stop();
                }
            } catch(Exception e){
                e.printStackTrace();
            } finally {
                mediaMuxer.release();
            }
        }
    }

    /**
     * With isEnd false it returns as soon as no output is ready within 10 ms. With isEnd true it
     * keeps polling until a buffer carries the end-of-stream flag. Any exception from
     * signalEndOfInputStream is caught; the flag queued by the caller also closes the input.
     */
    private void drainEncoder(boolean isEnd, MediaCodec.BufferInfo info) {
        if (isEnd) {
            try {
                mediaCodec.signalEndOfInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (true) {
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 10000);
            // At end of stream a timeout does not leave the loop; polling goes on until the
            // flagged buffer arrives.
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if(!isEnd){
                    break;      // out of while
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                //格式发生改变，第一次总会调用这里
                if (mMuxerStarted) {
                    // The track is fixed once the muxer has started, so a second format change is
                    // treated as fatal.
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                //音视频轨道，只存在一个，视频轨道
                mTrackIndex = mediaMuxer.addTrack(newFormat);
                // The muxer is started right after its single track is added; writeSampleData is
                // only valid after this.
                mediaMuxer.start();
                mMuxerStarted = true;
            } else if (outputBufferIndex < 0) {

            } else {
                //编码后的数据
                ByteBuffer encoderOutputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    info.size = 0;
                }
                if (info.size != 0) {
                    // Samples cannot be written before the format change has started the muxer.
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    ((Buffer) encoderOutputBuffer).position(info.offset);
                    ((Buffer) encoderOutputBuffer).limit(info.offset + info.size);
                    // The timestamp is replaced with wall-clock microseconds from getMicTime, so
                    // muxed times follow when each sample is written, not the pts queued with the
                    // frame.
                    info.presentationTimeUs = getMicTime();
                    try {
                        // A write error marks the video as not saved; the output buffer is still
                        // released below.
                        mediaMuxer.writeSampleData(mTrackIndex, encoderOutputBuffer, info);
                        // Each written sample adds a 15 ms pause on the worker thread.
                        Thread.sleep(15);
                    } catch (Exception e) {
                        mWriteFailed = true;
                    }
                }
                // The buffer is returned to the codec even after a failed write; buffers that are
                // not returned leave the codec with no output buffers.
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                // Only the flagged last buffer ends the end-of-stream drain.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    //判断是否已经到了结束
                    break;      // out of while
                }
            }
        }
    }


    /**
     * Frame n gets n/25 s in microseconds plus a fixed 132: frame 0 gives 132, frame 1 gives
     * 40,132 and frame 25 gives 1,000,132.
     */
    private long computePresentationTime(long frameIndex) {
        return 132 + frameIndex * 1000000 / 25;
    }

    public int[] getColorFormatList(){
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo mediaCodecInfo = null;
        // The loop condition stops at the first encoder in MediaCodecList that lists AVC, and its
        // color formats are returned.
        for (int i = 0; i < numCodecs && mediaCodecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }

            boolean isFound = false;
            for (String type : info.getSupportedTypes()) {
                if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                continue;
            }

            mediaCodecInfo = info;
        }
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.
                getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

        return capabilities.colorFormats;
    }

    /**
     * Returns the first of four YUV420 layouts in the list's order; for a list of [other, Planar,
     * SemiPlanar] it returns Planar. If none is found, or the codec has that one name, it falls
     * back to SemiPlanar.
     */
    public int getColorFormat(){
        int[] colorFormatList = getColorFormatList();

        int value = 0;

        int length = colorFormatList.length;

        for (int i = 0; i < length; ++i) {
            int colorFormat = colorFormatList[i];
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                    value = colorFormat;
                    // A break only leaves the switch, so setting i to length is what ends the for
                    // loop after a match.
                    i = length;
                    break;
            }
        }

        String name = mediaCodec.getName();
        if (value <= 0 || name.equals("OMX.IMG.TOPAZ.VIDEO.Encoder")) {
            value = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        return value;
    }

    /**
     * The semi-planar formats get NV12 and the planar ones I420, the byte orders their packed
     * variants share; for any other format the array is returned as allocated.
     */
    private byte[] getNV12(int width, int height, Bitmap bitmap) {
        // Reads the whole bitmap into one int per pixel, row stride equal to width.
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        // A Y byte per pixel plus a quarter-size U and V: 1280x720 gives 921,600 + 460,800 =
        // 1,382,400 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        // The layout is chosen again for each frame, so it matches the one initRecorder
        // configured.
        int colorformat = getColorFormat();
        switch (colorformat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                encodeYUV420SP(yuv, argb, width, height);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                encodeYUV420P(yuv, argb, width, height);
                break;
        }

        return yuv;
    }

    /**
     * I420 layout: the full Y plane, then the U plane, then the V plane.
     */
    private void encodeYUV420P(byte[] yuv, int[] argb, int width, int height) {
        //I420：Y平面之后依次为U平面和V平面
        int vIndex;
        int uIndex;
        //整个面积
        int frameSize = width * height;

        uIndex = frameSize;
        // For a 4x2 frame, frameSize is 8, so U starts at byte 8 and V at byte 10.
        vIndex = frameSize + frameSize / 4;
        int yIndex = 0;
        int argbIndex = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Alpha is ignored; only the low 24 bits are read.
                int R = (argb[argbIndex] & 0xff0000) >> 16;
                int G = (argb[argbIndex] & 0x00ff00) >> 8;
                int B = (argb[argbIndex] & 0x0000ff);

                // Integer limited-range conversion: white (255,255,255) gives Y 235 with U and V
                // 128, and black gives Y 16.
                int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

                // Chroma comes from pixels with an even row and an even argbIndex. For an even
                // width that is every other column of every other row, so a 4x2 frame gives 2 U
                // and 2 V samples.
                if (j % 2 == 0 && argbIndex % 2 == 0) {
                    yuv[vIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv[uIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }

                argbIndex++;
            }
        }
    }

    /**
     * NV12 layout: the full Y plane, then U and V interleaved from byte frameSize on.
     */
    private void encodeYUV420SP(byte[] yuv, int[] argb, int width, int height) {
        final int frameSize = width * height;

        int yIndex = 0;
        int uvIndex = frameSize;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff);

                // well known RGB to YUV algorithm
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // NV12 has a plane of Y and interleaved planes of UV each sampled by a factor of 2
                //    meaning for every 4 Y pixels there are 1 U and 1 V.  Note the sampling is every other
                //    pixel AND every other scanline.
                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Sampling is the same as in encodeYUV420P, but each sample writes U then V next
                // to each other: a 4x2 frame fills bytes 8 to 11 as U, V, U, V.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }

                index++;
            }
        }
    }

    /**
     * Wall-clock microseconds: milliseconds times 1000, plus the sub-millisecond part of nanoTime
     * in whole microseconds (0 to 999). For example, a nanoTime of 5,123,456,789 adds 456.
     */
    Long getMicTime(){
        Long currentNanoTime = System.nanoTime();
        Long currentTimeUs= System.currentTimeMillis() *1000L + (currentNanoTime - currentNanoTime / 1000000 * 1000000) /
                1000L;
        return currentTimeUs;
    }
}
