package com.dranovio.attendee;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * The camera preview of CaptureActivity's scan_exhibitor layout. CaptureActivity opens the camera
 * through start in onResume and releases it through stop in onPause; the preview runs while the
 * surface exists. Each preview frame is decoded as a QR code, and the first code found goes to
 * CaptureActivity.handleDecodeExternally; decoding then stops until the next start or
 * resumeDecoding.
 */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = CameraPreviewView.class.getSimpleName();

	private final QRCodeReader reader = new QRCodeReader();
	private CaptureActivity captureActivity;
	private Camera camera;
	private boolean hasSurface;
	private int previewWidth;
	private int previewHeight;

	public CameraPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	void start(CaptureActivity activity) {
		captureActivity = activity;
		camera = Camera.open();
		// Camera.open gives null on a device without a back-facing camera.
		if (camera == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	void stop() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Reads codes again after one that left the scanner open. */
	void resumeDecoding() {
		if (camera != null) {
			camera.setPreviewCallback(this);
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (IOException e) {
			Log.w(TAG, "Cannot show the camera preview", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * The frame is in the camera's default NV21 format, whose first previewWidth * previewHeight
	 * bytes are the luminance that ZXing reads.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No QR code in this frame; try the next one.
			return;
		} finally {
			reader.reset();
		}
		if (camera != null) {
			camera.setPreviewCallback(null);
		}
		captureActivity.handleDecodeExternally(result);
	}
}
