/*
 * Shows decoded video by copying YUV420 planes from Session.ffmpeg into three direct buffers on a
 * worker thread, then uploading them as textures on the GL thread. The view renders only on
 * request, and run calls requestRender after each frame it receives. onSurfaceCreated builds the
 * shader program and looks up its handles. onDrawFrame either clears the screen while
 * waitingForFrame is set, or uploads the planes and draws. The worker and onDrawFrame share the
 * buffers and lock the renderer object around both the write and the upload. start, surfaceCreated
 * and surfaceDestroyed manage a single worker through renderThread and running, as the
 * hardware-accelerated view does.
 */
package app.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.engine.Session;
import app.render.yuv.YuvGlRenderer;
import app.render.yuv.YuvRenderer;
import device.protocol.model.DisplayInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import timber.log.Timber;

public class YuvSurfaceView extends GLSurfaceView implements Runnable, Renderer, GLSurfaceView.Renderer {
    public volatile Thread renderThread;
    public volatile boolean running;

    /**
     * Declared as a YuvRenderer, but every method here casts it to YuvGlRenderer to reach the
     * buffers, sizes and GL handles.
     */
    public YuvRenderer renderer;

    public YuvSurfaceView(Context context) {
        super(context);
        running = false;
        setEGLContextClientVersion(2);
        setRenderer(this);
        // With RENDERMODE_WHEN_DIRTY, onDrawFrame runs only after requestRender, so the worker
        // loop sets the frame rate.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        renderer = new YuvGlRenderer();
    }

    @Override
    public synchronized void stop() {
        if (renderThread != null) {
            renderThread.interrupt();
            renderThread = null;
            // Polls running up to 300 times at 100 ms intervals, about 30 seconds at most, then
            // returns whether or not the worker has left its loop.
            int wait = 300;
            while (running) {
                if (wait-- <= 0) {
                    break;
                }

                SystemClock.sleep(100);
            }
        }
    }

    @Override
    public void start() {
        stop();

        Timber.i("startRender");

        startRenderThread();
    }

    /**
     * Requires an active display in Session, since its width and height size the planes; each call
     * allocates fresh buffers in place of the previous ones.
     */
    public final void startRenderThread() {
        YuvGlRenderer yuv = (YuvGlRenderer) renderer;
        DisplayInfo display = Session.getActiveDisplay();
        yuv.height = display.height;
        yuv.width = display.width;
        // The luma plane holds one byte per pixel, for example 1920 by 1080 gives 2,073,600 bytes.
        // Each chroma plane is width/2 times height/2, or 960 by 540, which gives 518,400 bytes.
        // Odd sizes round down through integer division.
        yuv.yBuffer = ByteBuffer.allocateDirect(yuv.height * yuv.width).order(ByteOrder.nativeOrder());
        int halfHeight = yuv.height / 2;
        yuv.uBuffer = ByteBuffer.allocateDirect(yuv.width / 2 * halfHeight).order(ByteOrder.nativeOrder());
        halfHeight = yuv.height / 2;
        yuv.vBuffer = ByteBuffer.allocateDirect(yuv.width / 2 * halfHeight).order(ByteOrder.nativeOrder());
        // Clear the screen until the first frame arrives
        yuv.waitingForFrame = true;

        renderThread = new Thread(this, "YUV420 Render Thread");
        renderThread.start();
    }

    @Override
    public RenderType getRenderType() {
        return RenderType.GLES;
    }

    // Implementation of GLSurfaceView.Renderer - frame rendering
    @Override
    public void onDrawFrame(GL10 unused) {
        YuvGlRenderer yuv = (YuvGlRenderer) renderer;
        // Set by startRenderThread and cleared by run on the first frame, so no texture is
        // uploaded from buffers that are still empty.
        if (yuv.waitingForFrame) {
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            yuv.checkGlError("glClearColor");
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            yuv.checkGlError("glClear");
        } else {
            Session.logger.drawStarted();
            GLES20.glUseProgram(yuv.program);
            yuv.checkGlError("glUseProgram");
            // The planes are uploaded under the renderer's lock, so the worker cannot write the
            // next frame into them halfway through an upload.
            synchronized (yuv) {
                GLES20.glUniform1i(yuv.yTextureHandle, 0);
                yuv.checkGlError("glUniform1i(yTex)");
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                yuv.checkGlError("glActiveTexture(TEX0)");
                // Y goes to unit 0 at full size, while U and V go to units 1 and 2 at half width
                // and half height. Each size must match the buffer that startRenderThread
                // allocated for that plane.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, yuv.width, yuv.height, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yuv.yBuffer);
                yuv.checkGlError("glTexImage2D(yBuf)");
                GLES20.glUniform1i(yuv.uTextureHandle, 1);
                yuv.checkGlError("glUniform1i(uTex)");
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                yuv.checkGlError("glActiveTexture(TEX1)");
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, yuv.width / 2, yuv.height / 2, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yuv.uBuffer);
                yuv.checkGlError("glTexImage2D(uBuf)");
                GLES20.glUniform1i(yuv.vTextureHandle, 2);
                yuv.checkGlError("glUniform1i(vTex)");
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                yuv.checkGlError("glActiveTexture(TEX2)");
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, yuv.width / 2, yuv.height / 2, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yuv.vBuffer);
                yuv.checkGlError("glTexImage2D(vBuf)");
            }
            GLES20.glEnableVertexAttribArray(yuv.positionHandle);
            yuv.checkGlError("glEnableVertexAttribArray(APos)");
            // Strides are in bytes: three floats of 4 bytes give 12 for positions, and two floats
            // give 8 for texture coordinates.
            GLES20.glVertexAttribPointer(yuv.positionHandle, 3, GLES20.GL_FLOAT, false, 12, yuv.vertexBuffer);
            yuv.checkGlError("glVertexAttribPointer(APos)");
            GLES20.glEnableVertexAttribArray(yuv.texCoordHandle);
            yuv.checkGlError("glEnableVertexAttribArray(ACoord)");
            GLES20.glVertexAttribPointer(yuv.texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, yuv.texCoordBuffer);
            yuv.checkGlError("glVertexAttribPointer(ACoord)");
            // Draws the quad from the renderer's index list; the attribute arrays are then
            // disabled so they stay enabled only while this draw runs.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, yuv.indices.length, GLES20.GL_UNSIGNED_SHORT, yuv.indexBuffer);
            GLES20.glDisableVertexAttribArray(yuv.positionHandle);
            GLES20.glDisableVertexAttribArray(yuv.texCoordHandle);
            Session.logger.drawFinished();
        }
    }

    // Implementation of GLSurfaceView.Renderer - viewport update
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Maps GL output to the whole surface, so the frame is stretched to the view's size
        // whatever the display's aspect ratio.
        gl.glViewport(0, 0, width, height);
    }

    // Implementation of GLSurfaceView.Renderer - resource allocation
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        YuvGlRenderer yuv = (YuvGlRenderer) renderer;
        // Clears once when the context is created, so the surface shows black before the first
        // frame.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        yuv.checkGlError("glClearColor");
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        yuv.checkGlError("glClear");

        Timber.i("loadShader");
        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertexShader,
                "attribute vec4 a_position;\nattribute vec2 a_texCoord;\nvarying vec2 v_texCoord;\nvoid main()\n{\n    gl_Position = a_position;\n    v_texCoord = a_texCoord;\n}\n");
        GLES20.glCompileShader(vertexShader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, status, 0);
        int program;
        // On any compile, link or validation failure, program ends up as 0 and the error is
        // logged; the handle lookups below still run against that value.
        if (status[0] == 0) {
            Timber.e("Could not compile vertex shader: %s", GLES20.glGetShaderInfoLog(vertexShader));
            GLES20.glDeleteShader(vertexShader);
            program = 0;
        } else {
            int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
            // The fragment shader samples one channel from each plane at the same coordinate, so
            // the half-size chroma textures stretch over the full frame. It then scales and
            // offsets luma, centres U and V on zero, and mixes the three into RGB.
            GLES20.glShaderSource(fragmentShader,
                    "#ifdef GL_ES\n    precision highp float;\n#endif\nvarying vec2 v_texCoord;\nuniform sampler2D y_texture;\nuniform sampler2D u_texture;\nuniform sampler2D v_texture;\nvoid main()\n{\n    highp float y = texture2D(y_texture, v_texCoord).r;\n    highp float u = texture2D(u_texture, v_texCoord).r;\n    highp float v = texture2D(v_texture, v_texCoord).r;\n    y = 1.1643 * (y - 0.0625);\n    u = u - 0.5;\n    v = v - 0.5;\n    highp float r = y + 1.5958 * v;\n    highp float g = y - 0.39173 * u - 0.81290 * v;\n    highp float b = y + 2.017 * u;\n    gl_FragColor = vec4(r,g,b,1.0);\n}\n");
            GLES20.glCompileShader(fragmentShader);
            GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) {
                Timber.e("Could not compile fragment shader:%s", GLES20.glGetShaderInfoLog(fragmentShader));
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(fragmentShader);
                program = 0;
            } else {
                program = GLES20.glCreateProgram();
                GLES20.glAttachShader(program, vertexShader);
                GLES20.glAttachShader(program, fragmentShader);
                GLES20.glLinkProgram(program);
                // The shaders can be deleted once linked, because the program keeps what it needs;
                // on this path neither shader is used again.
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(fragmentShader);
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
                if (status[0] == 0) {
                    Timber.e("Could not link shader program: %s", GLES20.glGetProgramInfoLog(program));
                    program = 0;
                } else {
                    GLES20.glValidateProgram(program);
                    GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, status, 0);
                    if (status[0] != 0) {
                        Timber.i("Shader program is built OK");
                    } else {
                        Timber.e("Shader program validation error: %s", GLES20.glGetProgramInfoLog(program));
                        GLES20.glDeleteProgram(program);
                        program = 0;
                    }
                }
            }
        }
        yuv.program = program;
        // Rows are read with byte alignment, because a chroma row can be an odd length. A width of
        // 1002, for example, gives 501-byte rows, and the default alignment of 4 would misread
        // them.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        yuv.positionHandle = GLES20.glGetAttribLocation(yuv.program, "a_position");
        yuv.checkGlError("glGetAttribLocation(APos)");
        yuv.texCoordHandle = GLES20.glGetAttribLocation(yuv.program, "a_texCoord");
        yuv.checkGlError("glGetAttribLocation(ATex)");
        yuv.yTextureHandle = GLES20.glGetUniformLocation(yuv.program, "y_texture");
        yuv.checkGlError("glGetUniformLocation(Y)");
        yuv.uTextureHandle = GLES20.glGetUniformLocation(yuv.program, "u_texture");
        yuv.checkGlError("glGetUniformLocation(U)");
        yuv.vTextureHandle = GLES20.glGetUniformLocation(yuv.program, "v_texture");
        yuv.checkGlError("glGetUniformLocation(V)");

        // Assigns samplers to units 0, 1 and 2 and sets linear filtering with edge clamping on
        // each; onDrawFrame sets the same unit numbers before every upload.
        GLES20.glUniform1i(yuv.yTextureHandle, 0);
        yuv.checkGlError("glUniform1i(yTex)");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        yuv.checkGlError("glActiveTexture(TEX0)");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuv.yTextureHandle);
        yuv.checkGlError("glBindTexture(yTex)");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        yuv.checkGlError("glTexParameteri(MIN)=>yTex");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        yuv.checkGlError("glTexParameteri(MAG)=>yTex");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
        yuv.checkGlError("glTexParameterf(WRAP_S)=>yTex");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);
        yuv.checkGlError("glTexParameterf(WRAP_T)=>yTex");

        GLES20.glUniform1i(yuv.uTextureHandle, 1);
        yuv.checkGlError("glUniform1i(uTex)");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        yuv.checkGlError("glActiveTexture(TEX1)");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuv.uTextureHandle);
        yuv.checkGlError("glBindTexture(uTex)");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        yuv.checkGlError("glTexParameteri(MIN)=>uTex");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        yuv.checkGlError("glTexParameteri(MAG)=>uTex");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
        yuv.checkGlError("glTexParameterf(WRAP_S)=>uTex");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);
        yuv.checkGlError("glTexParameterf(WRAP_T)=>uTex");

        GLES20.glUniform1i(yuv.vTextureHandle, 2);
        yuv.checkGlError("glUniform1i(vTex)");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        yuv.checkGlError("glActiveTexture(TEX2)");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuv.vTextureHandle);
        yuv.checkGlError("glBindTexture(vTex)");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        yuv.checkGlError("glTexParameteri(MIN)=>vTex");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        yuv.checkGlError("glTexParameteri(MAG)=>vTex");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, (float) GLES20.GL_CLAMP_TO_EDGE);
        yuv.checkGlError("glTexParameterf(WRAP_S)=>vTex");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, (float) GLES20.GL_CLAMP_TO_EDGE);
        yuv.checkGlError("glTexParameterf(WRAP_T)=>vTex");
    }

    @Override
    public void run() {
        running = true;
        // Like the other view, the loop also ends once stop clears renderThread, even without the
        // interrupt.
        while (renderThread != null && !Thread.currentThread().isInterrupted()) {
            YuvGlRenderer yuv = (YuvGlRenderer) renderer;
            // Returns true only when a new frame was written into the three buffers. The write
            // holds the renderer's lock, as onDrawFrame's upload does.
            boolean isDrawn;
            synchronized (yuv) {
                isDrawn = Session.ffmpeg.getYUV420(yuv.yBuffer, yuv.uBuffer, yuv.vBuffer);
            }
            // Cleared only after a frame has filled the buffers, so onDrawFrame never leaves the
            // clear branch for empty planes.
            if (isDrawn && yuv.waitingForFrame) {
                yuv.waitingForFrame = false;
            }

            if (isDrawn) {
                Session.logger.frameReceived();

                // A received frame is handed to the GL thread at once with no sleep, so the loop
                // polls again straight away and frames can arrive as fast as the decoder delivers
                // them.
                requestRender();
            } else {
                Session.logger.frameMissed();

                // With no new frame, the loop backs off for 8 ms before polling again rather than
                // spinning.
                SystemClock.sleep(8);
            }
        }
        running = false;
    }

    @Override
    public void setVisible(int visibility) {
        setVisibility(visibility);
    }

    @Override
    public SurfaceView getView() {
        return this;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        Timber.i("surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        Timber.i("surfaceCreated");
        // Unlike the hardware-accelerated view, this starts the worker on every surface creation
        // when none is running, with no need for start to have been called first.
        if (renderThread == null) {
            startRenderThread();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The superclass is told first, which lets GLSurfaceView handle the destroyed surface, and
        // then the worker is stopped.
        super.surfaceDestroyed(holder);
        stop();
        Timber.i("surfaceDestroyed");
    }
}
