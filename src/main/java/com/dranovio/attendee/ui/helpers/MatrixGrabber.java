package com.dranovio.attendee.ui.helpers;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the current modelview and projection matrices from a MatrixTrackingGL. It leaves the GL in
 * projection mode.
 */
public class MatrixGrabber {

    public float[] mModelView = new float[16];
    public float[] mProjection = new float[16];

    public void getCurrentState(GL10 gl) {
        getMatrix(gl, GL10.GL_MODELVIEW, mModelView);
        getMatrix(gl, GL10.GL_PROJECTION, mProjection);
    }

    private void getMatrix(GL10 gl, int mode, float[] matrix) {
        MatrixTrackingGL trackingGL = (MatrixTrackingGL) gl;
        trackingGL.glMatrixMode(mode);
        trackingGL.getMatrix(matrix, 0);
    }
}
