package com.dranovio.attendee.ui.helpers;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Fills one booth's outline, as triangulated by its ExhibitData, in a flat colour. The colour is
 * given as red, green and blue from 0 to 255.
 */
public class BoothRectangle {

    private final BlockDataSource.ExhibitData data;
    private final float[] color;
    private FloatBuffer vertexBuffer;

    public BoothRectangle(BlockDataSource.ExhibitData data, float[] color) {
        this.data = data;
        this.color = color;
    }

    /**
     * Builds the vertex buffer; Render draws nothing before this has run.
     */
    public void initBooth() {
        vertexBuffer = BoothNumberLabel.toBuffer(data.getVerts() != null ? data.getVerts() : new float[0]);
    }

    public void Render(GL10 gl) {
        if (vertexBuffer == null || data.getVertexCount() == 0) {
            return;
        }
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glColor4f(color[0] / 255f, color[1] / 255f, color[2] / 255f, 1f);
        // Triangulate winds every triangle counter-clockwise; the renderer culls the front face.
        gl.glFrontFace(GL10.GL_CW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, data.getVertexCount());
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColor4f(1f, 1f, 1f, 1f);
    }
}
