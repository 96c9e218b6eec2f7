/*
 * Builds, shows and styles an alert dialog in one constructor call. Each button is added only when
 * its string resource id is non-zero, and the optional custom view is attached. Once the dialog is
 * showing, the title, message, title divider and whichever buttons exist are restyled with app
 * colours and sizes. The created dialog is exposed through the public field so callers can dismiss
 * or query it.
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

public class AttendeeAlertDialog {

    /**
     * Already showing by the time the constructor returns.
     */
    public final AlertDialog dialog;

    public AttendeeAlertDialog(
            final Context context, int iconResID, View addView,
            int alertTitleResId, int alertMsgResId, String alertMsgStr,
            int neutralBtnResId, int positiveBtnResId, int negativeBtnResId,
            DialogInterface.OnClickListener positiveBtnClickListener,
            DialogInterface.OnClickListener negativeBtnClickListener) {       

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Neutral button
        if (neutralBtnResId != 0) {
            // The neutral button gets no click listener of its own.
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

        // A non-zero message resource id takes precedence; alertMsgStr is used only when the id is
        // 0.
        dialog.setMessage(alertMsgResId != 0 ? context.getString(alertMsgResId) : alertMsgStr);

        // Must come before the lookups below, which find the title, message and divider inside the
        // shown dialog's layout.
        dialog.show();

        // customise title color

        DialogTitle titleTextView = (DialogTitle) dialog
                .findViewById(R.id.alertTitle);

        titleTextView
                .setTextColor(context.getResources().getColor(R.color.toolbarBackgroundColor));
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size follows the user's font scale.
        titleTextView.setTextSize(2, 18F);

        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setTextSize(2, 15F);

        View titleDivider = dialog.findViewById(R.id.titleDivider);

        titleDivider.setBackgroundColor(context.getResources()
                .getColor(R.color.toolbarBackgroundColor));

        // getButton yields null for a button never added because its resource id was 0, hence the
        // null checks.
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
