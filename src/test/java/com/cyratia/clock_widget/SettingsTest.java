/*
 * Checks that the Einstellungen and System dialogs write their values to shared preferences or
 * system settings, and that the colour and file pickers hand their results back. pickRed() drives
 * ColorPickerActivity by child position and feeds its result into the main activity with
 * receiveResult(). This is how the colour tests reach the saved colour. The explorer and the app
 * list are likewise built from the intent the main activity started, and their result or next
 * launch is read from their shadow.
 */
package com.cyratia.clock_widget;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.cyratia.share.activity.ColorPickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Einstellungen (layout, colours, display, audio) and the system tools' screens. */
public class SettingsTest extends AppTestBase {

	void settings(String item) {
		tap("Einstellungen");
		pick(item);
	}

	/** Picks red in the colour picker that the activity started and hands the result back. */
	Intent pickRed(String title) {
		// The picker intent carries the dialog title as an extra, and the caller names the title
		// it expects.
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(title,i.getStringExtra("title"));
		Activity picker = Robolectric.buildActivity(ColorPickerActivity.class,i).setup().get();
		// Children are addressed by position: 2, 4 and 6 are the three seek bars, set to 255, 0
		// and 0, and 7 is the confirm control. Together they give opaque red, 0xffff0000, as the
		// callers assert. Reordering the layout breaks these indexes.
		ViewGroup layout = (ViewGroup)((ViewGroup)picker.findViewById(android.R.id.content)).getChildAt(0);
		((SeekBar)layout.getChildAt(2)).setProgress(255);
		((SeekBar)layout.getChildAt(4)).setProgress(0);
		((SeekBar)layout.getChildAt(6)).setProgress(0);
		layout.getChildAt(7).performClick();
		assertEquals(Activity.RESULT_OK,shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// Delivers the picker's result intent to the main activity as if the picker had returned
		// normally.
		shadowOf(activity).receiveResult(i,Activity.RESULT_OK,result);
		idle();
		return result;
	}

	@Test
	public void layoutCheckboxesAndFontAreSaved() {
		start();
		settings("Layout");
		View v = shadowOf(dialog()).getView();
		((CheckBox)v.findViewById(R.id.show_seconds)).setChecked(true);
		((CheckBox)v.findViewById(R.id.show_date)).setChecked(false);
		Spinner fonts = v.findViewById(R.id.spinner_font);
		assertEquals("Roboto-Light",fonts.getSelectedItem());
		// The bitmap is cleared first, so a non-null drawable afterwards proves that the font
		// change redrew the clock.
		activity.clockImageView.setImageBitmap(null);
		// Position 9 of the font spinner is Monospace. The change is saved and applied at once,
		// before OK is pressed.
		fonts.setSelection(9);
		idle();
		assertEquals("Monospace",prefs().getString("clock_font",""));
		assertSame(Typeface.MONOSPACE,activity.ci.tface1);
		assertNotNull(activity.clockImageView.getDrawable());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("show_seconds",false));
		assertFalse(prefs().getBoolean("show_date1",true));
	}

	@Test
	public void textColourIsSavedAndDrawnByTheClock() {
		start();
		settings("Layout");
		// The Layout dialog's negative button opens the text colour picker.
		click(DialogInterface.BUTTON_NEGATIVE);
		pickRed("Textfarbe");
		assertEquals(0xffff0000,prefs().getInt("clock_color",0));
		// A new clock activity reads clock_color. Only red must be non-zero; the red level itself
		// is not pinned.
		DigitalClockActivity clock = Robolectric.buildActivity(DigitalClockActivity.class).setup().get();
		int drawn = clock.ci.getColor();
		assertTrue(Color.red(drawn) > 0);
		assertEquals(0,Color.green(drawn));
		assertEquals(0,Color.blue(drawn));
	}

	@Test
	public void colourPickerBackedOutReturnsNothing() {
		Activity picker = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
		// Backing out without confirming gives RESULT_CANCELED.
		picker.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED,shadowOf(picker).getResultCode());
	}

	@Test
	public void displayBrightnessAsksForWriteSettingsFirst() throws Exception {
		AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
		int uid = android.os.Process.myUid();
		// WRITE_SETTINGS is denied through app ops, so moving the brightness bar must first send
		// the user to the system screen.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,uid,"com.cyratia.clock_widget",AppOpsManager.MODE_ERRORED);
		start();
		settings("Display");
		SeekBar bar = shadowOf(dialog()).getView().findViewById(R.id.seekbar1);
		bar.setProgress(100);
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,i.getAction());
		// the system screen returns a cancelled result without data, granted or not
		shadowOf(activity).receiveResult(i,Activity.RESULT_CANCELED,null);
		// While permission is still denied, a second change again opens the screen instead of
		// writing the setting.
		bar.setProgress(50);
		i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,i.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,uid,"com.cyratia.clock_widget",AppOpsManager.MODE_ALLOWED);
		// Once permission is granted and the result arrives, the pending value 50 is applied.
		shadowOf(activity).receiveResult(i,Activity.RESULT_CANCELED,null);
		assertEquals(50,Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS));
	}

	@Test
	public void displayBrightnessKeepScreenOnAndBackground() throws Exception {
		start();
		settings("Display");
		View v = shadowOf(dialog()).getView();
		((SeekBar)v.findViewById(R.id.seekbar1)).setProgress(100);
		assertEquals(100,Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS));
		((SeekBar)v.findViewById(R.id.seekbar1)).setProgress(2);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,Settings.System.getInt(
				activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE));
		((RadioGroup)v.findViewById(R.id.radio_group)).check(R.id.radio_always);
		click(DialogInterface.BUTTON_POSITIVE);
		// radio_always is stored as 2.
		assertEquals(2,prefs().getInt("keep_screen_on",0));
		settings("Display");
		click(DialogInterface.BUTTON_NEGATIVE);
		// The Display dialog's negative button opens the background picker. Red is saved, painted
		// as the system wallpaper, and the main activity finishes.
		pickRed("Background");
		assertEquals(0xffff0000,prefs().getInt("display_color",0));
		WallpaperManager wpm = WallpaperManager.getInstance(activity);
		assertEquals(0xffff0000,shadowOf(wpm).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(5,5));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void audioVolumesChangeLiveRingerOnOkResetKeepsDialogOpen() {
		AudioManager am = (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		start();
		settings("Audio");
		View v = shadowOf(dialog()).getView();
		SeekBar music = v.findViewById(R.id.seekbar2);
		music.setProgress(3);
		// The music volume follows the bar live, before OK is pressed.
		assertEquals(3,am.getStreamVolume(AudioManager.STREAM_MUSIC));
		((RadioGroup)v.findViewById(R.id.radio_group)).check(R.id.radio_silent);
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		assertEquals(AudioManager.RINGER_MODE_SILENT,am.getRingerMode());
		// volume-1 holds the saved music level.
		assertEquals(3,prefs().getInt("volume-1",-1));

		settings("Audio");
		music = shadowOf(dialog()).getView().findViewById(R.id.seekbar2);
		music.setProgress(7);
		assertEquals(7,am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The negative button resets the bar to the saved 3, undoing the live 7, and the dialog
		// stays open.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(dialog().isShowing());
		assertEquals(3,music.getProgress());
		assertEquals(3,am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void fileExplorerReturnsThePickedFile() throws Exception {
		start();
		// The explorer opens at the files directory, as the intent's file_path shows, so test
		// files are placed under it.
		File folder = new File(activity.getFilesDir(),"docs");
		folder.mkdirs();
		new File(folder,"a.txt").createNewFile();
		new File(folder,"b.txt").createNewFile();
		tap("System");
		pick("Datei Explorer");
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getFilesDir().getPath(),i.getStringExtra("file_path"));
		Activity explorer = Robolectric.buildActivity(ExplorerActivity.class,i).setup().get();
		ListView list = (ListView)((ViewGroup)explorer.findViewById(android.R.id.content)).getChildAt(0);
		// index() finds a list item by its text; folders are listed with a trailing slash.
		shadowOf(list).performItemClick(index(list.getAdapter(),"docs/"));
		shadowOf(list).performItemClick(index(list.getAdapter(),"b.txt"));
		ShadowActivity se = shadowOf(explorer);
		assertEquals(Activity.RESULT_OK,se.getResultCode());
		shadowOf(activity).receiveResult(i,Activity.RESULT_OK,se.getResultIntent());
		// The main activity toasts the path of the file that was picked.
		assertEquals(new File(folder,"b.txt").getPath(),toast());
	}

	@Test
	public void appListStartsAnApp() {
		start();
		tap("System");
		pick("App Liste");
		Intent i = shadowOf(activity).getNextStartedActivity();
		// The main activity finishes when it launches the app list.
		assertTrue(activity.isFinishing());
		Activity apps = Robolectric.buildActivity(AppListActivity.class,i).setup().get();
		ListView list = (ListView)((ViewGroup)apps.findViewById(android.R.id.content)).getChildAt(0);
		// Picking this app's own entry launches ClockWidgetControl.
		shadowOf(list).performItemClick(index(list.getAdapter(),"Digital Clock Widget"));
		assertEquals(ClockWidgetControl.class.getName(),
				shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
	}
}
