package com.dranovio.attendee;

import android.content.Context;
import android.content.DialogInterface;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.CheckBox;

/**
 * Creating an instance shows a notice with a "do not show again" check box; when the notice
 * closes, the listener gets the box's state.
 */
public class DoNotShowAgainDialog {

	public interface DoNotShowAgainDialogDismissed {
		void dialogDismissedWithDoNotShowStatus(boolean doNotShowAgainIsChecked);
	}

	public DoNotShowAgainDialog(Context context, int titleResId, int msgResId, final DoNotShowAgainDialogDismissed listener) {
		final CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.do_not_show_again);

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(titleResId)
				.setMessage(msgResId)
				.setView(checkBox)
				.setPositiveButton(R.string.ok_button, null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				listener.dialogDismissedWithDoNotShowStatus(checkBox.isChecked());
			}
		});
		dialog.show();
	}
}
