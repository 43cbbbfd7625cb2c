package com.syvotec.linx.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.Response;
import com.syvotec.linx.R;
import com.syvotec.linx.api.RestResponse;
import com.syvotec.linx.rest.RestUtil;
import com.syvotec.linx.service.DeleteAccountTask;
import com.syvotec.linx.ui.EmailRegistrationActivity;

/**
 * The app's alert dialogs: errors, two-option questions, one-time info dialogs with a
 * "do not show again" box, and the account confirmations of the settings screen.
 */
public class DialogUtils {

	/** showConfirmation mode: delete the account on the server. */
	private static final int CONFIRM_DELETE_ACCOUNT = 0;
	/** showConfirmation mode: log out, keeping the MIN for the next login. */
	private static final int CONFIRM_LOGOUT = 1;
	/** showConfirmation mode: an email must be registered and verified first. */
	private static final int CONFIRM_REGISTER_EMAIL = 3;

	private DialogUtils() {
	}

	public static void showErrorDialog(Context context, String title, String message) {
		showErrorDialog(context, title, message, null);
	}

	/**
	 * Message with one OK button; onOk (may be null) runs when it is pressed. With onOk the dialog
	 * cannot be cancelled, so onOk always runs.
	 */
	public static void showErrorDialog(Context context, String title, String message, final Runnable onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setCancelable(onOk == null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (onOk != null) {
					onOk.run();
				}
			}
		});
		builder.show();
	}

	/**
	 * Question with two buttons; option1 runs action1 and option2 runs action2 (either may be null).
	 */
	public static void showDialogWithTwoOptions(Context context, String title, String message,
			String option1, String option2, final Runnable action1, final Runnable action2) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(option1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (action1 != null) {
					action1.run();
				}
			}
		});
		builder.setNegativeButton(option2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (action2 != null) {
					action2.run();
				}
			}
		});
		builder.show();
	}

	/**
	 * Info dialog with a "do not show again" check box and an OK button. OK runs onDoNotShowAgain
	 * when the box is ticked (the caller stores that choice), otherwise onOk; either may be null.
	 * parent, when given, supplies the layout parameters of the dialog's content.
	 */
	public static void showDialogWithPreference(Context context, String title, String message,
			final Runnable onDoNotShowAgain, final Runnable onOk, ViewGroup parent) {
		View content = LayoutInflater.from(context).inflate(R.layout.layout_dialog_with_preference, parent, false);
		((TextView) content.findViewById(R.id.dialog_with_preference_message)).setText(message);
		final CheckBox doNotShowAgain = (CheckBox) content.findViewById(R.id.dialog_with_preference_checkbox);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(content);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Runnable action = doNotShowAgain.isChecked() ? onDoNotShowAgain : onOk;
				if (action != null) {
					action.run();
				}
			}
		});
		builder.show();
	}

	/**
	 * Account confirmations of the settings screen. On yes, CONFIRM_DELETE_ACCOUNT sends the delete
	 * request (its reply goes to listener / errorListener), CONFIRM_LOGOUT logs out through
	 * DeleteAccountTask mode 1, and CONFIRM_REGISTER_EMAIL opens the email registration screen.
	 */
	public static void showConfirmation(final Context context, String message, final int mode,
			final Response.Listener<RestResponse> listener, final Response.ErrorListener errorListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		int yes = mode == CONFIRM_REGISTER_EMAIL ? R.string.dialog_label_continue : R.string.dialog_label_yes;
		int no = mode == CONFIRM_REGISTER_EMAIL ? R.string.dialog_label_cancel : R.string.dialog_label_no;
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (mode) {
				case CONFIRM_DELETE_ACCOUNT:
					RestUtil.deleteAccount(context, listener, errorListener);
					break;
				case CONFIRM_LOGOUT:
					AsyncTaskExecutionHelper.executeParallel(new DeleteAccountTask(context, 1));
					break;
				case CONFIRM_REGISTER_EMAIL:
					context.startActivity(new Intent(context, EmailRegistrationActivity.class));
					break;
				default:
					break;
				}
			}
		});
		builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
