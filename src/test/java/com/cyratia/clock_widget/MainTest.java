/*
 * Robolectric tests of ClockWidgetControl built on AppTestBase. Most tests start the activity, tap
 * views, list rows or dialog buttons, and then check the intents it started, its result, and its
 * dialogs and toasts. Native graphics mode lets drawn bitmaps be read back pixel by pixel. The
 * last two tests build BarImage and CPULoad directly, without an activity.
 */
package com.cyratia.clock_widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.share.activity.FileViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest extends AppTestBase {

	@Test
	public void startShowsMenuPreviewAndCopiesReleaseNotes() throws Exception {
		start();
		ListView list = activity.findViewById(R.id.list);
		// The menu has seven rows, and the last one is the settings entry.
		assertEquals(7,list.getAdapter().getCount());
		assertEquals("Einstellungen",list.getAdapter().getItem(6));
		Bitmap clock = ((BitmapDrawable)((ImageView)activity.findViewById(R.id.clock_image))
				.getDrawable()).getBitmap();
		assertEquals(activity.screen_width,clock.getWidth());
		int lit = 0;
		// Samples every second pixel along the middle row. More than 10 non-zero samples shows
		// that the clock was really drawn, not just a blank bitmap of the right width.
		for(int x=0; x<clock.getWidth(); x+=2) {
			if(clock.getPixel(x,clock.getHeight()/2) != 0) lit++;
		}
		assertTrue(lit > 10);
		String notes = new String(Files.readAllBytes(
				new File(activity.getFilesDir(),"Release-Notes.txt").toPath()),"UTF-8");
		assertTrue(notes.startsWith("Digital Clock Widget"));
		// Destroying the activity must cancel its countdown timer, so the timer doesn't keep
		// ticking after the activity is gone.
		controller.destroy();
		assertTrue(shadowOf(activity.cdt).isCancelled());
	}

	@Test
	public void clockPreviewShowsReleaseNotes() {
		start();
		activity.findViewById(R.id.clock_image).performClick();
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.app_info,i.getStringExtra("title"));
		// The intent the activity started is fed to a real FileViewerActivity, to check that the
		// release notes load as its text.
		Activity viewer = Robolectric.buildActivity(FileViewerActivity.class,i).setup().get();
		assertEquals(activity.app_info,viewer.getTitle());
		// The first child of content is the ScrollView that FileViewerActivity sets, and that
		// view's first child is the TextView.
		ViewGroup scroll = (ViewGroup)((ViewGroup)viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView)scroll.getChildAt(0)).getText().toString().contains("Root-Menü"));
	}

	@Test
	public void infoTextShowsDeviceInfoFullScreen() {
		start();
		activity.findViewById(R.id.info_text2).performClick();
		idle();
		assertTrue(shadowOf(dialog()).getTitle().toString().contains(android.os.Build.MODEL));
		// A window width of MATCH_PARENT shows that the info dialog was stretched to full screen
		// after it was shown.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,dialog().getWindow().getAttributes().width);
		TextView info = (TextView)shadowOf(dialog()).getView();
		assertTrue(info.getText().toString().contains("Verfügbarer Speicher"));
	}

	@Test
	public void alarmAndAppInfoOpenTheirScreens() {
		start();
		tap("Wecker");
		assertEquals("android.intent.action.SHOW_ALARMS",shadowOf(activity).getNextStartedActivity().getAction());
		tap("App-Info");
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,i.getAction());
		assertEquals("package:com.cyratia.clock_widget",i.getDataString());
	}

	@Test
	public void widgetConfigurationReturnsTheWidgetId() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(),ClockWidgetControl.class);
		// Extra appWidgetId marks a widget-configuration start. The start button must then hand
		// the same id back with RESULT_OK and finish the activity.
		start(i.putExtra("appWidgetId",42));
		activity.findViewById(R.id.button_start).performClick();
		ShadowActivity sa = shadowOf(activity);
		assertEquals(Activity.RESULT_OK,sa.getResultCode());
		assertEquals(42,sa.getResultIntent().getIntExtra("appWidgetId",0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startButtonIsRemovedWithoutWidget() {
		start();
		assertNull(activity.findViewById(R.id.button_start));
	}

	@Test
	public void audioParameterShowsOnlyTheAudioDialog() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(),ClockWidgetControl.class);
		// With param1 set to "audio", the main list is never built and only the volume dialog
		// appears. Pressing OK finishes the activity.
		start(i.putExtra("param1","audio"));
		assertNull(activity.findViewById(R.id.list));
		assertEquals("Lautstärke",shadowOf(dialog()).getTitle().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void displayParameterOpensSystemSettings() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(),ClockWidgetControl.class);
		prefs().edit().putBoolean("release_notes",true).commit();
		// The activity is built directly instead of through start(), because start() drains the
		// started activities and would throw away the settings intent checked below.
		activity = Robolectric.buildActivity(ClockWidgetControl.class,
				i.putExtra("param1","display")).setup().get();
		assertEquals(Settings.ACTION_SETTINGS,shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(activity.findViewById(R.id.list));
	}

	@Test
	public void permissionResults() throws Exception {
		start();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {"android.permission.ACCESS_FINE_LOCATION"},request.requestedPermissions);
		// The same request is answered twice. The denial must produce the German explanation toast
		// with the short permission name, and the later grant must produce the confirmation toast.
		activity.onRequestPermissionsResult(request.requestCode,request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		// toast() polls the main looper, so a denial message posted there is caught as well.
		String denied = toast();
		assertTrue(denied,denied.contains("Digital Clock Widget benötigt die Berechtigung zum Zugriff auf den Standort."));
		assertTrue(denied,denied.contains("Nicht erteilt:\nACCESS_FINE_LOCATION"));
		activity.onRequestPermissionsResult(request.requestCode,request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		idle();
		assertEquals("All permissions granted.",org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void barImageFillsLevelSegments() {
		Bitmap bar = new BarImage(RuntimeEnvironment.getApplication()).build(3);
		// build(3) gives a bitmap 150 px high. Row 97 must be drawn and row 76 transparent, so
		// level 3 fills the lower segment but not the one above it.
		assertEquals(150,bar.getHeight());
		assertNotEquals(0,bar.getPixel(10,97));
		assertEquals(0,bar.getPixel(10,76));
	}

	@Test
	public void cpuLoadIsAPercentage() {
		CPULoad load = new CPULoad();
		// Busy-waits for 300 ms so the CPU does measurable work between the construction of
		// CPULoad and getUsage().
		long end = System.currentTimeMillis() + 300;
		while(System.currentTimeMillis() < end) Math.sqrt(end);
		float usage = load.getUsage();
		// The usage must lie above 0 and at most 100.
		assertTrue(usage > 0 && usage <= 100);
	}
}
