/*
 * Creates and immediately shows a styled alert dialog with the same parameters and steps as
 * AttendeeAlertDialog. The neutral, positive and negative buttons are each optional, keyed on a
 * non-zero resource id, and a custom view is also optional. The message comes from a resource id
 * or a plain string. Title, message, divider and button styling is applied after show().
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dranovio.attendee.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.internal.DialogTitle;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

public class AttendeeListAlertDialog {

    /**
     * Holds the dialog built in the constructor, already on screen when the caller can read it.
     */
    public final AlertDialog dialog;

    public AttendeeListAlertDialog(
		    final Context context, int iconResID, View addView,
		    int alertTitleResId, int alertMsgResId, String alertMsgStr,
		    int neutralBtnResId, int positiveBtnResId, int negativeBtnResId,
		    DialogInterface.OnClickListener positiveBtnClickListener,
		    DialogInterface.OnClickListener negativeBtnClickListener) {

	    AlertDialog.Builder builder = new AlertDialog.Builder(context);

	    // Neutral button
	    if (neutralBtnResId != 0) {
		    // No listener is passed for the neutral button.
		    builder.setNeutralButton(neutralBtnResId, null);
	    }

	    // Positive button
	    if (positiveBtnResId != 0) {
		    builder.setPositiveButton(positiveBtnResId, positiveBtnClickListener);
	    }

	    // Negative button
	    if (negativeBtnResId != 0) {
		    builder.setNegativeButton(negativeBtnResId, negativeBtnClickListener);
	    }

	    // Optional custom view
	    if (addView != null) {
		    builder.setView(addView);
	    }


	    dialog = builder.create();

	    if (iconResID != 0) {
		    dialog.setIcon(iconResID);
	    }

	    dialog.setTitle(alertTitleResId);

	    // alertMsgStr is ignored whenever alertMsgResId is non-zero.
	    dialog.setMessage(alertMsgResId != 0 ? context.getString(alertMsgResId) : alertMsgStr);

	    // The styling below looks up views in the shown dialog, so it has to stay after this call.
	    dialog.show();


	    DialogTitle titleTextView = (DialogTitle) dialog
			    .findViewById(R.id.alertTitle);

	    titleTextView
			    .setTextColor(context.getResources().getColor(R.color.toolbarBackgroundColor));
	    // Unit 2 means scale-independent pixels.
	    titleTextView.setTextSize(2, 18F);

	    TextView message = (TextView) dialog.findViewById(R.id.message);
	    message.setTextSize(2, 15F);

	    View titleDivider = dialog.findViewById(R.id.titleDivider);

	    titleDivider.setBackgroundColor(context.getResources()
			    .getColor(R.color.toolbarBackgroundColor));

	    // Each button lookup can return null when that button's id was 0, and styling is then
	    // skipped for it.
	    Button nBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
	    if (nBtn != null) {
		    nBtn.setBackgroundResource(R.drawable.actionbar_item_background);
	    }

	    Button pBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    if (pBtn != null) {
		    pBtn.setBackgroundResource(R.drawable.actionbar_item_background);
	    }

	    Button nBtn1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
	    if (nBtn1 != null) {
		    nBtn1.setBackgroundResource(R.drawable.actionbar_item_background);
	    }

    }

}
