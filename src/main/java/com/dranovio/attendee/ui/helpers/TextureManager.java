/*
 * Keeps a singleton that turns queued image names into OpenGL textures and records each one's GL
 * name and size by key. Callers queue names with addToQueue, then on the GL thread call
 * uploadToGPU, which looks each name up in BitmapRequestManager's icon bitmaps, uploads those
 * already loaded, stores a TextureHolder under the name, frees the unused generated names and
 * clears the queue. generateBoothBackgrounds adds a tinted 256-pixel square under the key
 * "boothColor". texturePointer counts the uploads within one call and clearBuffer resets it to 0.
 */
package com.dranovio.attendee.ui.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager {

    public static Context context;
    public static TextureManager instance;


    public int texturePointer = 0;

    public ArrayList<String> queueImageStrings = new ArrayList<String>();
    public ArrayList<Bitmap> queueBitmaps = new ArrayList<Bitmap>();

    public HashMap<String,TextureHolder> boothTextureHolder = new HashMap<String,TextureHolder>();

    /**
     * Created on the first call; setInstance can replace the shared object.
     */
    public static TextureManager getInstance()
    {
        if(instance == null)
        {
            instance = new TextureManager();
        }
        return instance;
    }
    /**
     * Holds a GL texture name with the pixel size of the bitmap it came from. It is an inner
     * class, so each holder keeps a reference to its manager.
     */
    public class TextureHolder
    {
        public int textureId;
        public int width;
        public int height;

        public TextureHolder(int textureId, int width, int height) {
            this.textureId = textureId;
            this.width = width;
            this.height = height;
        }

        public int getTextureId() {
            return textureId;
        }

        public void setTextureId(int textureId) {
            this.textureId = textureId;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
    public void addToQueue(String imagesName)
    {
            this.queueImageStrings.add(imagesName);
    }

    public void clearBuffer()
    {
        this.texturePointer = 0;
        this.queueBitmaps.clear();
        this.queueImageStrings.clear();
    }

    /**
     * Fills the square with boothColor and then paints white at alpha 190 over it, giving roughly
     * 75% white and 25% booth colour per channel.
     */
    public void generateBoothBackgrounds(GL10 gl,int boothColor)
    {

        Bitmap tempboothBitmap = Bitmap.createBitmap(256,256,Bitmap.Config.ARGB_8888);
        tempboothBitmap.eraseColor(boothColor);
        Canvas cv = new Canvas(tempboothBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(190);
        cv.drawRect(0, 0, 256, 256, paint);

        //Generate a texture name and bind it
        int[] texturenames = new int[1];
        gl.glGenTextures(1,texturenames, 0);
        // Indexes a one-element array with texturePointer, so this only stays in range while
        // texturePointer is 0, which clearBuffer restores at the end of every upload.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texturenames[this.texturePointer]);
        Log.d("TEXTUREDEBUG", "boothColor is loaded to " +texturenames[this.texturePointer] );
        boothTextureHolder.put("boothColor", new TextureHolder(texturenames[this.texturePointer],tempboothBitmap.getWidth(),tempboothBitmap.getHeight()));

        //Setting texture filters
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        //Upload the bitmap to the bound texture
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tempboothBitmap,0);

        // texImage2D has already copied the pixels into the texture, so the bitmap is recycled
        // here.
        tempboothBitmap.recycle();
    }

    /**
     * Generates one name per queued image up front. texturePointer advances only on a successful
     * upload, so the used names stay packed at the front of the array.
     */
    public void uploadToGPU(Context context, GL10 gl)
    {

        int[] texturenames = new int[this.queueImageStrings.size()];
        gl.glGenTextures(this.queueImageStrings.size(),texturenames,0);


        for(String imageName:this.queueImageStrings)
        {

            Bitmap tempBitmap = (Bitmap) BitmapRequestManager.getIconBitmaps().get(imageName);

            if(tempBitmap!= null)
            {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texturenames[this.texturePointer]);

                Log.d("TEXTUREDEBUG", (imageName + "  is loaded to memory at " +texturenames[this.texturePointer]));
                boothTextureHolder.put(imageName, new TextureHolder(texturenames[this.texturePointer],tempBitmap.getWidth(),tempBitmap.getHeight()));
                //Setting Texturefilter

                gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);

                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tempBitmap,0);
                this.texturePointer++;

            }
            else
            {
                Log.d("TEXTUREDEBUG", "BITMAP NOT LOADED YET");
            }
        }
        // Names left over for images that were not uploaded are released here.
        if (this.texturePointer < texturenames.length) {
            // Deletes the trailing names that were not used: with 5 queued and 3 uploaded, it
            // deletes 2 starting at index 3.
            gl.glDeleteTextures(texturenames.length - this.texturePointer, texturenames, this.texturePointer);
        }
        // Drops the whole queue, including names whose bitmaps were not ready yet, so those names
        // have to be queued again for a later call.
        this.clearBuffer();
    }

    public int getTexturePointer() {
        return texturePointer;
    }

    public void setTexturePointer(int texturePointer) {
        this.texturePointer = texturePointer;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        TextureManager.context = context;
    }

    public static void setInstance(TextureManager instance) {
        TextureManager.instance = instance;
    }

    public ArrayList<String> getQueueImageStrings() {
        return queueImageStrings;
    }

    public void setQueueImageStrings(ArrayList<String> queueImageStrings) {
        this.queueImageStrings = queueImageStrings;
    }

    public void addToQueue(Bitmap bitmap)
    {
        this.queueBitmaps.add(bitmap);
    }

    public HashMap<String, TextureHolder> getBoothTextureHolder() {
        return boothTextureHolder;
    }

    public void setBoothTextureHolder(HashMap<String, TextureHolder> boothTextureHolder) {
        this.boothTextureHolder = boothTextureHolder;
    }
}
