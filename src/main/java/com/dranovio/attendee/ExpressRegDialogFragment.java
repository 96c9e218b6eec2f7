/*
 * Builds a dialog showing the signed-in attendee's authentication token both as a QR image and as
 * text under the message. onCreateDialog reads the token once, passes it to encode for the
 * picture, and appends it to the message.
 */
package com.dranovio.attendee;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;

/**
 * Shows the signed-in attendee's registration code (the badge number the app keeps as its token)
 * as a QR code to scan at the express registration desk.
 */
public class ExpressRegDialogFragment extends DialogFragment {

	/**
	 * Width and height in pixels of both the ZXing matrix and the bitmap; encode's loops depend on
	 * the two being equal.
	 */
	private static final int CODE_SIZE = 400;

	static ExpressRegDialogFragment newInstance() {
		return new ExpressRegDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String code = AttendeeApp.getAuthenticationToken();
		ImageView codeView = new ImageView(getActivity());
		codeView.setImageBitmap(encode(code));
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.express_reg_title)
				.setMessage(getString(R.string.express_reg_message) + "\n\n" + code)
				.setView(codeView)
				.setPositiveButton(R.string.close_button_text, null)
				.create();
	}

	private static Bitmap encode(String code) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, CODE_SIZE, CODE_SIZE);
			Bitmap bitmap = Bitmap.createBitmap(CODE_SIZE, CODE_SIZE, Bitmap.Config.RGB_565);
			for (int x = 0; x < CODE_SIZE; x++) {
				for (int y = 0; y < CODE_SIZE; y++) {
					// Each set module becomes a black pixel and every other pixel white, so 400 ×
					// 400 means 160,000 setPixel calls.
					bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			return bitmap;
		} catch (WriterException e) {
			// A null bitmap leaves the ImageView empty, but the dialog still shows the code as
			// text.
			return null;
		}
	}
}
