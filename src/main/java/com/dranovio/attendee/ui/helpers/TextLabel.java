/*
 * Builds a textured quad that shows one or more lines of black text inside a bounding rectangle.
 * The constructor splits each input string into display lines, measures the widest one, picks a
 * square power-of-two texture size and fills the vertex and texture-coordinate buffers.
 * loadGLTexture then renders the lines into a cached ALPHA_8 bitmap and uploads it; it must run
 * before draw, and again after the GL context is recreated, because it also sets maxHeight, which
 * draw uses for vertical centering. The paint and the size-keyed bitmap cache are static, so every
 * label shares them, and cleanupBitmaps recycles the whole cache.
 */
package com.dranovio.attendee.ui.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class TextLabel {

    private FloatBuffer vertexBuffer;
	private FloatBuffer coordiateBuffer;
	private static final Map<Integer, Bitmap> bitmapMap = new HashMap<Integer, Bitmap>();
	private static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	private boolean hasLogo = false;
	private boolean lbooth = false;
	
	static final PointF drawPoint = new PointF(0f,0f);

	private String[] originalLines = {""};
	private ArrayList<String> lines = new ArrayList<String>();
	
	public float scale = 1.0f; 
	
	public PointF drawLocation = new PointF(-1f,-1f);
	public RectF rect;

	private int[] textures = new int[1]; //Stores a handle to the texture
	private float maxHeight = 0;
	
	
	private int textureSize = 256;
	private float longestLineWidth = 0;
	private int availableLineHeight = 0;

	public TextLabel(String[] texts, RectF boundingRect, boolean havelogo, boolean largebooth) {
		
		originalLines = texts;
		hasLogo = havelogo;
		lbooth = largebooth;
		
		//Configure the paint used to render the text
		textPaint.setTextSize(16);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setARGB(0xFF, 0x00, 0x00, 0x00);


		// Sets the split budget that splitString spends, one per split; for example a rect 100
		// high gives 100/45 + 1 = 3. It is held per instance, so all input strings draw on the
		// same budget.
		availableLineHeight = (int)boundingRect.height()/45 + 1;
		for (int i = 0; i < originalLines.length; i++)
			lines.addAll(splitString(originalLines[i], (int) boundingRect.width() * 3, boundingRect.width()/boundingRect.height()));

		this.rect = boundingRect;

		Rect bounds = new Rect();
		for (String line: lines) {
			textPaint.getTextBounds(line, 0, line.length(), bounds);

			// Lines under 7 characters get 45 px of padding instead of 4, which widens both the
			// texture and the width that draw divides by when scaling.
			if(line.length() < 7)
			longestLineWidth = Math.max(longestLineWidth, bounds.width()+45);
			else
			longestLineWidth = Math.max(longestLineWidth, bounds.width()+4);
		}
		
		// Uses 22 px per line, the same row pitch as loadGLTexture; for example a widest line of
		// 150 and 3 lines (66) gives nextPOT(150) = 256.
		textureSize = nextPOT( Math.max((int)longestLineWidth, lines.size() * 22));

		float mWidth = textureSize;
		float mHeight = textureSize;
		
		float maxScaleWidth = 1.0f;
		float maxScaleHeight = 1.0f;
		
		float width = mWidth * maxScaleWidth;
		float height = mHeight * maxScaleHeight;
		
		// Four corners at z = 2, in the order bottom-left, bottom-right, top-left, top-right,
		// which GL_TRIANGLE_STRIP in draw turns into two triangles.
		float[] vertices = {       		
							drawPoint.x, 			drawPoint.y, 				2.0f,
							drawPoint.x + width	, 	drawPoint.y, 				2.0f,
							drawPoint.x, 			drawPoint.y + height, 		2.0f,
							drawPoint.x + width, 	drawPoint.y + height, 		2.0f
							};
		
		//Allocate space for the vertices, this should be done as little as possible to
		//conserve memory
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		
		//Set up texture coordinates
		//float is 4 bytes, therefore we multiply the number of
		//coordinates with 4.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8 * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		coordiateBuffer = byteBuffer.asFloatBuffer();
		// The v coordinates are flipped relative to the vertices, so bitmap row 0 maps to the quad
		// edge with the larger y. The buffer position is left at the end here; draw rewinds it
		// before use.
		float[] coordinates = {
									0.0f, 			maxScaleHeight,
									maxScaleWidth, 	maxScaleHeight,
									0.0f, 			0.0f,
									maxScaleWidth, 	0.0f
									};
		coordiateBuffer.put(coordinates);
	}


	/**
	 * Rounds up to a power of two by copying the highest set bit into every lower bit and adding
	 * one: 150 becomes 149, then 255, then 256, while an exact power such as 256 stays 256.
	 */
	private static int nextPOT(int val) {
		val--;
		val |= val >> 1;
		val |= val >> 2;
		val |= val >> 4;
		val |= val >> 8;
		val |= val >> 16;
		val++;
		return val;
	}
	
	
	/**
	 * One bitmap per size is shared by every label of that size, so its contents are only valid
	 * until the next label renders into it.
	 */
	private static Bitmap getBitmapForSize(Integer bitmapSize) {
		Bitmap bm = bitmapMap.get(bitmapSize);

		if(bitmapSize < 0)
			bitmapSize = 256;
		
		if (bm == null) {
			bm = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ALPHA_8);
			bitmapMap.put(bitmapSize, bm);
		}

		return bm;
	}

	public static void cleanupBitmaps() {
		for( Bitmap bmp: bitmapMap.values() ) {
			bmp.recycle();
		}
		bitmapMap.clear();
	}

	/**
	 * Splits a string at its middle word, ceil(n/2), so 5 words give 3 on top and 2 below. A half
	 * is split again only when it measures more than 70 px wider than maxWidth, which the
	 * constructor passes as three times the rect width.
	 */
	private ArrayList<String> splitString(String source, int maxWidth, float aspectratio) {
		ArrayList<String> result = new ArrayList<String>();

		textPaint.measureText(source);

		String[] splitWords = source.split(" ");
		int numOfWords = splitWords.length;
		
		// Only split texts of more than two words, while lines are still available
		if(!(numOfWords > 2) || availableLineHeight < 1 || hasLogo || lbooth || !(aspectratio <= 1.5f)){
			result.add(source);
		}
		else {
			int half = (int) (Math.ceil(numOfWords/2.0f));
			
			String[] firstHalfWords;
			String[] lastHalfWords;
			
			firstHalfWords = new String[half];
			lastHalfWords = new String[numOfWords-half];
			
			System.arraycopy(splitWords, 0, firstHalfWords, 0, firstHalfWords.length);
			System.arraycopy(splitWords, half, lastHalfWords, 0, lastHalfWords.length);

			String top = combine(firstHalfWords, " ");
			String bottom = combine(lastHalfWords, " ");
			
			
			if(textPaint.measureText(top) - maxWidth > 70  ) {
				ArrayList<String> ls = splitString(top, maxWidth, aspectratio);
				result.addAll(ls);
			}
			else
				result.add(top);
			
			if(textPaint.measureText(bottom) - maxWidth > 70)
			{
				ArrayList<String> lss = splitString(bottom, maxWidth, aspectratio);
				result.addAll(lss);
			}
			else
				result.add(bottom);

			// Decremented after both halves are handled, so recursive calls made for this split
			// still see the budget from before it.
			availableLineHeight--;
		} 

		return result;
	}
	
	/**
	 * Returns null for an empty array; splitString never passes one, because both halves are
	 * non-empty whenever there are more than two words.
	 */
	private String combine(String[] s, String glue)
	{
	   int k = s.length;
	   if ( k == 0 )
	   {
	      return null;
	   }
	   StringBuilder out = new StringBuilder();
	   out.append( s[0] );
	   for ( int x=1; x < k; ++x )
	   {
	      out.append(glue).append(s[x]);
	   }
	   return out.toString();
	}
	
	public void drawAtNaturalLocation(GL10 gl){
		drawAtNaturalLocation(gl,rect);
	}

	public void drawAtNaturalLocation(GL10 gl, RectF dRect){
		draw(gl,dRect);
	}
	
	/**
	 * On the first call, and while drawLocation still holds the -1,-1 sentinel, the label is
	 * placed at the rect's left edge and at 68% (with logo) or 40% of the rect height above its
	 * bottom.
	 */
	public void draw(GL10 gl, RectF dRect) {
		

		if(drawLocation.x == -1f && drawLocation.y == -1f) {
			drawLocation.x = dRect.left;
			if (hasLogo) 
			drawLocation.y = dRect.bottom - dRect.height()*0.68f;
			else
			drawLocation.y = dRect.bottom - dRect.height()*0.4f;
		}

		float mHeight = textureSize;

		// Fits the widest line to the rect width: a width of 200 with longestLineWidth 96 gives
		// 2.0. Any value other than 1 is kept for later calls.
		if( scale == 1 ) {
			scale = dRect.width() == 0 ? 1 :
			dRect.width() / (longestLineWidth + 4);
		}
		vertexBuffer.position(0);
		coordiateBuffer.position(0);
		gl.glPushMatrix();
		// Moves the quad down by its full scaled height and back up by half the scaled text block,
		// so the text rows, which start at the texture's top, are centred on drawLocation.y.
		gl.glTranslatef(drawLocation.x, drawLocation.y-(scale*mHeight)+((maxHeight*scale)/2), 0);
		gl.glScalef(scale, scale, 1);

		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		
		// Ignores the source colour and darkens the destination by the glyph alpha, so the ALPHA_8
		// texture prints as dark text over what is already drawn.
		gl.glBlendFunc(GL10.GL_ZERO,GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glFrontFace(GL10.GL_CW);
		 
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordiateBuffer);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		gl.glDisable(GL10.GL_BLEND);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		
		gl.glPopMatrix();
		
	}
	
	//This function loads the texture into our graphics engine, it needs to be
	//called when your GLSurfaceView has been created or recreated, for instance
	//if the context has been lost.
	public void loadGLTexture(GL10 gl) {
		
		 
		//Get a cached, mutable bitmap of the texture size
		Bitmap bitmap = getBitmapForSize(textureSize);
		// Clears text left in the shared bitmap by any other label of the same size.
		bitmap.eraseColor(0);

		
		//get a canvas to paint over the bitmap
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(0,0, 0, 0);
		
		//Draw the text
		Rect bounds = new Rect();


		for (int l = 0; l < lines.size(); l++) {

			String word = lines.get(l);
			textPaint.getTextBounds(word, 0, word.length(), bounds);

			float wordStartX = 0;
			// Centres each line within longestLineWidth; for example 154 and a 100-wide line give
			// 27, plus the 2 px margin, so x = 29. A line exactly as wide as longestLineWidth is
			// offset by half its own width instead.
			if((longestLineWidth - bounds.width()) == 0)
				wordStartX = ((bounds.width() / 2));
			else
				wordStartX = ((longestLineWidth - bounds.width()) / 2);
			if(!(wordStartX > 0))
				wordStartX = 0;

			wordStartX += 2;
			// Baseline of line l is (l+1)*22, so row 0 sits in the first 22 px band.
			float wordStartY = (l+1) * 22;

			canvas.drawText(word, wordStartX, wordStartY, textPaint);

		}
		// Sets the text block height that draw uses; until this runs, maxHeight is 0.
		maxHeight = lines.size() * 22;
		//Generate one texture pointer and bind it as the current
    	gl.glGenTextures(1, textures, 0);
    	gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
    	
    	//Create a linear filtered, repeating texture
    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
    	

			
    	//Use the Android GLUtils to specify a two-dimensional texture image from our bitmap
    	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap,0);




	}
	
	//This function will release the texture from memory, and should be called
	//each time your context loses its, OpenGLES focus.
	public void unloadTexture(GL10 gl) {
		//Its only necessary the delete the textures, 
		gl.glDeleteTextures(1, textures, 0);
	}
	
	/**
	 * Grows or shrinks the rect about its centre in place and returns that same object: width 100
	 * with scale 1.2 moves left by -10 and right by +10.
	 */
	private RectF scale(RectF rect, float scale) {
		float diffHorizontal = (rect.right - rect.left) * (scale - 1);
		float diffVertical = (rect.bottom - rect.top) * (scale - 1);
		
		rect.top -= diffVertical / 2;
		rect.bottom += diffVertical / 2;
		rect.left -= diffHorizontal / 2;
		rect.right += diffHorizontal / 2;
		
		return rect;
	}
}
