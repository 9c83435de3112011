/*
 * Wraps an AlertDialog.Builder. The setters configure the builder, and show() creates the
 * AlertDialog, applies any view padding and displays it. The setters must run before show(),
 * because show() builds from the builder's state at that moment, and dialog stays null until then.
 * The static style chooses the theme in the constructor, so it has to be set before the dialog is
 * created. With auto-dismiss off, show() replaces the button click handlers after the dialog
 * appears, so a tap no longer closes it.
 */
package com.cyratia.share.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A titled dialog built on AlertDialog. The style set with setStyle() applies to every dialog
 * created after it: 1 = light, 2 = dark, anything else the device default.
 */
public class MyDialog {

	/**
	 * The style is shared by all instances and is read only when an instance is constructed.
	 */
	static int style = 0;

	AlertDialog.Builder builder;
	AlertDialog dialog;
	View view;
	/**
	 * Holds the padding as left, top, right, bottom. While it is null, show() leaves the builder's
	 * view spacing unchanged.
	 */
	int[] view_padding;
	boolean auto_dismiss = true;
	/**
	 * The listeners are kept so keep_open() can attach them to the buttons again after show().
	 */
	DialogInterface.OnClickListener positive_listener,negative_listener;

	public static void setStyle(int s) {
		style = s;
	}

	public MyDialog(Context context,String title) {
		int theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
		if(style == 1) theme = android.R.style.Theme_Material_Light_Dialog_Alert;
		if(style == 2) theme = android.R.style.Theme_Material_Dialog_Alert;
		builder = new AlertDialog.Builder(context,theme);
		builder.setTitle(title);
	}

	public TextView newTextView() {
		// Views made from the builder's context take on the dialog's theme, not the calling
		// activity's.
		return new TextView(builder.getContext());
	}

	public EditText newEditText() {
		return new EditText(builder.getContext());
	}

	public CheckBox newCheckBox() {
		CheckBox cb = new CheckBox(builder.getContext());
		setButtonDrawable(cb);
		return cb;
	}

	public void setView(View v) {
		view = v;
		builder.setView(v);
	}

	public View setView(int layout) {
		setView(LayoutInflater.from(builder.getContext()).inflate(layout,null));
		return view;
	}

	public void setViewPadding(int left,int top,int right,int bottom) {
		view_padding = new int[] {left,top,right,bottom};
	}

	public void setMessage(String msg) {
		builder.setMessage(msg);
	}

	public void setItems(String[] items,DialogInterface.OnClickListener listener) {
		builder.setItems(items,listener);
	}

	public void setPositiveButton(String text,DialogInterface.OnClickListener listener) {
		positive_listener = listener;
		builder.setPositiveButton(text,listener);
	}

	public void setNegativeButton(String text,DialogInterface.OnClickListener listener) {
		negative_listener = listener;
		builder.setNegativeButton(text,listener);
	}

	/** A check box button that shows checked and unchecked apart. */
	public void setButtonDrawable(CheckBox cb) {
		Resources res = cb.getResources();
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] {android.R.attr.state_checked},
				res.getDrawable(android.R.drawable.checkbox_on_background,null));
		// The empty state set matches any state, so it has to be added after the checked state,
		// because StateListDrawable uses the first set that matches.
		d.addState(new int[0],res.getDrawable(android.R.drawable.checkbox_off_background,null));
		cb.setButtonDrawable(d);
	}

	/** With false, a tap on a button runs its listener and leaves the dialog open. */
	public void setAutoDismiss(boolean dismiss) {
		auto_dismiss = dismiss;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		builder.setOnCancelListener(listener);
	}

	public void show() {
		dialog = builder.create();
		// The view is set again on the created dialog, because this overload is what passes the
		// padding.
		if(view_padding != null) dialog.setView(view,view_padding[0],view_padding[1],
				view_padding[2],view_padding[3]);
		dialog.show();
		// The buttons exist only once the dialog has been shown, so keep_open() has to run after
		// dialog.show().
		if(!auto_dismiss) {
			keep_open(DialogInterface.BUTTON_POSITIVE,positive_listener);
			keep_open(DialogInterface.BUTTON_NEGATIVE,negative_listener);
		}
	}

	public void show_fullscreen() {
		show();
		// The window is resized after show(), which overrides the size it took on showing.
		// Fullscreen therefore needs show() to have run first.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	void keep_open(final int which,final DialogInterface.OnClickListener listener) {
		if(listener == null) return;
		// Setting the Button's own click listener replaces the dialog's handler that would dismiss
		// it. The stored builder listener is then called directly with the dialog and the button
		// id.
		dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClick(dialog,which);
			}
		});
	}
}
