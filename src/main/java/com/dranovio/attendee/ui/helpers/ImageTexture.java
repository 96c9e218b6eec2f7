/*
 * Turns the floor-map picture into one OpenGL texture drawn as a single quad. loadGLTexture gets
 * the picture through mapBitmap, paints the booth outlines on that mutable bitmap, builds the quad
 * and texture-coordinate buffers, uploads the bitmap and recycles it. draw then binds the texture
 * and places the quad at an origin, and does nothing until loadGLTexture has run, since
 * vertexBuffer is null until then.
 */
package com.dranovio.attendee.ui.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.opengl.GLUtils;

import com.dranovio.attendee.webservices.MapsWebAction;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The floor-map picture as one textured quad, with each booth's border painted on it. One picture
 * pixel is one map unit; as BlockDataSource flips booth y against a map height of 1500, the
 * picture's top row lies at y 1500 above the point given to draw.
 */
public class ImageTexture {

    /**
     * Map y grows upward and canvas rows grow downward, so a booth corner at y is painted at row
     * MAP_HEIGHT minus y; for example y 1400 lands on row 100.
     */
    private static final float MAP_HEIGHT = 1500.0f;

    /**
     * Holds the texture name that glGenTextures fills in loadGLTexture and that draw binds.
     */
    private final int[] textures = new int[1];
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    /**
     * The picture is the one MapsWebAction downloaded for this map, else the asset fileName, else
     * a blank white sheet as wide as the booths reach. Borders are painted in boothColor, or
     * selectedColor for booths selected at this point.
     */
    public void loadGLTexture(GL10 gl, Context context, String fileName, ArrayList<BlockDataSource.ExhibitData> booths, int boothColor, int selectedColor) {
        Bitmap map = mapBitmap(context, fileName, booths);

        Canvas canvas = new Canvas(map);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        for (BlockDataSource.ExhibitData booth : booths) {
            PointF[] corners = booth.getLineCorners();
            // Booths with no outline corners are skipped; the others become closed paths with a
            // 3-pixel stroke.
            if (corners == null || corners.length == 0) {
                continue;
            }
            Path path = new Path();
            path.moveTo(corners[0].x, MAP_HEIGHT - corners[0].y);
            for (int i = 1; i < corners.length; i++) {
                path.lineTo(corners[i].x, MAP_HEIGHT - corners[i].y);
            }
            path.close();
            paint.setColor(booth.isSelected() ? selectedColor : boothColor);
            canvas.drawPath(path, paint);
        }

        float width = map.getWidth();
        float height = map.getHeight();
        // The quad takes the bitmap's own size with its top edge at y MAP_HEIGHT, so a picture
        // 2000 by 1200 covers x 0 to 2000 and y 300 to 1500; the texture coordinates give t 0, the
        // picture's top row, to the two upper vertices.
        float[] vertices = {
                0f, MAP_HEIGHT - height, 0f,
                width, MAP_HEIGHT - height, 0f,
                0f, MAP_HEIGHT, 0f,
                width, MAP_HEIGHT, 0f
        };
        vertexBuffer = BoothNumberLabel.toBuffer(vertices);
        textureBuffer = BoothNumberLabel.toBuffer(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});

        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Clamping stops linear filtering from blending edge pixels with the opposite side of the
        // picture.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, map, 0);
        // After texImage2D the pixels live in GL, and map is always a copy or a fresh sheet, so
        // recycling it leaves the cached download intact.
        map.recycle();
    }

    private static Bitmap mapBitmap(Context context, String fileName, ArrayList<BlockDataSource.ExhibitData> booths) {
        // Downloads are keyed by the file name with ".jpg" removed; copying gives the mutable
        // ARGB_8888 bitmap that Canvas needs.
        Bitmap downloaded = MapsWebAction.getMapsBitmaps().get(fileName.replace(".jpg", ""));
        if (downloaded != null) {
            return downloaded.copy(Bitmap.Config.ARGB_8888, true);
        }
        try {
            InputStream in = context.getAssets().open(fileName);
            Bitmap asset = BitmapFactory.decodeStream(in);
            in.close();
            if (asset != null) {
                return asset.copy(Bitmap.Config.ARGB_8888, true);
            }
        } catch (IOException e) {
            // No such asset: fall back to a blank sheet.
        }
        // Reached when there is no download and the asset is missing or does not decode. Width is
        // the largest booth right edge rounded up, at least 1: edges at 812.4 and 1190.2 give a
        // sheet 1191 wide and 1500 high.
        float width = 1f;
        for (BlockDataSource.ExhibitData booth : booths) {
            width = Math.max(width, booth.getRect().right);
        }
        Bitmap blank = Bitmap.createBitmap((int) Math.ceil(width), (int) MAP_HEIGHT, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        return blank;
    }

    public void draw(GL10 gl, PointF origin) {
        if (vertexBuffer == null) {
            return;
        }
        // Translating between push and pop moves only this quad and gives the caller its modelview
        // back afterwards.
        gl.glPushMatrix();
        gl.glTranslatef(origin.x, origin.y, 0f);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glFrontFace(GL10.GL_CW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glPopMatrix();
    }
}
