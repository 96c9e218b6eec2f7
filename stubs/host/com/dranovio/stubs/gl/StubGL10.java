// Stand-in for the device's GPU (an OpenGL ES 1.0 GL10 from EGL), which the JVM host does not have.
// StubGL10.create() returns a GL10 that accepts every call and draws nothing; glGenTextures hands
// out increasing texture ids (from 1), and calls that return a value return 0 or null. It keeps
// the vertices of each glDrawArrays since the last glClear: what the frame shows. The host's GL
// thread stand-in (com.dranovio.stubs.host.GLThreadShadow) hands it, through the view's GLWrapper,
// to the app's renderer.
package com.dranovio.stubs.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class StubGL10 implements InvocationHandler {
	private int nextTextureId = 1;
	private FloatBuffer vertices;
	/** The vertices of each draw call since the last glClear. */
	public final List<float[]> frame = new ArrayList<float[]>();

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new StubGL10());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("glGenTextures")) {
			int n = (Integer) args[0];
			for (int i = 0; i < n; i++) {
				if (args[1] instanceof int[]) {
					((int[]) args[1])[(Integer) args[2] + i] = nextTextureId++;
				} else {
					IntBuffer ids = (IntBuffer) args[1];
					ids.put(ids.position() + i, nextTextureId++);
				}
			}
		} else if (name.equals("glClear")) {
			frame.clear();
		} else if (name.equals("glVertexPointer")) {
			vertices = (FloatBuffer) args[3];
		} else if (name.equals("glDrawArrays")) {
			float[] v = new float[vertices.limit()];
			vertices.get(0, v);
			frame.add(v);
		} else if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		} else if (name.equals("equals")) {
			return proxy == args[0];
		} else if (name.equals("toString")) {
			return "StubGL10";
		} else if (method.getReturnType() == int.class) {
			return 0;
		}
		return null;
	}
}
