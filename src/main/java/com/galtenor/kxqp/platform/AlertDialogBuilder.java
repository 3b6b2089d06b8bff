/*
 * Builds a themed dialog from a layout in the app's own package. The setters record a title, a
 * message or a custom view, up to two buttons and an optional check box, and create() inflates the
 * layout and applies them. Every style, layout and id is found by name with getIdentifier at run
 * time, so those names must exist in the calling app's package. Button views get click wrappers
 * that call back into this builder, so a created dialog keeps the builder referenced.
 */
package com.galtenor.kxqp.platform;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

// 警告对话框建造类
public class AlertDialogBuilder {

	private Context context;
	private String title;
	private String message;
	private String positiveText;
	private String negativeText;
	private View contentView;
	/**
	 * Package-private so the click wrappers can read them when a button is pressed; a listener set
	 * here after create() is the one that runs.
	 */
	DialogInterface.OnClickListener positiveListener;
	DialogInterface.OnClickListener negativeListener;

	private String checkBoxText;
	private boolean checkBoxChecked;
	/**
	 * Filled in by create() only when check box text was set, and null otherwise.
	 */
	private CheckBox checkBox;
	private CompoundButton.OnCheckedChangeListener checkedListener;

	public AlertDialogBuilder(Context context) {
		this.context = context;
	}

	public ThemedDialog create() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String packageName = context.getPackageName();
		ThemedDialog dialog = new ThemedDialog(context, 
			context.getResources().getIdentifier("lb_dialog_theme", "style", packageName));
		final View v = inflater.inflate(context.getResources().getIdentifier("lb_dialog", "layout", packageName), null);
		dialog.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView titleText = (TextView) v.findViewById(context.getResources().getIdentifier("title", "id", packageName));
		titleText.setText(title);
		int buttonId = context.getResources().getIdentifier("positiveButton", "id", packageName);
		// A null listener hides the button with GONE, so a dialog with neither listener shows no
		// buttons. The layout's own text stays unless non-null text was given.
		if (positiveListener != null) {
			View posBtn = v.findViewById(buttonId);
			if (positiveText != null) {
				// Button extends TextView, so both branches set the text the same way; a view of
				// any other type keeps its layout text.
				if (posBtn instanceof Button) {
					((Button) v.findViewById(buttonId)).setText(positiveText);
				} else if (posBtn instanceof TextView) {
					((TextView) v.findViewById(buttonId)).setText(positiveText);
				}
			}
			posBtn.setOnClickListener(new PositiveClickListener(this, dialog));
		} else {
			v.findViewById(buttonId).setVisibility(View.GONE);
		}
		buttonId = context.getResources().getIdentifier("negativeButton", "id", packageName);
		if (negativeListener != null) {
			View negBtn = v.findViewById(buttonId);
			if (negativeText != null) {
				if (negBtn instanceof Button) { 
					((Button) v.findViewById(buttonId)).setText(negativeText);
				} else if (negBtn instanceof TextView) {
					((TextView) v.findViewById(buttonId)).setText(negativeText);
				}
			}
			negBtn.setOnClickListener(new NegativeClickListener(this, dialog));
		} else {
			v.findViewById(buttonId).setVisibility(View.GONE);
		}
		// A non-null message wins. The custom content view is used only when no message is set,
		// and it replaces whatever the content layout held.
		if (message != null) {
			TextView messageText = (TextView) v.findViewById(context.getResources().getIdentifier("message", "id", packageName));
			messageText.setText(message);
		} else if (contentView != null) {
			int layoutId = context.getResources().getIdentifier("content", "id", packageName);
			((LinearLayout) v.findViewById(layoutId)).removeAllViews();
			((LinearLayout) v.findViewById(layoutId)).addView(contentView,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (checkBoxText != null) {
			v.findViewById(context.getResources().getIdentifier(
				"check_box_layout", "id", packageName)).setVisibility(View.VISIBLE);
			checkBox = (CheckBox) v.findViewById(context.getResources().getIdentifier("check_box", "id", packageName));
			// The listener is attached before setChecked, so if the layout's default state differs
			// from checkBoxChecked, it fires once during create(). For example, checked=true over
			// an unchecked default calls it with true.
			if (checkedListener != null) {
				checkBox.setOnCheckedChangeListener(checkedListener);
			}
			checkBox.setText(checkBoxText);
			checkBox.setChecked(checkBoxChecked);
		}

		dialog.setContentView(v);
		return dialog;
	}

	public AlertDialogBuilder setMessage(String message) {
		this.message = message;
		return this;
	}

	public AlertDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		positiveText = text;
		positiveListener = listener;
		return this;
	}

	public AlertDialogBuilder setCheckBox(String text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
		checkBoxText = text;
		checkBoxChecked = checked;
		checkedListener = listener;
		return this;
	}

	public AlertDialogBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public AlertDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		negativeText = text;
		negativeListener = listener;
		return this;
	}

}
