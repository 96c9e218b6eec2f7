package com.dranovio.attendee.ui.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured quad on the map: either an exhibitor logo whose texture is already on the GPU, or a
 * booth number that generateBitmap draws and uploads. Edges are given as left, bottom, right, top
 * in map coordinates, where "bottom" is the larger y (the upper edge on screen) as in the booth
 * RectF; the texture's top row is drawn along it.
 */
public class BoothNumberLabel {

    private static final int BITMAP_SIZE = 64;

    private final float left, bottom, right, top;
    private int textureId;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    /**
     * The sixth argument is null at every call site; a picture for the label is either already
     * uploaded (textureId) or made by generateBitmap.
     */
    public BoothNumberLabel(float left, float bottom, float right, float top, int textureId, Bitmap bitmap) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
        this.textureId = textureId;
    }

    /**
     * Lays the quad over the whole rectangle. Render draws nothing before this has run.
     */
    public void initBooth() {
        setQuad(left, bottom, right, top);
        float[] coordinates = {
                0f, 1f,
                1f, 1f,
                0f, 0f,
                1f, 0f
        };
        textureBuffer = toBuffer(coordinates);
    }

    /**
     * Draws the booth number (subtitle) into a new texture and moves the quad to the booth's upper
     * left corner, a square of half the booth's shorter side, or a third of it when the booth has a
     * logo or is a large (more than four corner) booth, leaving room for the logo.
     */
    public void generateBitmap(GL10 gl, boolean hasLogo, boolean largeBooth, String title, String subtitle) {
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(BITMAP_SIZE / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(subtitle, BITMAP_SIZE / 2, BITMAP_SIZE / 2 + BITMAP_SIZE / 8, paint);

        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        textureId = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();

        float side = Math.min(right - left, bottom - top) / (hasLogo || largeBooth ? 3f : 2f);
        setQuad(left, bottom, left + side, bottom - side);
    }

    public void Render(GL10 gl) {
        if (vertexBuffer == null || textureBuffer == null) {
            return;
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glFrontFace(GL10.GL_CW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    // Counter-clockwise strip from the lower edge (the smaller y) up to the upper edge.
    private void setQuad(float l, float upper, float r, float lower) {
        float[] vertices = {
                l, lower, 0f,
                r, lower, 0f,
                l, upper, 0f,
                r, upper, 0f
        };
        vertexBuffer = toBuffer(vertices);
    }

    static FloatBuffer toBuffer(float[] values) {
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(values.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuf.asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }
}
