/*
 * Wraps a real GL10 so the current matrices can be read back. Each tracked matrix call first
 * applies the same change to a software copy and then forwards the call, while every other call is
 * only forwarded. There are three stacks, one per matrix mode, and each begins with a single
 * identity matrix; matrixMode decides which stack top() and the tracked calls use. MatrixGrabber
 * switches modes through glMatrixMode and then calls getMatrix. The copy matches GL only while
 * matrices change through the tracked calls, because glRotatef, glLoadMatrixf, glMultMatrixf,
 * glFrustumf and the fixed-point forms change GL alone.
 */
package com.dranovio.attendee.ui.helpers;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wraps the GL handed to the renderer and passes every call on to it, keeping its own copy of the
 * modelview, projection and texture matrix stacks so the current matrix can be read back with
 * getMatrix. Only the matrix calls the map makes are tracked: glMatrixMode, glLoadIdentity,
 * glOrthof, glScalef, glTranslatef, glPushMatrix and glPopMatrix.
 */
public class MatrixTrackingGL implements GL10 {

    /**
     * Every call ends here. The constructor casts the GL it gets, so anything that is not a GL10
     * fails there.
     */
    private final GL10 gl;
    /**
     * Starts as GL_MODELVIEW, GL's own starting mode; stack() sends any mode other than projection
     * and texture to the modelview stack.
     */
    private int matrixMode = GL10.GL_MODELVIEW;
    /**
     * In each stack the last element is the current matrix; glPopMatrix never removes the first
     * one, so no stack is ever empty.
     */
    private final ArrayList<float[]> modelView = newStack();
    private final ArrayList<float[]> projection = newStack();
    private final ArrayList<float[]> texture = newStack();

    public MatrixTrackingGL(GL gl) {
        this.gl = (GL10) gl;
    }

    private static ArrayList<float[]> newStack() {
        ArrayList<float[]> stack = new ArrayList<float[]>();
        // An identity bottom matches GL's initial matrices and gives top() an element from the
        // start.
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        stack.add(identity);
        return stack;
    }

    private ArrayList<float[]> stack() {
        if (matrixMode == GL10.GL_PROJECTION) {
            return projection;
        } else if (matrixMode == GL10.GL_TEXTURE) {
            return texture;
        }
        return modelView;
    }

    private float[] top() {
        ArrayList<float[]> stack = stack();
        // Returns the live array, not a copy: the tracked calls change it in place, while
        // getMatrix hands callers a copy.
        return stack.get(stack.size() - 1);
    }

    /**
     * Copies the top of the current mode's stack into m at offset.
     */
    public void getMatrix(float[] m, int offset) {
        // m needs 16 slots from offset; MatrixGrabber passes 16-element arrays at offset 0. Which
        // stack is read depends on the mode set last, so glMatrixMode must come first.
        System.arraycopy(top(), 0, m, offset, 16);
    }

    public void glMatrixMode(int mode) {
        matrixMode = mode;
        gl.glMatrixMode(mode);
    }

    public void glLoadIdentity() {
        // Only the top is reset: after glPushMatrix and then glLoadIdentity, the matrix saved
        // below is kept and comes back on glPopMatrix.
        Matrix.setIdentityM(top(), 0);
        gl.glLoadIdentity();
    }

    public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
        // Like GL, an empty box is refused and leaves the matrix as it was.
        if (left != right && bottom != top && zNear != zFar) {
            // orthoM builds the matrix that glOrthof describes, and it is multiplied on the right
            // as GL does. For example, left 0, right 2, bottom 0, top 2, near -1, far 1 on an
            // identity gives x and y scale 1 with translate -1, mapping 0..2 onto -1..1.
            float[] ortho = new float[16];
            Matrix.orthoM(ortho, 0, left, right, bottom, top, zNear, zFar);
            float[] current = top();
            // multiplyMM must not write into one of its own inputs, so the product goes to a
            // separate array and is copied back into the top.
            float[] result = new float[16];
            Matrix.multiplyMM(result, 0, current, 0, ortho, 0);
            System.arraycopy(result, 0, current, 0, 16);
        }
        // Forwarded even when the box is refused, so GL records its own invalid-value error for
        // it.
        gl.glOrthof(left, right, bottom, top, zNear, zFar);
    }

    public void glScalef(float x, float y, float z) {
        // scaleM and translateM also multiply on the right, in place, as GL does: translate (10,
        // 20) and then scale 2 maps the point (1, 1) to (12, 22).
        Matrix.scaleM(top(), 0, x, y, z);
        gl.glScalef(x, y, z);
    }

    public void glTranslatef(float x, float y, float z) {
        Matrix.translateM(top(), 0, x, y, z);
        gl.glTranslatef(x, y, z);
    }

    public void glPushMatrix() {
        // The clone keeps the saved matrix apart from the new top, so changes made after the push
        // are undone by the next pop; only the current mode's stack grows.
        stack().add(top().clone());
        gl.glPushMatrix();
    }

    public void glPopMatrix() {
        ArrayList<float[]> stack = stack();
        // The bottom entry is kept so top() stays valid. A pop on a one-entry stack leaves the
        // copy as it is and is still forwarded, and GL reports a stack underflow.
        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
        }
        gl.glPopMatrix();
    }

    // Every other call is passed on unchanged.
    public void glActiveTexture(int p0) { gl.glActiveTexture(p0); }
    /**
     * Alpha test, blend, texture binding and clear state have no matrix effect and need no
     * tracking.
     */
    public void glAlphaFunc(int p0, float p1) { gl.glAlphaFunc(p0, p1); }
    public void glAlphaFuncx(int p0, int p1) { gl.glAlphaFuncx(p0, p1); }
    public void glBindTexture(int p0, int p1) { gl.glBindTexture(p0, p1); }
    public void glBlendFunc(int p0, int p1) { gl.glBlendFunc(p0, p1); }
    public void glClear(int p0) { gl.glClear(p0); }
    public void glClearColor(float p0, float p1, float p2, float p3) { gl.glClearColor(p0, p1, p2, p3); }
    public void glClearColorx(int p0, int p1, int p2, int p3) { gl.glClearColorx(p0, p1, p2, p3); }
    public void glClearDepthf(float p0) { gl.glClearDepthf(p0); }
    public void glClearDepthx(int p0) { gl.glClearDepthx(p0); }
    public void glClearStencil(int p0) { gl.glClearStencil(p0); }
    public void glClientActiveTexture(int p0) { gl.glClientActiveTexture(p0); }
    /**
     * Colour and array pointers are GL state only and pass straight through.
     */
    public void glColor4f(float p0, float p1, float p2, float p3) { gl.glColor4f(p0, p1, p2, p3); }
    public void glColor4x(int p0, int p1, int p2, int p3) { gl.glColor4x(p0, p1, p2, p3); }
    public void glColorMask(boolean p0, boolean p1, boolean p2, boolean p3) { gl.glColorMask(p0, p1, p2, p3); }
    public void glColorPointer(int p0, int p1, int p2, Buffer p3) { gl.glColorPointer(p0, p1, p2, p3); }
    public void glCompressedTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, Buffer p7) { gl.glCompressedTexImage2D(p0, p1, p2, p3, p4, p5, p6, p7); }
    public void glCompressedTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) { gl.glCompressedTexSubImage2D(p0, p1, p2, p3, p4, p5, p6, p7, p8); }
    public void glCopyTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) { gl.glCopyTexImage2D(p0, p1, p2, p3, p4, p5, p6, p7); }
    public void glCopyTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) { gl.glCopyTexSubImage2D(p0, p1, p2, p3, p4, p5, p6, p7); }
    public void glCullFace(int p0) { gl.glCullFace(p0); }
    /**
     * Texture names are created and freed by GL alone; the wrapper keeps no record of them.
     */
    public void glDeleteTextures(int p0, int[] p1, int p2) { gl.glDeleteTextures(p0, p1, p2); }
    public void glDeleteTextures(int p0, IntBuffer p1) { gl.glDeleteTextures(p0, p1); }
    public void glDepthFunc(int p0) { gl.glDepthFunc(p0); }
    public void glDepthMask(boolean p0) { gl.glDepthMask(p0); }
    public void glDepthRangef(float p0, float p1) { gl.glDepthRangef(p0, p1); }
    public void glDepthRangex(int p0, int p1) { gl.glDepthRangex(p0, p1); }
    public void glDisable(int p0) { gl.glDisable(p0); }
    public void glDisableClientState(int p0) { gl.glDisableClientState(p0); }
    /**
     * Draws run with GL's own matrices; the copy that getMatrix reads describes them only when no
     * untracked matrix call has been made.
     */
    public void glDrawArrays(int p0, int p1, int p2) { gl.glDrawArrays(p0, p1, p2); }
    public void glDrawElements(int p0, int p1, int p2, Buffer p3) { gl.glDrawElements(p0, p1, p2, p3); }
    public void glEnable(int p0) { gl.glEnable(p0); }
    public void glEnableClientState(int p0) { gl.glEnableClientState(p0); }
    public void glFinish() { gl.glFinish(); }
    public void glFlush() { gl.glFlush(); }
    public void glFogf(int p0, float p1) { gl.glFogf(p0, p1); }
    public void glFogfv(int p0, float[] p1, int p2) { gl.glFogfv(p0, p1, p2); }
    public void glFogfv(int p0, FloatBuffer p1) { gl.glFogfv(p0, p1); }
    public void glFogx(int p0, int p1) { gl.glFogx(p0, p1); }
    public void glFogxv(int p0, int[] p1, int p2) { gl.glFogxv(p0, p1, p2); }
    public void glFogxv(int p0, IntBuffer p1) { gl.glFogxv(p0, p1); }
    public void glFrontFace(int p0) { gl.glFrontFace(p0); }
    /**
     * Frustum projections, in float or fixed point, reach GL but leave the tracked projection
     * unchanged.
     */
    public void glFrustumf(float p0, float p1, float p2, float p3, float p4, float p5) { gl.glFrustumf(p0, p1, p2, p3, p4, p5); }
    public void glFrustumx(int p0, int p1, int p2, int p3, int p4, int p5) { gl.glFrustumx(p0, p1, p2, p3, p4, p5); }
    public void glGenTextures(int p0, int[] p1, int p2) { gl.glGenTextures(p0, p1, p2); }
    public void glGenTextures(int p0, IntBuffer p1) { gl.glGenTextures(p0, p1); }
    /**
     * Queries return the wrapped GL's answers; none of them read the tracked copy.
     */
    public int glGetError() { return gl.glGetError(); }
    public void glGetIntegerv(int p0, int[] p1, int p2) { gl.glGetIntegerv(p0, p1, p2); }
    public void glGetIntegerv(int p0, IntBuffer p1) { gl.glGetIntegerv(p0, p1); }
    public String glGetString(int p0) { return gl.glGetString(p0); }
    public void glHint(int p0, int p1) { gl.glHint(p0, p1); }
    public void glLightModelf(int p0, float p1) { gl.glLightModelf(p0, p1); }
    public void glLightModelfv(int p0, float[] p1, int p2) { gl.glLightModelfv(p0, p1, p2); }
    public void glLightModelfv(int p0, FloatBuffer p1) { gl.glLightModelfv(p0, p1); }
    public void glLightModelx(int p0, int p1) { gl.glLightModelx(p0, p1); }
    public void glLightModelxv(int p0, int[] p1, int p2) { gl.glLightModelxv(p0, p1, p2); }
    public void glLightModelxv(int p0, IntBuffer p1) { gl.glLightModelxv(p0, p1); }
    public void glLightf(int p0, int p1, float p2) { gl.glLightf(p0, p1, p2); }
    public void glLightfv(int p0, int p1, float[] p2, int p3) { gl.glLightfv(p0, p1, p2, p3); }
    public void glLightfv(int p0, int p1, FloatBuffer p2) { gl.glLightfv(p0, p1, p2); }
    public void glLightx(int p0, int p1, int p2) { gl.glLightx(p0, p1, p2); }
    public void glLightxv(int p0, int p1, int[] p2, int p3) { gl.glLightxv(p0, p1, p2, p3); }
    public void glLightxv(int p0, int p1, IntBuffer p2) { gl.glLightxv(p0, p1, p2); }
    public void glLineWidth(float p0) { gl.glLineWidth(p0); }
    public void glLineWidthx(int p0) { gl.glLineWidthx(p0); }
    /**
     * Loading or multiplying a matrix directly changes GL's current matrix only. The tracked top
     * keeps its old value, so getMatrix no longer matches GL afterwards.
     */
    public void glLoadMatrixf(float[] p0, int p1) { gl.glLoadMatrixf(p0, p1); }
    public void glLoadMatrixf(FloatBuffer p0) { gl.glLoadMatrixf(p0); }
    public void glLoadMatrixx(int[] p0, int p1) { gl.glLoadMatrixx(p0, p1); }
    public void glLoadMatrixx(IntBuffer p0) { gl.glLoadMatrixx(p0); }
    public void glLogicOp(int p0) { gl.glLogicOp(p0); }
    public void glMaterialf(int p0, int p1, float p2) { gl.glMaterialf(p0, p1, p2); }
    public void glMaterialfv(int p0, int p1, float[] p2, int p3) { gl.glMaterialfv(p0, p1, p2, p3); }
    public void glMaterialfv(int p0, int p1, FloatBuffer p2) { gl.glMaterialfv(p0, p1, p2); }
    public void glMaterialx(int p0, int p1, int p2) { gl.glMaterialx(p0, p1, p2); }
    public void glMaterialxv(int p0, int p1, int[] p2, int p3) { gl.glMaterialxv(p0, p1, p2, p3); }
    public void glMaterialxv(int p0, int p1, IntBuffer p2) { gl.glMaterialxv(p0, p1, p2); }
    public void glMultMatrixf(float[] p0, int p1) { gl.glMultMatrixf(p0, p1); }
    public void glMultMatrixf(FloatBuffer p0) { gl.glMultMatrixf(p0); }
    public void glMultMatrixx(int[] p0, int p1) { gl.glMultMatrixx(p0, p1); }
    public void glMultMatrixx(IntBuffer p0) { gl.glMultMatrixx(p0); }
    public void glMultiTexCoord4f(int p0, float p1, float p2, float p3, float p4) { gl.glMultiTexCoord4f(p0, p1, p2, p3, p4); }
    public void glMultiTexCoord4x(int p0, int p1, int p2, int p3, int p4) { gl.glMultiTexCoord4x(p0, p1, p2, p3, p4); }
    public void glNormal3f(float p0, float p1, float p2) { gl.glNormal3f(p0, p1, p2); }
    public void glNormal3x(int p0, int p1, int p2) { gl.glNormal3x(p0, p1, p2); }
    public void glNormalPointer(int p0, int p1, Buffer p2) { gl.glNormalPointer(p0, p1, p2); }
    /**
     * Fixed-point orthographic boxes are forwarded without reaching the tracked stacks.
     */
    public void glOrthox(int p0, int p1, int p2, int p3, int p4, int p5) { gl.glOrthox(p0, p1, p2, p3, p4, p5); }
    public void glPixelStorei(int p0, int p1) { gl.glPixelStorei(p0, p1); }
    public void glPointSize(float p0) { gl.glPointSize(p0); }
    public void glPointSizex(int p0) { gl.glPointSizex(p0); }
    public void glPolygonOffset(float p0, float p1) { gl.glPolygonOffset(p0, p1); }
    public void glPolygonOffsetx(int p0, int p1) { gl.glPolygonOffsetx(p0, p1); }
    public void glReadPixels(int p0, int p1, int p2, int p3, int p4, int p5, Buffer p6) { gl.glReadPixels(p0, p1, p2, p3, p4, p5, p6); }
    /**
     * Rotations are untracked too, so after glRotatef getMatrix returns the matrix without the
     * rotation.
     */
    public void glRotatef(float p0, float p1, float p2, float p3) { gl.glRotatef(p0, p1, p2, p3); }
    public void glRotatex(int p0, int p1, int p2, int p3) { gl.glRotatex(p0, p1, p2, p3); }
    public void glSampleCoverage(float p0, boolean p1) { gl.glSampleCoverage(p0, p1); }
    public void glSampleCoveragex(int p0, boolean p1) { gl.glSampleCoveragex(p0, p1); }
    /**
     * Fixed-point scaling bypasses the copy, unlike glScalef above.
     */
    public void glScalex(int p0, int p1, int p2) { gl.glScalex(p0, p1, p2); }
    /**
     * The scissor box is in window pixels and has no part in the matrix copy.
     */
    public void glScissor(int p0, int p1, int p2, int p3) { gl.glScissor(p0, p1, p2, p3); }
    public void glShadeModel(int p0) { gl.glShadeModel(p0); }
    public void glStencilFunc(int p0, int p1, int p2) { gl.glStencilFunc(p0, p1, p2); }
    public void glStencilMask(int p0) { gl.glStencilMask(p0); }
    public void glStencilOp(int p0, int p1, int p2) { gl.glStencilOp(p0, p1, p2); }
    public void glTexCoordPointer(int p0, int p1, int p2, Buffer p3) { gl.glTexCoordPointer(p0, p1, p2, p3); }
    public void glTexEnvf(int p0, int p1, float p2) { gl.glTexEnvf(p0, p1, p2); }
    public void glTexEnvfv(int p0, int p1, float[] p2, int p3) { gl.glTexEnvfv(p0, p1, p2, p3); }
    public void glTexEnvfv(int p0, int p1, FloatBuffer p2) { gl.glTexEnvfv(p0, p1, p2); }
    public void glTexEnvx(int p0, int p1, int p2) { gl.glTexEnvx(p0, p1, p2); }
    public void glTexEnvxv(int p0, int p1, int[] p2, int p3) { gl.glTexEnvxv(p0, p1, p2, p3); }
    public void glTexEnvxv(int p0, int p1, IntBuffer p2) { gl.glTexEnvxv(p0, p1, p2); }
    public void glTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) { gl.glTexImage2D(p0, p1, p2, p3, p4, p5, p6, p7, p8); }
    public void glTexParameterf(int p0, int p1, float p2) { gl.glTexParameterf(p0, p1, p2); }
    public void glTexParameterx(int p0, int p1, int p2) { gl.glTexParameterx(p0, p1, p2); }
    public void glTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) { gl.glTexSubImage2D(p0, p1, p2, p3, p4, p5, p6, p7, p8); }
    /**
     * Fixed-point translation bypasses the copy, unlike glTranslatef above.
     */
    public void glTranslatex(int p0, int p1, int p2) { gl.glTranslatex(p0, p1, p2); }
    public void glVertexPointer(int p0, int p1, int p2, Buffer p3) { gl.glVertexPointer(p0, p1, p2, p3); }
    /**
     * The viewport belongs to no matrix stack, so getMatrix never reflects it; the call is only
     * forwarded.
     */
    public void glViewport(int p0, int p1, int p2, int p3) { gl.glViewport(p0, p1, p2, p3); }
}
