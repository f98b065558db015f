/*
 * Draws watermark overlays onto whatever GL target is currently bound: a live timestamp, an
 * optional patient-ID label and a logo, each as an alpha-blended textured quad. The constructor
 * reads the switches and the stored text from the app's SharedPreferences, then builds first-pass
 * quad geometry and the patient-ID and logo textures. onCreate compiles the shader program and
 * turns on blending, onChange sets the viewport and recomputes every quad from the aspect ratio,
 * and onDraw issues up to three four-vertex triangle-strip draws per frame. Calls are expected in
 * the order constructor, onCreate, onChange, then onDraw, because onDraw uses the program and
 * attribute locations from onCreate. The timestamp texture is rebuilt every frame and deleted
 * again through the loadBitmapTexture and clearTimeTextures pair, which share the timeTextures
 * array.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import io.qualetor.otgcamera.R;
import io.qualetor.otgcamera.utils.CommonUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import static android.opengl.GLES20.*;

public class YCameraFboRender {
    private static final String TAG = "YCameraFboRender";
    /**
     * Passes clip-space positions through unchanged and forwards each vertex's texture coordinate,
     * so where a quad appears depends only on the vertex buffers built on the CPU.
     */
    private static final String Vertex2DShaderSource = "" +
            "attribute vec4 vPosition;\n" +
            "attribute vec2 fPosition;\n" +
            "varying vec2 ft_Position;\n" +
            "void main() {\n" +
            "    gl_Position = vPosition;\n" +
            "    ft_Position = fPosition;\n" +
            "}\n";
    /**
     * Samples whichever 2D texture is bound at the interpolated coordinate. The three quads differ
     * only in the texture onDraw binds before each draw.
     */
    private static final String Fragment2DShaderSource = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 ft_Position;\n" +
            "uniform sampler2D vTexture;\n" +
            "void main(){\n" +
            "gl_FragColor = texture2D(vTexture, ft_Position);\n" +
            "}\n";

    int viewportWidth = 0;
    int viewportHeight = 0;
    private Context mContext;
    private int program;
    private int vboId;
    /**
     * Four clip-space corners in triangle-strip order: lower-left, lower-right, upper-left,
     * upper-right. The initial values are replaced by the constructor and again by onChange.
     */
    private final float vertexData[] = {     // 在 Android 将绘制的图形倒转了，相应的纹理会被倒转
            -1f, 0f,    // 顶点坐标V0
            0f, 0f,
            -1f, 1f,    // 顶点坐标V2
            0f, 1f };   // 顶点坐标V3

    private final float patientIdVertexData[] = {     // 在 Android 将绘制的图形倒转了，相应的纹理会被倒转
            -1f, 0f,    // 顶点坐标V0
            0f, 0f,
            -1f, 1f,    // 顶点坐标V2
            0f, 1f };   // 顶点坐标V3

    private float logoVertexData[] = {     // 在 Android 将绘制的图形倒转了，相应的纹理会被倒转
            -1f, 0f,    // 顶点坐标V0
            0f, 0f,
            -1f, 1f,    // 顶点坐标V2
            0f, 1f };   // 顶点坐标V3

    /**
     * Texture coordinates matched one-to-one with the vertex order above. v runs from 1 down to 0
     * as y rises, so the bitmap's top row lands on the quad's higher-y edge. All three quads share
     * this buffer.
     */
    private final float fragmentData[] = {
            0f, 1f,   // 片元坐标V0
            1f, 1f,   // 片元坐标V1
            0f, 0f,   // 片元坐标V2
            1f, 0f};  // 片元坐标V3

    private int vPosition;
    private int fPosition;

    private Bitmap bitmap;
    private int timeTextureId;
    private FloatBuffer vertexBuffer;
    private FloatBuffer patientIdBuffer;
    private final FloatBuffer fragmentBuffer;
    private int patientTextureId;
    private int[] timeTextures;

    // 截屏水印
    private Bitmap logoBitmap;
    private FloatBuffer logoVertexBuffer;
    private int logoTextureId;

    // 截屏时间戳水印格式化器
    static SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    private String usingFileName = "";
    private boolean presetFileNameSwitch = false; // 默认关闭
    private boolean timeStampSwitch = false; // 默认关闭
    private boolean addPatientIDSwitch = false; // 默认关闭


    private String usingPatientID = "";

    /**
     * The patient-ID and logo textures are created only here. onChange later rebuilds their
     * positions but keeps these texture ids.
     */
    public YCameraFboRender(Context context){
        mContext = context;
        // 获取 SharedPreferences
        SharedPreferences sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        presetFileNameSwitch = sharedPrefs.getBoolean("flutter.preset_file_name_switch", false);
        timeStampSwitch = sharedPrefs.getBoolean("flutter.time_tamp_switch", true);
        addPatientIDSwitch = sharedPrefs.getBoolean("flutter.add_patient_id_switch", false);
        usingFileName = sharedPrefs.getString("flutter.usering_file_name","");
        usingPatientID = sharedPrefs.getString("flutter.using_patient_id","");
        // An enabled switch with no stored ID is turned off. No patient-ID quad or texture is then
        // built, and onDraw skips that draw.
        if(addPatientIDSwitch && (usingPatientID == null || usingPatientID.isEmpty())){
            addPatientIDSwitch = false;
        }

        // 用样例时间文本测量尺寸
        bitmap = TextureUtils.createTextImage(
                "2023.09.13 18:22", // 内容
                12,     // Dp尺寸
                "#ffffff", // 字体颜色
                "#00000000", // 背景颜色
                0);
        // bitmap.getHeight() * 1.0f 乘个 1.0f 会让 int 转换为 float类型
        int screenWidth = CommonUtils.getScreenWidth(context);
        // The quad height in clip units here is the bitmap height squared over the screen width.
        // For example, a 20-pixel-tall bitmap on a 1080-pixel-wide screen gives 400/1080 ≈ 0.37.
        float scaleX = bitmap.getHeight() * 1.0f / screenWidth * bitmap.getHeight();
        // 从顶部开始的时候
        vertexData[0] = 0.9f - ((bitmap.getWidth() * 1.0f * scaleX) / bitmap.getHeight());
        vertexData[1] = -0.9f;
        vertexData[2] =  0.9f;
        vertexData[3] = -0.9f;
        vertexData[4] = vertexData[0];
        vertexData[5] = -0.9f + scaleX;
        vertexData[6] =  0.9f;
        vertexData[7] = vertexData[5];
        // A direct buffer in native order is needed because GLES reads client-side vertex arrays
        // from native memory. The position(0) that follows matters: put leaves the position at the
        // end, and the attribute pointer reads from the current position.
        vertexBuffer = ByteBuffer
                .allocateDirect(vertexData.length * 4)  // float是4个字节
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexData);
        vertexBuffer.position(0);


        if(addPatientIDSwitch){
            Bitmap patientIdTextBitmap = TextureUtils.createTextImage(
                    usingPatientID,
                    32,     // Dp尺寸
                    "#ffffff", // 字体颜色
                    "#00000000", // 背景颜色
                    0);
            // patientID 加在 时间戳的下面
            float patientIdScaleX = patientIdTextBitmap.getHeight() * 1.0f / screenWidth * patientIdTextBitmap.getHeight();
            // 从顶部开始的时候
            patientIdVertexData[0] = 0.9f - ((patientIdTextBitmap.getWidth() * 1.0f * patientIdScaleX) / patientIdTextBitmap.getHeight());
            // The patient-ID quad starts at the timestamp quad's top edge (-0.9 + scaleX) and
            // extends by its own height, so the two labels stack without overlapping.
            patientIdVertexData[1] = -0.9f + scaleX;    // 在时间戳的情况下要往下
            patientIdVertexData[2] = 0.9f;
            patientIdVertexData[3] = -0.9f + scaleX;    // 在时间戳的情况下要往下
            patientIdVertexData[4] = patientIdVertexData[0];
            patientIdVertexData[5] = -0.9f + scaleX + patientIdScaleX; // 同等比例的高度
            patientIdVertexData[6] =  0.9f;
            patientIdVertexData[7] = patientIdVertexData[5];    // 同 Y
            // 把句柄更新
            patientIdBuffer = ByteBuffer
                    .allocateDirect(patientIdVertexData.length * 4)  // float是4个字节
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(patientIdVertexData);
            patientIdBuffer.position(0);
            patientTextureId = TextureUtils.loadBitmapTexture(patientIdTextBitmap);
            // The bitmap is recycled only after it has been passed to
            // TextureUtils.loadBitmapTexture, and this class does not use it again.
            patientIdTextBitmap.recycle();
        }else{
            patientIdBuffer = null;
        }

        // 加载 logo
        logoBitmap = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.waterlogo, null)).getBitmap();
        float waterLogoScaleX = logoBitmap.getHeight() * 1.0f / screenWidth;
        float scaleLogoXMagic = 0.09f;
        float scaleLogoYMagic = 0.09f;

        float logoOffsetY = waterLogoScaleX * logoBitmap.getHeight() * scaleLogoYMagic;
        float logoOffsetX = waterLogoScaleX * logoBitmap.getWidth() * scaleLogoXMagic;

        // 固定在右侧
        logoVertexData[0] = 0.9f; // X
        logoVertexData[1] = 0.09f + logoOffsetY;

        logoVertexData[2] = 0.9f + logoOffsetX; // 右侧
        logoVertexData[3] = 0.9f + logoOffsetY;

        logoVertexData[4] = 0.9f; // X
        logoVertexData[5] = 0.9f + logoOffsetY;

        logoVertexData[6] = 0.9f + logoOffsetX;
        logoVertexData[7] = 0.9f;

        logoVertexBuffer = ByteBuffer
                .allocateDirect(logoVertexData.length * 4)  // float是4个字节
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(logoVertexData);
        logoVertexBuffer.position(0);
        logoTextureId = TextureUtils.loadBitmapTexture(logoBitmap);

        fragmentBuffer = ByteBuffer
                .allocateDirect(fragmentData.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(fragmentData);
        fragmentBuffer.position(0);
    }

    /**
     * Must run with a current GL context before the first onDraw. Source-alpha blending lets the
     * transparent background of the text bitmaps show the frame underneath, and it stays enabled
     * for every later draw on this context.
     */
    public void onCreate(){
        program = YShaderUtil.createProgram(Vertex2DShaderSource, Fragment2DShaderSource);
        vPosition = glGetAttribLocation(program, "vPosition");
        fPosition = glGetAttribLocation(program, "fPosition");
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Replaces all of the constructor's geometry for the new viewport. The text is re-measured at
     * 10 dp, and heights are multiplied by the aspect ratio so the labels are not stretched by a
     * wide viewport.
     */
    public void onChange(int x, int y, int width, int height){
        viewportWidth = width;
        viewportHeight = height;
        glViewport(x, y, width, height);

        // A ratio above 1 means landscape. Square or portrait viewports scale every size by 1.3.
        // For example, 1280×720 gives a ratio of about 1.78 and a factor of 1.0, while 720×720
        // gives a ratio of 1 and a factor of 1.3.
        float ratio = (float) width / height;
        float deltaScaleYTimeStampMagic;
        if(ratio > 1.0f){ // 宽屏
            deltaScaleYTimeStampMagic = 1.0f;
        }
        else{ // 方屏或竖屏
            deltaScaleYTimeStampMagic = 1.3f;
        }

        int textSizeDp = 10;
        // 用样例时间文本测量尺寸
        bitmap = TextureUtils.createTextImage(
                "2023.09.13 18:22", // 内容
                textSizeDp,     // Dp尺寸
                "#ffffff", // 字体颜色
                "#00000000", // 背景颜色
                0);
        int screenWidth = CommonUtils.getScreenWidth(mContext);
        float scaleX = bitmap.getHeight() * 1.0f / screenWidth * deltaScaleYTimeStampMagic;
        float verVertexDataY = scaleX * bitmap.getHeight() * ratio;  // 乘以屏幕比例
        // Width is scaled by scaleX and height by scaleX·ratio. For example, a 60×12 bitmap on a
        // 1080-wide screen in a 1280×720 viewport gives scaleX ≈ 0.0111, a left edge of 0.9 −
        // 0.667 ≈ 0.233 and a height of 0.0111·12·1.78 ≈ 0.237.
        vertexData[0] = 0.9f - scaleX * bitmap.getWidth(); // 从右侧开始的时候
        vertexData[1] = -0.9f;
        vertexData[2] =  0.9f;
        vertexData[3] = -0.9f;
        vertexData[4] = vertexData[0];
        vertexData[5] = -0.9f + verVertexDataY;
        vertexData[6] =  0.9f;
        vertexData[7] = vertexData[5];
        vertexBuffer = ByteBuffer
                .allocateDirect(vertexData.length * 4)  // float是4个字节
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertexData);
        vertexBuffer.position(0);

        if(addPatientIDSwitch){
            Bitmap patientIdTextBitmap = TextureUtils.createTextImage(
                    usingPatientID,
                    textSizeDp,     // Dp尺寸
                    "#ffffff", // 字体颜色
                    "#00000000", // 背景颜色
                    0);
            // patientID 加在 时间戳的下面
            float patientIdScaleX = patientIdTextBitmap.getHeight() * 1.0f / screenWidth * deltaScaleYTimeStampMagic;
            float patientIdverVertexDataY = patientIdScaleX * patientIdTextBitmap.getHeight() * ratio;
            patientIdVertexData[0] = 0.9f - patientIdScaleX * patientIdTextBitmap.getWidth(); // 从右侧开始的时候
            // The patient-ID quad begins at the timestamp quad's upper edge, -0.9 +
            // verVertexDataY, and adds its own ratio-scaled height, keeping the two stacked at any
            // aspect ratio.
            patientIdVertexData[1] = -0.9f + verVertexDataY;    // 在时间戳的情况下要往下, 时间戳在上
            patientIdVertexData[2] = 0.9f;
            patientIdVertexData[3] = -0.9f + verVertexDataY;
            patientIdVertexData[4] = patientIdVertexData[0]; // 从右侧开始的时候
            patientIdVertexData[5] = -0.9f + verVertexDataY + patientIdverVertexDataY; // 顶部, 时间戳在上, patientID 在下
            patientIdVertexData[6] =  0.9f;
            patientIdVertexData[7] = patientIdVertexData[5];    // 同 Y
            // 把句柄更新
            patientIdBuffer = ByteBuffer
                    .allocateDirect(patientIdVertexData.length * 4)  // float是4个字节
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                    .put(patientIdVertexData);
            patientIdBuffer.position(0);
        }
        else {
            // addPatientIDSwitch is not changed after the constructor, so this branch matches the
            // one taken there, and onDraw reads patientIdBuffer only when the switch is on.
            patientIdBuffer = null;
        }

        // 加载 logo
        logoBitmap = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.waterlogo, null)).getBitmap();
        // 获取 LOGO 比例
        float magicScaleSize = 0.09f;
        // Hand-tuned logo sizes for 640×480, 1280×720 and square viewports. Every other size keeps
        // 0.09.
        if(width == 640 && height == 480){
            magicScaleSize = 0.072f;
        }else if(width == 1280 && height == 720){
            magicScaleSize = 0.066f;
        }
        else if(width == height) {
            magicScaleSize = 0.068f;
        }

        float waterLogoScaleX = logoBitmap.getHeight() * 1.0f / screenWidth * deltaScaleYTimeStampMagic;
        // Height is scaled by the aspect ratio like the text quads. In 1280×720 the offset is
        // waterLogoScaleX · logoHeight · 0.066 · 1.78.
        float logoOffsetY = waterLogoScaleX * logoBitmap.getHeight() * magicScaleSize * ratio;
        float logoOffsetX = waterLogoScaleX * logoBitmap.getWidth() * magicScaleSize;

        Log.i(TAG,"Logo Width:" + logoBitmap.getWidth() + "Logo Height:" + logoBitmap.getHeight() + " scale:" + waterLogoScaleX + " Magic Scale:"+ deltaScaleYTimeStampMagic);
        // 固定在左侧
        logoVertexData[0] = -0.9f; // X
        // The logo now hangs down from y = 0.95 on the left side, from x = -0.9 rightward by
        // logoOffsetX. This replaces the constructor's right-side placement.
        logoVertexData[1] = 0.95f - logoOffsetY;    // Y

        logoVertexData[2] = -0.9f + logoOffsetX; // 左侧
        logoVertexData[3] = 0.95f - logoOffsetY;

        logoVertexData[4] = -0.9f; // X
        logoVertexData[5] = 0.95f;

        logoVertexData[6] = -0.9f + logoOffsetX;
        logoVertexData[7] = 0.95f;

        // 更新 Logo 坐标
        logoVertexBuffer = ByteBuffer
                .allocateDirect(logoVertexData.length * 4)  // float是4个字节
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(logoVertexData);
        logoVertexBuffer.position(0);
    }

    public void onDraw(){
        // The draws go timestamp, then patient ID, then logo. Later quads end up on top where they
        // overlap, and each one resets both attribute pointers because all three share the same
        // two attributes.
        glUseProgram(program); // 编辑OpenGL，准备加载数据

        // A new texture is uploaded, drawn and deleted on each frame, so the text always shows the
        // current minute. The text is black at 32 dp, unlike the white 10 dp sample measured in
        // onChange.
        if(timeStampSwitch){
            // 启用顶点数据
            glEnableVertexAttribArray(vPosition);
            // 为顶点属性赋值
            glVertexAttribPointer(vPosition, 2, GL_FLOAT,
                    false, 0, vertexBuffer);
            // 启用片段数据
            glEnableVertexAttribArray(fPosition);
            // 为片段属性赋值
            glVertexAttribPointer(fPosition, 2, GL_FLOAT,
                    false, 0, fragmentBuffer);
            // 获取系统当前时间
            Date timeText = new Date(System.currentTimeMillis());

            bitmap = TextureUtils.createTextImage(
                    formatter.format(timeText),
                    32,     // Dp尺寸
                    "#000000", // 字体颜色
                    "#00000000", // 背景颜色
                    0);
            // Uses the private loader below, not TextureUtils, so the id is also stored in
            // timeTextures for deletion after the draw.
            timeTextureId = loadBitmapTexture(bitmap);
            bitmap.recycle();
            // 将timeTextureId贴到glsl的片段中显示
            glBindTexture(GL_TEXTURE_2D, timeTextureId);
            // 通知opengl 开始绘画啦
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

            glBindTexture(GL_TEXTURE_2D, 0);   // 解绑时间戳贴图
            // Must follow the draw. The next loadBitmapTexture call overwrites timeTextures, so
            // without this delete each frame would leave a texture object behind.
            clearTimeTextures();  // 删除使用过的纹理句柄集合
        }

        // Uses the texture built in the constructor. onChange changes only this quad's position.
        if(addPatientIDSwitch){
            glEnableVertexAttribArray(vPosition);
            // 为顶点属性赋值
            glVertexAttribPointer(vPosition, 2, GL_FLOAT,
                    false, 0, patientIdBuffer);
            // 启用片段数据
            glEnableVertexAttribArray(fPosition);
            // 为片段属性赋值
            glVertexAttribPointer(fPosition, 2, GL_FLOAT,
                    false, 0, fragmentBuffer);
            // 将patientTextureId贴到glsl的片段中显示
            glBindTexture(GL_TEXTURE_2D, patientTextureId);
            // 通知opengl 开始绘画啦
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

            glBindTexture(GL_TEXTURE_2D, 0);   // 解绑patientID配置
        }

        // 启用顶点数据
        glEnableVertexAttribArray(vPosition);
        // 为顶点属性赋值
        glVertexAttribPointer(vPosition, 2, GL_FLOAT, true, 0, logoVertexBuffer);
        // 启用片段数据
        glEnableVertexAttribArray(fPosition);
        // 为片段属性赋值
        glVertexAttribPointer(fPosition, 2, GL_FLOAT, true, 0, fragmentBuffer);
        glBindTexture(GL_TEXTURE_2D, logoTextureId);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4); // OpenGL画图API
        glBindTexture(GL_TEXTURE_2D, 0);   // 解绑Logo贴图
    }

    // 加载Bitmap到纹理上 返回纹理Id
    private int loadBitmapTexture(Bitmap bitmap) {
        // Stores the new id in timeTextures so clearTimeTextures can delete it. The texture is
        // left bound to GL_TEXTURE_2D when this returns.
        timeTextures = new int[1];
        glGenTextures(1, timeTextures, 0); // 产生1个纹理
        glBindTexture(GL_TEXTURE_2D, timeTextures[0]);

        // Clamp-to-edge wrapping and a non-mipmap minification filter keep the texture complete in
        // GLES 2.0 even when the text bitmap's sides are not powers of two.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE); //设置宽高到边界
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR); //缩小使用邻近加权
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR); //放大使用邻近加权

        // The buffer is sized at four bytes per pixel to match the GL_RGBA / GL_UNSIGNED_BYTE
        // upload. copyPixelsToBuffer throws if the buffer is smaller than the bitmap's pixel data.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getWidth() * 4); // 每像素4字节
        bitmap.copyPixelsToBuffer(buffer); // 将位图的颜色值复制到缓冲区
        // flip sets the limit to the bytes written and the position to 0, so glTexImage2D reads
        // from the first pixel.
        buffer.flip(); // 翻转缓冲区以便读取
        // 将 Bitmap 像素上传到纹理
        glTexImage2D(GL_TEXTURE_2D, // 目标纹理类型
                0, // 纹理等级
                GL_RGBA, // 内部颜色格式
                bitmap.getWidth(), // 纹理宽度
                bitmap.getHeight(), // 纹理高度
                0, // 边框宽度（始终为 0）
                GL_RGBA, // 外部颜色格式
                GL_UNSIGNED_BYTE, // 数据类型
                buffer); // 缓冲区数据
        // Only resets position and limit. GL has already copied the pixels during glTexImage2D.
        buffer.clear();
        return timeTextures[0]; // 返回纹理句柄
    }

    private void clearTimeTextures(){
        // Deletes the single texture created by the latest loadBitmapTexture call and drops the
        // array, giving one delete for each per-frame upload.
        glDeleteTextures(1, timeTextures,0);
        timeTextures = null;
    }
}
