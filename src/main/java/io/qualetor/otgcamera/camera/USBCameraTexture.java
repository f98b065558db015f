/*
 * Wraps one external OES texture and two shader programs made at construction: one samples RGB
 * frames as they are and one converts YUV texels to RGB. Each draw picks the program by colorspace
 * and takes the stored texture coordinates or the full frame. It turns a copy of those coordinates
 * by the transformation and draws a triangle strip over the whole viewport. The GL context that
 * built the object must be current for draw and release, and setViewport decides where on the
 * target the quad lands.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The camera frame as an external GL texture (fed by a SurfaceTexture), drawn as a quad. The texture rectangle
 * (setTexRect) selects the part of the frame drawn; the transformation turns it. Create, use and release it on
 * the render thread.
 */
public class USBCameraTexture {
    /**
     * The ordinal is the number of quarter turns that turn applies, so these constants must stay
     * in this order.
     */
    public enum Transformation {
        NONE,
        ROTATION_90,
        ROTATION_180,
        ROTATION_270
    }

    public enum Colorspace {
        RGB,
        YUV
    }

    private static final String VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String RGB_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    // The frame's texels hold Y, U and V (BT.601) in their red, green and blue parts.
    private static final String YUV_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    vec3 yuv = texture2D(sTexture, vTexCoord).rgb - vec3(0.0625, 0.5, 0.5);\n"
            + "    gl_FragColor = vec4(1.164 * yuv.x + 1.596 * yuv.z,\n"
            + "                        1.164 * yuv.x - 0.392 * yuv.y - 0.813 * yuv.z,\n"
            + "                        1.164 * yuv.x + 2.017 * yuv.y, 1.0);\n"
            + "}\n";
    /**
     * Clip-space corners in the order bottom-left, bottom-right, top-left, top-right. As a
     * triangle strip they cover the viewport, and texture coordinates are given in the same order.
     */
    private static final FloatBuffer FULL_QUAD = floatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});

    private final int textureId;
    private final int rgbProgram;
    private final int yuvProgram;
    private Colorspace colorspace = Colorspace.RGB;
    private Transformation transformation = Transformation.NONE;
    private FloatBuffer texRect;

    public USBCameraTexture(Context context) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // External textures allow only linear or nearest filtering and clamped wrapping, so no
        // mipmaps are set.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Both programs are built up front, so switching colorspace is only a field change.
        rgbProgram = YShaderUtil.createProgram(VERTEX_SHADER, RGB_FRAGMENT_SHADER);
        yuvProgram = YShaderUtil.createProgram(VERTEX_SHADER, YUV_FRAGMENT_SHADER);
    }

    /** Prepares the current context for drawing frames. */
    public static void initializeDrawContext() {
        // Depth testing and culling are off, so the strip draws whatever its winding and nothing
        // hides it.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    public static FloatBuffer textureBoxToFloatBuffer(RectF box) {
        return textureBoxToFloatBuffer(box, Transformation.NONE);
    }

    /**
     * Texture coordinates of the box (the whole frame when null) for the quad's corners bottom-left,
     * bottom-right, top-left, top-right, turned by the transformation. Texture y runs down the frame.
     */
    public static FloatBuffer textureBoxToFloatBuffer(RectF box, Transformation transformation) {
        RectF r = box == null ? new RectF(0f, 0f, 1f, 1f) : box;
        // Example: the box (0.25, 0, 0.75, 1) gives 0.25,1, 0.75,1, 0.25,0, 0.75,0, so the box's
        // bottom edge maps to the quad's bottom.
        return floatBuffer(turn(new float[]{r.left, r.bottom, r.right, r.bottom, r.left, r.top, r.right, r.top},
                transformation));
    }

    /** The four corners' coordinates moved round the quad by the transformation's quarter turns. */
    private static float[] turn(float[] corners, Transformation transformation) {
        // Corner order around the quad: bottom-left, bottom-right, top-right, top-left.
        int[] ring = {0, 1, 3, 2};
        // Null counts as no turn.
        int steps = transformation == null ? 0 : transformation.ordinal();
        float[] turned = new float[8];
        for (int i = 0; i < 4; i++) {
            // Corner ring[i] takes the coordinates of corner ring[i+steps]. With ROTATION_90,
            // bottom-left gets bottom-right's, bottom-right gets top-right's, top-right gets
            // top-left's and top-left gets bottom-left's.
            int from = ring[(i + steps) % 4];
            turned[ring[i] * 2] = corners[from * 2];
            turned[ring[i] * 2 + 1] = corners[from * 2 + 1];
        }
        return turned;
    }

    public int getTextureId() {
        return textureId;
    }

    public void transform(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setColorspace(Colorspace colorspace) {
        this.colorspace = colorspace;
    }

    public void setViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    /** The texture coordinates to draw with (null: the whole frame); this texture's transformation turns them. */
    public void setTexRect(FloatBuffer texRect) {
        this.texRect = texRect;
    }

    public void bindTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    }

    public void draw() {
        int program = colorspace == Colorspace.YUV ? yuvProgram : rgbProgram;
        // Without stored coordinates, a new full-frame buffer is made on each draw.
        FloatBuffer coordinates = texRect != null ? texRect : textureBoxToFloatBuffer(null);
        if (transformation != Transformation.NONE) {
            float[] corners = new float[8];
            // get moves the buffer's position. Resetting it to 0 keeps the stored buffer usable on
            // the next draw, since GL reads from the position.
            coordinates.get(corners).position(0);
            // The turn goes into a new buffer, so the stored coordinates stay unturned and turns
            // don't add up across draws.
            coordinates = floatBuffer(turn(corners, transformation));
        }
        GLES20.glUseProgram(program);
        bindTexture();
        // Looked up on every draw from whichever program is in use.
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, FULL_QUAD);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, coordinates);
        // Unit 0 matches the GL_TEXTURE0 that bindTexture activates.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled afterwards so that later draws with other programs don't read these arrays.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    public void release() {
        // The id and programs are deleted but still held in the fields, so draw must not be called
        // after this.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        GLES20.glDeleteProgram(rgbProgram);
        GLES20.glDeleteProgram(yuvProgram);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL needs direct buffers in native byte order; position 0 makes it read from the first
        // value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
