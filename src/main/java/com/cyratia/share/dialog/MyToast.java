/*
 * Creates a long-duration toast once, in the constructor. show() displays that same toast.
 */
package com.cyratia.share.dialog;

import android.content.Context;
import android.widget.Toast;

public class MyToast {

	Toast toast;

	public MyToast(Context context,String text) {
		toast = Toast.makeText(context,text,Toast.LENGTH_LONG);
	}

	public void show() {
		toast.show();
	}
}
