/*
 * Draws a bitmap as a full-screen textured quad into an EGL surface with OpenGL ES 2.0. Subclasses
 * supply the texture count and target, the EGL config attributes and the shader sources, and
 * receive the chosen config in onConfigChosen, where setEglSurface can install the surface before
 * the context is made current. The constructor runs init, which sets up EGL, the program, the
 * vertex buffers, the textures and the attribute handles in that order. drawBitmap then uploads
 * into texture 0, draws and presents, and release tears down EGL and the Surface.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class EglRenderer {
    /**
     * The EGL handles start at the EGL "no" constants, and release compares against them to decide
     * whether there is anything to destroy.
     */
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Sized to getTextureCount() in init and filled by setupTextures; index 0 is always the
     * texture that gets drawn.
     */
    private int[] textures;

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private ShortBuffer indexBuffer;

    private int program;
    private int positionHandle;
    private int textureHandle;
    private int textureCoordHandle;
    private Surface surface;

    /**
     * Two triangles, (0,1,2) and (0,2,3), index the four quad vertices below and together cover
     * the whole quad.
     */
    private static final short drawOrder[] = {0, 1, 2, 0, 2, 3}; // order to draw vertices

    // full-screen quad, three coordinates per vertex
    private static final float[] vertexCoords = {
            -1.0f,  1.0f, 0.0f,   // top left
            -1.0f, -1.0f, 0.0f,   // bottom left
            1.0f, -1.0f, 0.0f,   // bottom right
            1.0f,  1.0f, 0.0f }; // top right

    // texture coordinates for each vertex
    private static final float textureCoords[] = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };

    /**
     * Compile status is never queried, so only a zero shader name throws; a shader that fails to
     * compile is noticed later, when the link fails.
     */
    private static int loadShader(int type, String shaderCode) {

        int shader = GLES20.glCreateShader(type);
        checkGlError("glCreateShader");

        GLES20.glShaderSource(shader, shaderCode);
        checkGlError("glShaderSource");

        GLES20.glCompileShader(shader);
        checkGlError("glCompileShader");

        if (shader == 0) {
            throw new RuntimeException("Unable to load shader");
        }

        return shader;
    }

    /**
     * This is a no-op unless debug logging is on, and then it reads and logs a single glGetError
     * value per call.
     */
    static void checkGlError(String op) {
        if (!DebugLog.isDebugEnabled()) {
            return;
        }
        int error;
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            DebugLog.warnFormat("%s: GLES20 error: 0x%x", op, error);
        }
    }

    /**
     * When first is false it binds textures[1], so that path needs getTextureCount() of at least
     * 2. The upload targets mip level 0 and leaves the texture bound.
     */
    void uploadBitmap(@NonNull Bitmap bitmap, boolean first) {
        GLES20.glBindTexture(getTextureTarget(), textures[first ? 0 : 1]);
        checkGlError("glBindTexture - frame");

        GLUtils.texImage2D(getTextureTarget(), 0, bitmap, 0);
        checkGlError("Draw bitmap - texImage2D");
    }

    void setEglSurface(EGLSurface eglSurface) {
        this.eglSurface = eglSurface;
    }

    static void checkEglError(String op) {
        if (!DebugLog.isDebugEnabled()) {
            return;
        }
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            DebugLog.warnFormat("%s: EGL error: 0x%x", op, error);
        }
    }

    /**
     * Always draws the six indices with texture 0 bound. Only when time is greater than -1 is the
     * frame stamped with a presentation time (EGLExt takes nanoseconds) and swapped, so at time -1
     * the draw is never shown. Returns false if the stamp or the swap fails.
     */
    private boolean swapFrame(long time) {
        boolean noError = true;
        GLES20.glBindTexture(getTextureTarget(), getTextures()[0]);
        checkGlError("glBindTexture - drawTexture");

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        checkGlError("glDrawElements");

        if (time > -1) {
            if (!EGLExt.eglPresentationTimeANDROID(
                    getEglDisplay(),
                    getEglSurface(),
                    time)) {
                DebugLog.debugFormat("Failed to set timestamp: %d", time);
                checkEglError("eglPresentationTimeANDROID");
                noError = false;
            }

            if (!EGL14.eglSwapBuffers(getEglDisplay(), getEglSurface())) {
                DebugLog.logLine("Failed to swap buffers");
                checkEglError("eglSwapBuffers");
                noError = false;
            }
        }


        // Unbinding after the draw means the next upload or draw starts with no texture bound.
        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
        return noError;
    }

    /**
     * Passing -1 and null means no matrix uniform is ever set on this path.
     */
    boolean drawBitmap(Bitmap bitmap, long time) {
        return drawBitmapWithMatrix(bitmap, time, -1, null);
    }

    /**
     * A null bitmap skips the upload, so whatever texture 0 already holds is drawn again.
     */
    private boolean drawBitmapWithMatrix(Bitmap bitmap, long time, int matrixLocation, float[] matrix) {
        GLES20.glUseProgram(getProgram());
        checkGlError("draw - glUseProgram");

        if (bitmap != null) {
            uploadBitmap(bitmap, true);
        }

        // Clear the color buffer.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        checkGlError("Draw bitmap - glClear");

        GLES20.glEnableVertexAttribArray(getPositionHandle());
        checkGlError("Draw bitmap - glEnableVertexAttribArray - positionHandle");

        // Each vertex takes 3 floats of 4 bytes, a 12-byte stride. The texture coordinates below
        // use stride 0, meaning tightly packed 2-float pairs.
        GLES20.glVertexAttribPointer(
                getPositionHandle(),
                3,
                GLES20.GL_FLOAT,
                false,
                3 * 4,
                getVertexBuffer());
        checkGlError("glVertexAttribPointer - positionHandle");

        GLES20.glEnableVertexAttribArray(getTextureCoordHandle());
        checkGlError("glEnableVertexAttribArray - textureCoordinateHandle");

        GLES20.glVertexAttribPointer(
                getTextureCoordHandle(),
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                getTextureBuffer()
        );
        checkGlError("glVertexAttribPointer - textureCoordinateHandle");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");

        // The sampler reads unit 0, selected just above, and swapFrame binds texture 0 onto that
        // unit before drawing.
        GLES20.glUniform1i(getTextureHandle(), 0);
        checkGlError("glUniform1i");

        // The matrix is uploaded only when both a real location and an array are given.
        if (matrixLocation != -1 && matrix != null) {
            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
            checkGlError("glUniformMatrix4fv - stMatrix");
        }

        // Draw the texture.

        boolean noError = swapFrame(time);

        // The attribute arrays are disabled again after every draw, so each call starts with them
        // in the same state.
        GLES20.glDisableVertexAttribArray(getPositionHandle());
        checkGlError("glDisableVertexAttribArray - positionHandle");

        GLES20.glDisableVertexAttribArray(getTextureCoordHandle());
        checkGlError("glDisableVertexAttribArray - textureCoordinateHandle");
        return noError;
    }

    /**
     * A null surface returns before init, leaving no EGL context, program or textures. Since init
     * calls abstract methods from this constructor, subclass overrides run before the subclass's
     * own field initializers.
     */
    EglRenderer(Surface surface) {
        if (surface == null) {
            return;
        }
        this.surface = surface;

        init();
    }

    private void setupTextures() {
        // With a count of 0 or less no texture names are generated.
        if (getTextureCount() < 1) {
            return;
        }
        GLES20.glGenTextures(getTextureCount(), getTextures(), 0);
        checkGlError("Setup textures - glGenTextures");

        for (int i = 0; i < getTextureCount(); i++) {
            // assign the texture id to the texture unit
            GLES20.glBindTexture(getTextureTarget(), getTextures()[i]);
            checkGlError("Setup textures - glBindTexture");

            // Minification uses nearest sampling and magnification uses linear. Both axes clamp to
            // the edge, so coordinates at 0 or 1 never wrap to the opposite side.
            GLES20.glTexParameteri(getTextureTarget(),
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_NEAREST);
            checkGlError("Setup textures - glTexParameterf - 1");

            GLES20.glTexParameteri(getTextureTarget(),
                    GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            checkGlError("Setup textures - glTexParameterf - 2");

            GLES20.glTexParameteri(getTextureTarget(),
                    GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 3");

            GLES20.glTexParameteri(getTextureTarget(),
                    GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);
            checkGlError("Setup textures - glTexParameterf - 4");
        }
        GLES20.glBindTexture(getTextureTarget(), 0);
        checkGlError("glBindTexture - reset");
    }

    abstract int getTextureCount();

    abstract int getTextureTarget();

    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    private int getPositionHandle() {
        return positionHandle;
    }

    private FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    private int getTextureCoordHandle() {
        return textureCoordHandle;
    }

    private FloatBuffer getTextureBuffer() {
        return textureBuffer;
    }

    private int getTextureHandle() {
        return textureHandle;
    }

    /**
     * The attribute and uniform names must match the shader sources; a name that isn't found
     * yields -1. A program of 0, which linkShaders leaves after a failed link, makes this throw.
     */
    void fetchHandles() {
        if (getProgram() == 0) {
            throw new IllegalStateException("Invalid program, can't get handles");
        }
        positionHandle = GLES20.glGetAttribLocation(getProgram(), "vPosition");
        checkGlError("Setup textures - glGetAttribLocation - positionHandle");

        textureHandle = GLES20.glGetUniformLocation(getProgram(), "uTexture");
        checkGlError("Setup textures - glGetAttribLocation - textureHandle");

        textureCoordHandle = GLES20.glGetAttribLocation(getProgram(), "aTexCoordinate");
        checkGlError("Setup textures - glGetAttribLocation - textureCoordinateHandle");
    }

    /**
     * The display is obtained and initialized, one config matching getConfigAttribs() is
     * requested, and an ES 2 context is created. onConfigChosen then runs before the surface check
     * and eglMakeCurrent, so any GL call after this needs that context current on the same thread.
     */
    private void initEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Pick a config matching the attributes of the concrete renderer.
        int[] attribList = getConfigAttribs();
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
                numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Configure context for OpenGL ES 2.0.
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // EGL_NO_CONTEXT as the share argument means this context shares no objects with any
        // other.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (eglContext == null) {
            throw new RuntimeException("null context");
        }

        onConfigChosen(configs[0]);

        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }

        // Connect context and surface to the display.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    abstract int[] getConfigAttribs();

    abstract void onConfigChosen(EGLConfig config);

    /**
     * GL reads client-side arrays from direct, native-order buffers: 4 bytes per float and 2 per
     * short, e.g. 12 vertex floats take 48 bytes. Each position is reset to 0 because put advances
     * it and GL reads from the current position.
     */
    private void setupBuffers() {
        ByteBuffer texturePointer;

        texturePointer = ByteBuffer.allocateDirect(textureCoords.length * 4);
        texturePointer.order(ByteOrder.nativeOrder());
        textureBuffer = texturePointer.asFloatBuffer();
        textureBuffer.put(textureCoords);
        ((Buffer) textureBuffer).position(0);

        ByteBuffer vertexPointer = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        vertexPointer.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexPointer.asFloatBuffer();
        vertexBuffer.put(vertexCoords);
        ((Buffer) vertexBuffer).position(0);

        ByteBuffer indexPointer = ByteBuffer.allocateDirect(drawOrder.length * 2);
        indexPointer.order(ByteOrder.nativeOrder());
        indexBuffer = indexPointer.asShortBuffer();
        indexBuffer.put(drawOrder);
        ((Buffer) indexBuffer).position(0);
    }

    /**
     * If the link fails the log is written in debug, the program is deleted and program becomes 0,
     * which later makes fetchHandles throw.
     */
    private void linkShaders() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShaderSource());
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderSource());
        GLES20.glAttachShader(getProgram(), vertexShader);
        checkGlError("Setup buffers - glAttachShader - vertexShader");

        GLES20.glAttachShader(getProgram(), fragmentShader);
        checkGlError("Setup buffers - glAttachShader - fragmentShader");

        GLES20.glLinkProgram(getProgram());
        checkGlError("Setup buffers - glLinkProgram");

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            DebugLog.debugFormat("Could not link program: \n%s", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    abstract String getVertexShaderSource();

    abstract String getFragmentShaderSource();

    int[] getTextures() {
        return textures;
    }

    int getProgram() {
        return program;
    }

    EGLSurface getEglSurface() {
        return eglSurface;
    }

    EGLDisplay getEglDisplay() {
        return eglDisplay;
    }

    /**
     * The textures array is sized before EGL setup, and glCreateProgram runs only after initEgl
     * has made the context current, because every GL call needs a current context.
     */
    void init() {
        textures = new int[getTextureCount()];
        initEgl();

        program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");

        setupBuffers();
        linkShaders();
        setupTextures();
        fetchHandles();
    }

    /**
     * Destroys the surface and context, releases the thread's EGL state and terminates the
     * display, but only if a display was obtained. The fields are then reset and the Surface
     * released.
     */
    void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }

        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        // A renderer built without a surface, or released before, has none to release.
        if (surface != null) {
            surface.release();
        }
        surface = null;
    }

    Surface getSurface() {
        return surface;
    }
}
