/*
 * Renders a floor map of booths with OpenGL ES 1.x: a map image texture, booth rectangles,
 * exhibitor logo panels and per-booth text labels whose detail depends on the zoom. Booth data
 * comes from the BlockDataSource singleton, keyed by map name. onSurfaceCreated builds label
 * textures, booth rectangles and logo bitmap requests, and onSurfaceChanged records the view size.
 * onDrawFrame builds the logo panels once the requests complete, then draws everything and culls
 * labels against the frustum. The center and zoom fields are shared with callers that pan and
 * zoom, and the projection set at the end of one frame is the one in effect when the next frame
 * draws and culls.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dranovio.attendee.R;
import com.dranovio.attendee.models.Exhibitor;
import com.dranovio.attendee.models.ManagedObjectContext;
import com.dranovio.attendee.ui.helpers.BitmapRequestManager;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.ui.helpers.BoothNumberLabel;
import com.dranovio.attendee.ui.helpers.BoothRectangle;
import com.dranovio.attendee.ui.helpers.ImageTexture;
import com.dranovio.attendee.ui.helpers.MatrixGrabber;
import com.dranovio.attendee.ui.helpers.MatrixTrackingGL;
import com.dranovio.attendee.ui.helpers.TextLabel;
import com.dranovio.attendee.ui.helpers.TextureManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapsGLRenderer implements GLSurfaceView.Renderer {
    // Locations of map data.
    private ImageTexture mapTexture = new ImageTexture();
	/**
	 * Applied as a translation after the zoom scale, so it holds the negated map point to show in
	 * the middle. For example, a booth centered at (300, 500) gives a center of (-300, -500).
	 */
	private PointF center = new PointF(-500, -800);
	private float zoom = 1.5f;
    private ArrayList<BlockDataSource.ExhibitData> boothData  = null;
	/**
	 * setCenterX and setCenterY ignore any value whose point falls outside this rectangle, so the
	 * center stays in negative map space between (-1024, -2048) and (0, 0).
	 */
	private RectF outerBounds = new RectF(-1024, -2048, 0, 0);
    /**
     * These limits are applied only to the zoom computed by centerOnMultipleBooths; setZoom and
     * centerOnIndividualBooth do not clamp.
     */
    private float minZoom = 0.7f;
    private float maxZoom = 49.0f;
    /**
     * Packed ARGB color ints from resources, handed to the map texture; normalColor and
     * selectedColor hold their RGB channels.
     */
    private int boothColor = 0;
    private int selectedBoothColor = 0;
    // Drawing the map with models.
	public int viewWidth, viewHeight;
	/**
	 * Position passed to mapTexture.draw each frame.
	 */
	static final PointF origin = new PointF(0.0f, 0.0f);
    private MatrixGrabber matrixGrabber;
    /**
     * Replaced by the matrixGrabber arrays on every getModelProjectionMatrix call, not copied
     * into.
     */
    private float[] mModelview = new float[16];
    private float[] mProjection = new float[16];
	/**
	 * Channel values are 0 to 255 stored as floats, not 0 to 1. They are passed to each
	 * BoothRectangle.
	 */
	public float[] normalColor = new float[3];
    public float[] selectedColor = new float[3];
	/**
	 * logos is rebuilt by initiateBooths and boothRectangles by generateBooths; both are drawn in
	 * list order every frame.
	 */
	public ArrayList<BoothNumberLabel> logos = new ArrayList<BoothNumberLabel>();
    public ArrayList<BoothRectangle> boothRectangles = new ArrayList<BoothRectangle>();
    private Context context;
    private String mapName;
    private MapsRendererDelegate delegate = null;
    /**
     * Becomes true once logo textures are uploaded and panels built. While it is false,
     * onDrawFrame retries as soon as BitmapRequestManager reports completion, so setDrawn(false)
     * forces a rebuild.
     */
    private boolean drawn = false;
    /**
     * Filled by getModelProjectionMatrix each frame; the culling matrix is built from
     * matrixGrabber's arrays instead.
     */
    float[] modelMatrix = new float[16];
    float[] projectionMatrix = new float[16];
    int[] viewportMatrix = new int[16];
	/**
	 * Reads the booth list for the map and derives both color triples. Booth selections are not
	 * set here, only cleared.
	 */
	public MapsGLRenderer(Context con, String name) {
        context = con;
        mapName = name;
        matrixGrabber = new MatrixGrabber();
        boothColor = context.getResources().getColor(R.color.toolbarBackgroundColor);
        selectedBoothColor = context.getResources().getColor(R.color.boothSelectionColor);
        boothData = BlockDataSource.getInstance().getData().get(mapName);
        // The normal booth color is lightened threefold. For example, a channel of 64 becomes 192,
        // and 96 becomes 288, which is clamped to 255.
        int tempColor = lightenColor(boothColor, 3.0f);
        // Masks out one byte and shifts it down; alpha is dropped. For 0xFF336699 this gives 51,
        // 102 and 153.
        normalColor[0] = (0x00FF0000 & tempColor) >> 16;
        normalColor[1] = (0x0000FF00 & tempColor) >> 8;
        normalColor[2] = (0x000000FF & tempColor);
        selectedColor[0] = (0x00FF0000 & selectedBoothColor) >> 16;
        selectedColor[1] = (0x0000FF00 & selectedBoothColor) >> 8;
        selectedColor[2] = (0x000000FF & selectedBoothColor);

        // The ExhibitData objects come from a singleton, so selection flags from an earlier
        // renderer are cleared before this one selects anything.
        resetBooths();
	}

    /**
     * Same setup as the other constructor, then selects and centers on every booth whose org id
     * equals boothToCenterOn.
     */
    public MapsGLRenderer(Context con, String name, String boothToCenterOn) {
        context = con;
        mapName = name;
        matrixGrabber = new MatrixGrabber();
        boothColor = context.getResources().getColor(R.color.toolbarBackgroundColor);
        selectedBoothColor = context.getResources().getColor(R.color.boothSelectionColor);
        boothData = BlockDataSource.getInstance().getData().get(mapName);
        int tempColor = lightenColor(boothColor, 3.0f);
        normalColor[0] = (0x00FF0000 & tempColor) >> 16;
        normalColor[1] = (0x0000FF00 & tempColor) >> 8;
        normalColor[2] = (0x000000FF & tempColor);
        selectedColor[0] = (0x00FF0000 & selectedBoothColor) >> 16;
        selectedColor[1] = (0x0000FF00 & selectedBoothColor) >> 8;
        selectedColor[2] = (0x000000FF & selectedBoothColor);

        resetBooths();

        // One match uses the single-booth zoom. Zero or several matches go through
        // centerOnMultipleBooths, which leaves center and zoom unchanged for an empty list.
        ArrayList<BlockDataSource.ExhibitData> booths = new ArrayList<>();
        for (BlockDataSource.ExhibitData data : boothData) {
            if (data.getOrgId().equals(boothToCenterOn)) {
                booths.add(data);
            }
        }

        if (booths.size() == 1) {
            centerOnIndividualBooth(booths.get(0));
        } else {
            centerOnMultipleBooths(booths);
        }
    }

    public boolean isDrawn() {
        return drawn;
    }

    public void setDrawn(boolean drawn) {
        this.drawn = drawn;
    }

    public PointF getCenter() {
		return center;
	}

    /**
     * The new x is tested together with the current y. For example, 10 is rejected because the
     * right edge 0 is exclusive in RectF.contains.
     */
    public void setCenterX(float centerXValue) {
        if (outerBounds.contains(centerXValue, center.y)) {
            center.x = centerXValue;
        }
    }

    public void setCenterY(float centerYValue) {
        if (outerBounds.contains(center.x, centerYValue)) {
            center.y = centerYValue;
        }
    }

	public float getZoom() {
		return zoom;
	}

    /**
     * Stored unclamped; callers can use getMinZoom and getMaxZoom to bound it.
     */
    public void setZoom(float zoomValue) {
        zoom = zoomValue;
    }

    /**
     * finishedLoading is called from onSurfaceChanged, so it runs on the GL thread and again on
     * every surface size change.
     */
    public static interface MapsRendererDelegate {
        public void finishedLoading();
    }

    public void setMapsRendererDelegate(MapsRendererDelegate mapsDelegate) {
        delegate = mapsDelegate;
    }

    private void centerOnMultipleBooths(ArrayList<BlockDataSource.ExhibitData> booths)
    {
        // We only look at the bounding rectangles of each booth and their centers;
        // finer shape data isn't required for zooming in the screen effectively.
        ArrayList<Float> centerXs = new ArrayList<Float>();
        ArrayList<Float> centerYs = new ArrayList<Float>();

        if (booths != null && !booths.isEmpty()) {
            // Starts from a copy of the first rect so that union grows the copy rather than the
            // booth's own rect. Each booth is marked selected so generateBooths gives it the
            // selected color.
            RectF extent = new RectF(booths.get(0).getRect());
            for (BlockDataSource.ExhibitData booth : booths) {
                booth.setSelected(true);
                extent.union(booth.getRect());
                centerXs.add(booth.getRect().centerX());
                centerYs.add(booth.getRect().centerY());
            }
            float smallestX = Collections.min(centerXs);
            float largestX = Collections.max(centerXs);
            float smallestY = Collections.min(centerYs);
            float largestY = Collections.max(centerYs);


            // Negated midpoint of the booth centers. With center x values of 100 and 300: -100 +
            // (-300 - -100) / 2 = -200, which is minus the midpoint 200.
            center.x = -smallestX + (-largestX - -smallestX) / 2;
            center.y = -smallestY + (-largestY - -smallestY) / 2;
            // Zoom so the rectangles enclosing all booths fit the display, kept within minZoom and maxZoom.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Display pixels are divided by map units. For example, a 1080 by 1920 display with an
            // extent of 200 by 600 gives min(5.4, 3.2) = 3.2, which is inside the 0.7 to 49 range.
            zoom = Math.min(metrics.widthPixels / extent.width(), metrics.heightPixels / extent.height());
            zoom = Math.max(minZoom, Math.min(maxZoom, zoom));

            Log.i("AMRA13", "--smallestX,largestX: " + smallestX + "," + largestX);
            Log.i("AMRA13", "--largestX,largestY: " + smallestY + "," + largestY);
            Log.i("AMRA13", "--Multiple booths center:" + center.x + "," + center.y);
        }
    }

    /**
     * Marks the booth selected, centers on its rect center and picks zoom 8 when the width is
     * under 20 and 7 when it is over 20. A width of exactly 20 keeps the current zoom, and a null
     * booth changes nothing.
     */
    public void centerOnIndividualBooth(BlockDataSource.ExhibitData booth)
    {
        if (booth != null) {
            booth.setSelected(true);
            center.x = -booth.getRect().centerX();
            center.y = -booth.getRect().centerY();
            Log.i("AMRA13", "--Individual booths center:" + center.x + "," + center.y);
            Log.i("AMRA13", "--booth.getRect().width():" + booth.getRect().width());
            if (booth.getRect().width() < 20) {
                zoom = 8.0f;
            } else if (booth.getRect().width() > 20) {
                zoom = 7.0f;
            }
        }
    }

	/**
	 * Per-frame pass: first a one-time logo build, then the map, rectangles and logos, then
	 * visibility-tested labels. The projection for the next frame is set last.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
        // When the requested bitmaps are loaded, upload them to the GPU
        // and build the logo models that use the new texture IDs.
        if (BitmapRequestManager.isRequestedCompleted() && !drawn) {
            // Upload must come first because initiateBooths reads the texture ids that
            // TextureManager holds for each exhibitor.
            TextureManager.getInstance().uploadToGPU(context, gl);
            initiateBooths();
            drawn = true;
        }

        // Clear our scene.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Reset the view.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Pushes the scene 1000 units back, inside the -10000 to 50000 depth range of the
        // orthographic projection.
        gl.glTranslatef(0.0f, 0.0f, -1000.0f);

        gl.glColor4f(1, 1, 1, 1); // Reset color to white, full opacity

        // Front faces are culled while the map, booths and labels are drawn; culling is switched
        // off again after the label loop.
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_FRONT);
        mapTexture.draw(gl, origin);

        // draw each booth
        for (BoothRectangle rect : boothRectangles) {
            rect.Render(gl);
        }

        for (BoothNumberLabel rect : logos) {
            rect.Render(gl);
        }

        // The grabbed matrices include the projection set at the end of the previous frame, so
        // culling matches what was last shown.
        mvp = getModelProjectionMatrix(gl);

        for (BlockDataSource.ExhibitData exhibit: boothData) {
            // Rect bounds to check portion of data to render.
            RectF rect = exhibit.getRect();

            // Check if object is on screen.
            if (objectVisible(mvp, rect.centerX(), rect.centerY(), zoom, rect.width() / 2)) {
                gl.glColor4f(1, 1, 1, 1);

                TextLabel tex = exhibit.labelMap.get("medium");

                BoothNumberLabel boothNum = exhibit.boothnumber;

                // Label detail by zoom: above 6 the booth number and "high" are drawn, above 4
                // "medium", above 1 "low", and below 1 "none", which maps to null. Exactly 1.0
                // keeps "medium". For example, 6.0 gives medium and 4.0 gives low.
                if (zoom > 6.0f) {
                    boothNum.Render(gl);
                    tex = exhibit.labelMap.get("high");
                } else if (zoom > 4.0f) {
                    tex = exhibit.labelMap.get("medium");
                } else if (zoom > 1.0f) {
                    tex = exhibit.labelMap.get("low");
                } else if (zoom < 1.0f) {
                    tex = exhibit.labelMap.get("none");
                }

                // render each label as needed
                if (tex != null) {
                    tex.drawAtNaturalLocation(gl);
                }
            }
        }
        gl.glDisable(GL10.GL_CULL_FACE);


        // Set the view so our object is viewed top down.
        gl.glLoadIdentity();
        // Drawing is finished, so this projection (an ortho box centered on the origin, then
        // scale, then translate) only affects the next frame and the matrices grabbed then.
        gl.glMatrixMode(GL10.GL_PROJECTION);

        gl.glLoadIdentity();
        // Integer division: a width of 1081 gives a half-width of 540.
        gl.glOrthof(-viewWidth / 2, viewWidth / 2, -viewHeight / 2, viewHeight / 2, -10000f, 50000f);

        // Allow user to zoom/pan.
        gl.glScalef(zoom, zoom, zoom); // Zooms on 0,0.
        gl.glTranslatef(center.x, center.y, 0.0f); // Move to center of screen.
	}

    /**
     * Clears every booth's selected flag; a null booth list is skipped.
     */
    public void resetBooths() {
        if (boothData != null) {
            for (BlockDataSource.ExhibitData data : boothData) {
                data.setSelected(false);
            }
        }
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * Changes the clamp used by later centerOnMultipleBooths calls; the current zoom is not
     * re-clamped.
     */
    public void setMinZoom(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoom(float zoom) {
        maxZoom = zoom;
    }

    /**
     * Scratch buffer overwritten for each of the six frustum planes in objectVisible.
     */
    private volatile float[] plane = new float[4];

    /**
     * The cast requires gl to be a MatrixTrackingGL. The result is projection times modelview, so
     * it maps object space straight to clip space.
     */
    private float[] getModelProjectionMatrix(GL10 gl)
    {
        matrixGrabber.getCurrentState(gl);
        mModelview = matrixGrabber.mModelView;
        mProjection = matrixGrabber.mProjection;
        
		MatrixTrackingGL matrixGL = (MatrixTrackingGL) gl;
		matrixGL.glMatrixMode(GL10.GL_PROJECTION);
		matrixGL.getMatrix(projectionMatrix, 0);
		matrixGL.glMatrixMode(GL10.GL_MODELVIEW);
		matrixGL.getMatrix(modelMatrix, 0);
		gl.glGetIntegerv(javax.microedition.khronos.opengles.GL11.GL_VIEWPORT, viewportMatrix, 0);

        float[] modelViewProjectionMatrix = new float[16];
        Matrix.multiplyMM(modelViewProjectionMatrix, 0, mProjection, 0, mModelview, 0);

        return modelViewProjectionMatrix;
    }

    /**
     * Rebuilt each frame in onDrawFrame before the label loop reads it.
     */
    private float[] mvp;

	// Tests a bounding sphere against the six frustum planes extracted from the MVP matrix.
	private boolean objectVisible(float[] MVPMatrix, float xPos, float yPos, float zPos, float radius) {

		// Matrices are column-major, so indices 3, 7, 11 and 15 form the fourth row. Each plane is
		// that row plus or minus rows one, two or three, for left/right, top/bottom and near/far.
		int a = 0, b = 1, c = 2, d = 3;

		// left plane
		plane[a] = MVPMatrix[3] + MVPMatrix[0];
		plane[b] = MVPMatrix[7] + MVPMatrix[4];
		plane[c] = MVPMatrix[11] + MVPMatrix[8];
		plane[d] = MVPMatrix[15] + MVPMatrix[12];

		// Normalizing makes the plane equation a signed distance, so it can be compared with the
		// radius. A sphere is rejected only when it lies fully outside, at a distance of -radius
		// or less.
		float t = (float) Math.sqrt(plane[a] * plane[a] + plane[b] * plane[b] + plane[c] * plane[c]);
		plane[a] /= t;
		plane[b] /= t;
		plane[c] /= t;
		plane[d] /= t;

		if ((plane[a] * xPos + plane[b] * yPos + plane[c] * zPos + plane[d]) <= -radius) return false;

		// right plane
		plane[a] = MVPMatrix[3] - MVPMatrix[0];
		plane[b] = MVPMatrix[7] - MVPMatrix[4];
		plane[c] = MVPMatrix[11] - MVPMatrix[8];
		plane[d] = MVPMatrix[15] - MVPMatrix[12];

		t = (float) Math.sqrt(plane[a] * plane[a] + plane[b] * plane[b] + plane[c] * plane[c]);
		plane[a] /= t;
		plane[b] /= t;
		plane[c] /= t;
		plane[d] /= t;

		if ((plane[a] * xPos + plane[b] * yPos + plane[c] * zPos + plane[d]) <= -radius) return false;

		// top plane
		plane[a] = MVPMatrix[3] + MVPMatrix[1];
		plane[b] = MVPMatrix[7] + MVPMatrix[5];
		plane[c] = MVPMatrix[11] + MVPMatrix[9];
		plane[d] = MVPMatrix[15] + MVPMatrix[13];

		t = (float) Math.sqrt(plane[a] * plane[a] + plane[b] * plane[b] + plane[c] * plane[c]);
		plane[a] /= t;
		plane[b] /= t;
		plane[c] /= t;
		plane[d] /= t;

		if ((plane[a] * xPos + plane[b] * yPos + plane[c] * zPos + plane[d]) <= -radius) return false;

		// bottom plane
		plane[a] = MVPMatrix[3] - MVPMatrix[1];
		plane[b] = MVPMatrix[7] - MVPMatrix[5];
		plane[c] = MVPMatrix[11] - MVPMatrix[9];
		plane[d] = MVPMatrix[15] - MVPMatrix[13];

		t = (float) Math.sqrt(plane[a] * plane[a] + plane[b] * plane[b] + plane[c] * plane[c]);
		plane[a] /= t;
		plane[b] /= t;
		plane[c] /= t;
		plane[d] /= t;

		if ((plane[a] * xPos + plane[b] * yPos + plane[c] * zPos + plane[d]) <= -radius) return false;

		// near plane
		plane[a] = MVPMatrix[3] + MVPMatrix[2];
		plane[b] = MVPMatrix[7] + MVPMatrix[6];
		plane[c] = MVPMatrix[11] + MVPMatrix[10];
		plane[d] = MVPMatrix[15] + MVPMatrix[14];

		t = (float) Math.sqrt(plane[a] * plane[a] + plane[b] * plane[b] + plane[c] * plane[c]);
		plane[a] /= t;
		plane[b] /= t;
		plane[c] /= t;
		plane[d] /= t;

		if ((plane[a] * xPos + plane[b] * yPos + plane[c] * zPos + plane[d]) <= -radius) return false;

		// far plane
		plane[a] = MVPMatrix[3] - MVPMatrix[2];
		plane[b] = MVPMatrix[7] - MVPMatrix[6];
		plane[c] = MVPMatrix[11] - MVPMatrix[10];
		plane[d] = MVPMatrix[15] - MVPMatrix[14];

		t = (float) Math.sqrt(plane[a] * plane[a] + plane[b] * plane[b] + plane[c] * plane[c]);
		plane[a] /= t;
		plane[b] /= t;
		plane[c] /= t;
		plane[d] /= t;

		if ((plane[a] * xPos + plane[b] * yPos + plane[c] * zPos + plane[d]) <= -radius) return false;

		// Kept when no plane rejected it, including spheres that are only partly inside.
		return true;
	}

	/**
	 * Runs on the GL thread whenever a context is created, so every texture is built again here.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The map texture also receives the booth list and both colors.
        mapTexture.loadGLTexture(gl, context, mapName + ".jpg", boothData, boothColor, selectedBoothColor);

        for (BlockDataSource.ExhibitData data : boothData) {
            boolean hasLogo = false;
            boolean lbooth = false;

            Exhibitor cuExhibitor = ManagedObjectContext.getInstance().findExhibitorByUID(data.getOrgId());
            if (checkValidExhibitor(cuExhibitor)) {
                hasLogo = true;
            }
            // Booths with more than four corners set the lbooth flag passed to their labels and
            // booth number.
            if (data.getCorners().length > 4) {
                lbooth = true;
            }

            // Arguments are given as left, bottom, right, top of the booth rect.
            BoothNumberLabel boothNum = new BoothNumberLabel(data.getRect().left, data.getRect().bottom, data.getRect().right, data.getRect().top, 1, null);

            TextLabel high = new TextLabel(new String[]{data.getTitle()}, data.getRect(), hasLogo, lbooth);
            TextLabel medium = new TextLabel(new String[]{data.getTitle()}, data.getRect(), hasLogo, lbooth);
            TextLabel low = new TextLabel(new String[]{data.getSubtitle()}, data.getRect(), hasLogo, lbooth);

            data.labelMap.put("high", high);
            data.labelMap.put("medium", medium);
            data.labelMap.put("low", low);
            // Stored as null so the lowest zoom level draws no label.
            data.labelMap.put("none", null);
            data.boothnumber = boothNum;

            boothNum.initBooth();
            boothNum.generateBitmap(gl, hasLogo, lbooth, data.getTitle(), data.getSubtitle());

            high.loadGLTexture(gl);
            medium.loadGLTexture(gl);
            low.loadGLTexture(gl);
        }
        // Called after every label in the list has loaded its texture.
        TextLabel.cleanupBitmaps();


        // Enable textures for all drawing operations.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glShadeModel(GL10.GL_SMOOTH); 						// Enable smooth shading of color
        gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f); 				// background color
        gl.glClearDepthf(1.0f); 								// Depth buffer setup
        gl.glEnable(GL10.GL_DEPTH_TEST); 						// Enables depth testing
        gl.glDepthFunc(GL10.GL_LEQUAL); 						// The type of depth testing to do
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                GL10.GL_NICEST); 	// Really nice perspective calculations

        // Runs after the GL state setup and also starts the logo bitmap requests that onDrawFrame
        // waits for.
        generateBooths();

        if (boothRectangles.size() > 0) {
            for (BoothRectangle rect : boothRectangles) {
                rect.initBooth();
            }
        }

        // Panels left in logos from an earlier context are initialized again for this one.
        if (logos.size() > 0) {
            for (BoothNumberLabel rect : logos) {
                rect.initBooth();
            }
        }
    }

	/**
	 * Stores the size used by onDrawFrame's projection and by getViewRay. The projection set here
	 * is replaced at the end of the first frame.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        gl.glViewport(0, 0, width, height);

        // Reset to original state.
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glOrthof(0.0f, viewWidth, 0.0f, viewHeight, 1.0f, -1.0f); // this sets the correct aspect ratio for our view.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        if (delegate != null) {
            delegate.finishedLoading();
        }
    }

    /**
     * Rebuilds the logo panels from uploaded textures. It is called from onDrawFrame, so initBooth
     * runs on the GL thread.
     */
    private void initiateBooths() {
        logos.clear();
        for (BlockDataSource.ExhibitData data : boothData) {
            try {
                Exhibitor cuExhibitor = ManagedObjectContext.getInstance().findExhibitorByUID(data.getOrgId());
                if (checkValidExhibitor(cuExhibitor)) {
                    TextureManager.TextureHolder textureId = TextureManager.getInstance().getBoothTextureHolder().get(cuExhibitor.uid);
                    if (textureId != null) {
                        // The panel is the booth width less 0.5 and half the booth height.
                        float pannelWidth = data.getRect().width() - 0.5f;
                        float pannelHeight = data.getRect().height() / 2f;
                        // caluclate resolution aspect ratio
                        float imageWidth = textureId.getWidth();
                        float imageHeight = textureId.getHeight();
                        float pannelRatio = pannelWidth / pannelHeight;
                        float imageRatio = imageWidth / imageHeight;

                        float outputWidth;
                        float outputHeight;

                        /*
                        16:9 ==> 1.77
                        square ==> 1.0
                        00:8 ==> 0.56
                        */

                        boolean fallbackToFit = false; // by default, we fill, deform as needed. if you want to fit the original image inside the pannel (no deformation), set to true
                        // With fallbackToFit false, both unequal branches fit the logo inside the
                        // panel with its aspect ratio kept. For example, a 9.5 by 5 panel (ratio
                        // 1.9) and a 200 by 100 image (ratio 2.0) give 9.5 by 4.75.
                        if (pannelRatio > imageRatio) {
                            // if panel ratio is greater than image ratio, we can either expand the panel to fill, which deforms the image. effectively, we need to get as WIDE as the panel.
                            // or we can shrink to retain the image scaling... therefore, we use the height of the pannel to make image "fit"
                            if (fallbackToFit) {
                                outputWidth = pannelWidth;
                                outputHeight = pannelWidth * (imageHeight / imageWidth);
                            } else {
                                outputWidth = pannelHeight * (imageWidth / imageHeight);
                                outputHeight = pannelHeight;
                            }
                        } else if (pannelRatio < imageRatio) {
                            // if pannel ratio is less than image ratio, we can expand panel or use height.... otherwise.
                            if (fallbackToFit) {
                                outputWidth = pannelHeight * (imageWidth / imageHeight);
                                outputHeight = pannelHeight;
                            } else {
                                outputWidth = pannelWidth;
                                outputHeight = pannelWidth * (imageHeight / imageWidth);
                            }
                        } else {
                            // if they're equal, easy.
                            outputWidth = pannelWidth;
                            outputHeight = pannelHeight;
                        }

                        RectF boothRect = new RectF();
                        // Centered horizontally and inset 0.5 on each side. Vertically the panel
                        // spans centerY - h/4 to centerY + 3h/4; with h = 4.75 and centerY = 50
                        // that is 48.8125 to 53.5625.
                        boothRect.left = data.getRect().centerX() - outputWidth / 2;
                        boothRect.top = data.getRect().centerY() - outputHeight / 4;
                        logos.add(new BoothNumberLabel(boothRect.left + 0.5f, boothRect.top + outputHeight, boothRect.left + outputWidth - 0.5f, boothRect.top, textureId.textureId, null));
                    }
                }
            } catch (Exception e) {
                Log.e("MapsGLRenderer", "Exception at initiateBooths() : " + e.toString());
            }
        }

        if (logos.size() > 0) {
            for (BoothNumberLabel rect : logos) {
                rect.initBooth();
            }
        }
    }

    /**
     * Only exhibitors that pass this check get logo requests, texture slots and panels.
     */
    public boolean checkValidExhibitor(Exhibitor exhibitData) {
        return (exhibitData != null && !TextUtils.isEmpty(exhibitData.imageURL));
    }

	/**
	 * Converts a screen tap to map coordinates using the matrices from the last grab. Y is flipped
	 * because screen y grows downward; for example, a tap at y 100 on a 1920 view becomes 1820.
	 * The window depth used is the zoom value.
	 */
	public float[] getViewRay(float[] tap) {
        int[] intViewport = new int[4];
        intViewport[0] = 0;
        intViewport[1] = 0;
        intViewport[2] = viewWidth;
        intViewport[3] = viewHeight;

        float[] out = new float[4];
        GLU.gluUnProject(tap[0], (viewHeight - tap[1]), zoom, matrixGrabber.mModelView, 0, matrixGrabber.mProjection, 0, intViewport, 0, out, 0);

        // The homogeneous w is divided out only when nonzero; the returned w is 0.
        if (out[3] != 0) {
            out[0] = out[0] / out[3];
            out[1] = out[1] / out[3];
            out[2] = out[2] / out[3];
        }

        float[] fin = new float[4];
        fin[0] = out[0];
        fin[1] = out[1];
        fin[2] = out[2];
        fin[3] = 0.0f;

        return fin;
    }

    /**
     * Rebuilds the booth rectangles and starts a logo request for each valid exhibitor.
     */
    public void generateBooths() {
        boothRectangles.clear();
        // A new batch of logo requests: onDrawFrame waits for it to complete before uploading.
        BitmapRequestManager.setRequestedCompleted(false);
        for (BlockDataSource.ExhibitData data : boothData) {
            try {
                Exhibitor cuExhibitor = ManagedObjectContext.getInstance().findExhibitorByUID(data.getOrgId());
                if (checkValidExhibitor(cuExhibitor)) {

                    // The texture slot is set to null and the uid queued, so initiateBooths skips
                    // this exhibitor while its slot is still null.
                    BitmapRequestManager.getInstance().addBitmapRequest(cuExhibitor.uid, cuExhibitor.imageURL, false);
                    TextureManager.getInstance().getBoothTextureHolder().put(cuExhibitor.uid, null);
                    TextureManager.getInstance().addToQueue(cuExhibitor.uid);
                }
            } catch (Exception e) {
                Log.d("MapsGLRenderer", "Exception : " + e.toString());
            }

             if (data.getCorners().length > 4) {
                Log.d("DEVDEBUG1", "more 4 >>>>>"+data.getTitle());
             }

            float[] colors;
            // Booths selected by a centering constructor get the selected color, which is chosen
            // when the rectangle is built.
            if (data.isSelected()) {
                colors = selectedColor;
            } else {
                colors = normalColor;
            }

            boothRectangles.add(new BoothRectangle(data, colors));
        }
    }

    // Multiplies each color channel by the given factor, clamped to 255; alpha is kept.
    public static int lightenColor(int color, float multiplier){

        // Each product is capped at 255 and cut to int by the cast. For example, red 100 times 3
        // is 300, which becomes 255.
        float r = Color.red(color) * multiplier;  float nR = (r<255)? r:255;
        float g = Color.green(color) * multiplier;float nG = (g<255)? g:255;
        float b = Color.blue(color) * multiplier; float nB = (b<255)? b:255;
        int nA = Color.alpha(color);
        return Color.argb(nA, (int)nR, (int)nG, (int)nB);
    }

}
