// Host stand-in for the GL thread of android.opengl.GLSurfaceView, which the JVM host (Robolectric)
// lacks: no EGL surface and no thread that draws. A Robolectric shadow, registered for the whole
// host in src/test/resources/robolectric.properties (shadows=). Once the view has its renderer and
// a size from layout, it calls on the main looper, through the view's GLWrapper around the GPU
// stand-in StubGL10: onSurfaceCreated, onSurfaceChanged(width, height) and onDrawFrame. A
// requestRender() leads to the next frame, queueEvent runnables run before it, and in
// RENDERMODE_CONTINUOUSLY a frame follows every 16 ms of the host's clock. onPause drops the
// surface; onResume makes it again, as on a device.
package com.dranovio.stubs.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.dranovio.stubs.gl.StubGL10;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class GLThreadShadow extends ShadowGLSurfaceView {
	@RealObject
	private GLSurfaceView view;
	private final Handler glThread = new Handler(Looper.getMainLooper());
	private final Runnable frame = this::drawFrame;
	private GLSurfaceView.Renderer renderer;
	private GLSurfaceView.GLWrapper wrapper;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean paused;
	/** The GL of the surface (null while there is none), its GPU stand-in and its size. */
	private GL10 gl;
	private StubGL10 gpu;
	private int width, height;

	/** The GPU stand-in the current surface draws on, or null while there is no surface. */
	public StubGL10 gpu() {
		return gpu;
	}

	@Implementation
	protected void setGLWrapper(GLSurfaceView.GLWrapper glWrapper) {
		wrapper = glWrapper;
	}

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer r) {
		renderer = r;
		view.addOnLayoutChangeListener((v, l, t, r2, b, ol, ot, or2, ob) -> glThread.post(this::surface));
	}

	@Implementation
	protected void setRenderMode(int mode) {
		renderMode = mode;
	}

	@Implementation
	protected int getRenderMode() {
		return renderMode;
	}

	@Implementation
	protected void requestRender() {
		glThread.removeCallbacks(frame);
		glThread.post(frame);
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		glThread.post(r);
	}

	@Implementation
	protected void onPause() {
		paused = true;
		gl = null;
		gpu = null;
		glThread.removeCallbacks(frame);
	}

	@Implementation
	protected void onResume() {
		paused = false;
		glThread.post(this::surface);
	}

	/** Makes the surface when there is none, or tells the renderer its new size; then draws. */
	private void surface() {
		if (renderer == null || paused || !view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		if (gl == null) {
			GL10 stub = StubGL10.create();
			gpu = (StubGL10) Proxy.getInvocationHandler(stub);
			gl = wrapper == null ? stub : (GL10) wrapper.wrap(stub);
			renderer.onSurfaceCreated(gl, null);
		} else if (width == view.getWidth() && height == view.getHeight()) {
			return;
		}
		width = view.getWidth();
		height = view.getHeight();
		renderer.onSurfaceChanged(gl, width, height);
		drawFrame();
	}

	private void drawFrame() {
		glThread.removeCallbacks(frame);
		if (gl == null || !view.isAttachedToWindow()) {
			return;
		}
		renderer.onDrawFrame(gl);
		if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
			glThread.postDelayed(frame, 16);
		}
	}
}
