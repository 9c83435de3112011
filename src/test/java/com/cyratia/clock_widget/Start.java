/*
 * Runs one Robolectric test that puts battery and preference state in place before the activity is
 * built, so that setup can already read it. After launch it lets the main looper drain, then dumps
 * the window's view tree through the recursive print, followed by any dialog still showing and the
 * latest toast. Finally it draws the laid-out decor view into a bitmap and writes it as a PNG.
 */
package com.cyratia.clock_widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would (README: the start command): sends the sticky battery
 * broadcast, sets -Dstart.prefs=key=value,... (true/false as booleans), starts ClockWidgetControl,
 * or -Dstart.activity with -Dstart.extras=key=value,...,
 * prints what the screen holds and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// A reader dividing level by scale gets 80 of 100, which is 80 percent.
		battery.putExtra(BatteryManager.EXTRA_LEVEL,80).putExtra(BatteryManager.EXTRA_SCALE,100);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);

		SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for(String pref : System.getProperty("start.prefs","").split(",")) {
			// An unset property splits to one empty entry, which is skipped here.
			if(!pref.contains("=")) continue;
			// The key ends at the first '=', and the value keeps the rest because of limit 2, so
			// "a=b=c" gives key "a" and value "b=c".
			String key = pref.split("=")[0], value = pref.split("=",2)[1];
			// Only exact lowercase "true" or "false" becomes a boolean; "True" is stored as a
			// string.
			if(value.matches("true|false")) prefs.putBoolean(key,Boolean.parseBoolean(value));
			else prefs.putString(key,value);
		}
		// commit writes synchronously, so the values exist before the activity starts.
		prefs.commit();

		String name = System.getProperty("start.activity","");
		// An unknown name throws ClassNotFoundException, and a class that is not an Activity fails
		// later at asSubclass.
		Class<?> cls = Class.forName("com.cyratia.clock_widget." +
				(name.isEmpty() ? "ClockWidgetControl" : name));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),cls);
		for(String extra : System.getProperty("start.extras","").split(",")) {
			// Extras are always put as strings, with the same key and value split as the prefs.
			if(extra.contains("=")) intent.putExtra(extra.split("=")[0],extra.split("=",2)[1]);
		}
		Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class),intent)
				.setup().get();
		// Gives about two seconds of real time and idles the main looper after each sleep, so
		// tasks posted meanwhile run before the screen is read.
		for(int i=0; i<20; i++) {
			Thread.sleep(100);
			shadowOf(activity.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if(dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
		if(ShadowToast.getTextOfLatestToast() != null)
			System.out.println("== toast\n" + ShadowToast.getTextOfLatestToast());
		// createBitmap rejects a zero width or height, so the root must have been laid out.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(),root.getHeight(),Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, and the target folder must already exist.
		try(FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG,100,out);
		}
		System.out.println("== saved target/screen.png");
	}

	static void print(View v) {
		// A hidden or gone view is skipped together with its whole subtree.
		if(v.getVisibility() != View.VISIBLE) return;
		if(v instanceof TextView && ((TextView)v).getText().length() > 0)
			System.out.println(((TextView)v).getText());
		// Adapter views list every adapter item by its toString, including rows not on screen,
		// instead of descending into their child views.
		if(v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>)v;
			for(int i=0; list.getAdapter() != null && i<list.getAdapter().getCount(); i++)
				System.out.println("  [" + list.getAdapter().getItem(i) + "]");
		} else if(v instanceof ViewGroup) {
			for(int i=0; i<((ViewGroup)v).getChildCount(); i++) print(((ViewGroup)v).getChildAt(i));
		}
	}
}
