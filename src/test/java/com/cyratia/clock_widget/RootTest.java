/*
 * Exercises the root-only features, with root_access set before every test. Each test checks the
 * exact command lines the app handed to su by reading target/su.log, which holds one command per
 * line. su() polls that log until it holds the expected number of commands, because they are
 * written asynchronously. page() polls the viewer's WebView in the same way. The Logcat and PS
 * items both open LogcatActivity, which is built here from the intent the main activity started.
 */
package com.cyratia.clock_widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Root menu, the developer dialog and the Logcat/PS viewer, through the device's su stand-in. */
public class RootTest extends AppTestBase {

	File su_log = new File("target/su.log");

	@Before
	public void root() {
		su_log.delete();
		prefs().edit().putBoolean("root_access",true).commit();
		start();
	}

	/** The commands su was given, once the count reaches n. */
	List<String> su(int n) throws Exception {
		// Waits up to 100 × 50 ms, about five seconds, for the file to exist and hold n lines.
		// After the timeout it still reads the file, so the caller's equality check shows what was
		// logged. If the file never appeared, the read throws.
		for(int i=0; i<100 && (!su_log.exists() || Files.readAllLines(su_log.toPath()).size() < n); i++)
			Thread.sleep(50);
		return Files.readAllLines(su_log.toPath());
	}

	/**
	 * Opens the Reboot/Poweroff dialog, checks one radio button and presses the given dialog
	 * button.
	 */
	void reboot(int radio,int button) {
		tap("Root");
		pick("Reboot/Poweroff");
		((RadioGroup)shadowOf(dialog()).getView().findViewById(R.id.radio_group)).check(radio);
		click(button);
	}

	@Test
	public void rebootChoicesAndPowerIcon() throws Exception {
		reboot(R.id.radio_recovery,DialogInterface.BUTTON_POSITIVE);
		reboot(R.id.radio_bootloader,DialogInterface.BUTTON_POSITIVE);
		// Here the negative button gives the third logged command, "reboot -p". The power icon
		// followed by the positive button gives the plain "reboot".
		reboot(R.id.radio_system,DialogInterface.BUTTON_NEGATIVE);
		activity.findViewById(R.id.right_image).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("reboot recovery","reboot bootloader","reboot -p","reboot"),su(4));
	}

	@Test
	public void sshStartsOrStopsByPidFile() throws Exception {
		tap("Root");
		pick("Start SSH");
		// Waiting keeps the start command ahead of the stop command in su.log. The pid file
		// created next is what the second Root menu needs in order to offer Stop SSH.
		activity.sshd_process.waitFor();
		new File(activity.sd_root,"sshd.pid").createNewFile();
		tap("Root");
		pick("Stop SSH");
		activity.sshd_process.waitFor();
		assertEquals(List.of("/data/ssh/sshd_start","/data/ssh/sshd_stop"),su(2));
	}

	@Test
	public void adbOverWlanRunsThroughSu() throws Exception {
		tap("Root");
		pick("ADB WLAN");
		assertEquals("setprop service.adb.tcp.port 5555\nstop adbd\nstart adbd",toast());
		// The toast shows one command per line, while su receives them joined by semicolons on a
		// single line.
		assertEquals(List.of("setprop service.adb.tcp.port 5555;stop adbd;start adbd"),su(1));
	}

	@Test
	public void developerDialogItems() throws Exception {
		activity.developer_dialog();
		pick("Stop DownloadManager");
		activity.developer_dialog();
		pick("Kill sTrackService");
		// The su commands are checked before Uninstall, which launches an activity instead of
		// logging a command.
		assertEquals(List.of("pm clear com.android.providers.downloads",
				"am force-stop com.cyratia.stracks_devel:DataServiceProcess"),su(2));
		activity.developer_dialog();
		pick("Uninstall");
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE,i.getAction());
	}

	/**
	 * Picks a Root item and builds LogcatActivity from the intent it started, so the viewer runs
	 * with the extras the main activity set.
	 */
	LogcatActivity viewer(String item) {
		tap("Root");
		pick(item);
		return Robolectric.buildActivity(LogcatActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	/** The page the viewer shows once its worker has loaded it. */
	static String page(LogcatActivity viewer,String old) throws Exception {
		// Up to 200 rounds of 50 ms, about ten seconds, each running the looper so the worker's
		// result can reach the WebView. A page equal to old is ignored, so callers can wait for a
		// reload after changing settings.
		for(int i=0; i<200; i++) {
			idle();
			android.webkit.WebView web = viewer.findViewById(R.id.webview1);
			if(shadowOf(web).getLastLoadDataWithBaseURL() != null
					&& !shadowOf(web).getLastLoadDataWithBaseURL().data.equals(old))
				return shadowOf(web).getLastLoadDataWithBaseURL().data;
			Thread.sleep(50);
		}
		throw new AssertionError("no page");
	}

	@Test
	public void logcatShowsTheBufferFormattedAndKeepsItsSettings() throws Exception {
		LogcatActivity viewer = viewer("Logcat");
		String html = page(viewer,"");
		assertTrue(html,html.contains("<font color='#0000cc'>D/ClockWidget( 4711):</font><br><nobr> Activity onCreate</nobr>"));
		assertTrue(html.contains("<font color='#00c000'>com.cyratia.clock_widget/u0a123</font>"));
		assertTrue(html.contains("<font color='#ee0000'> FATAL EXCEPTION: main</font>"));
		// Splitting with limit -1 counts the matches: one match gives two parts, so the
		// ActivityManager line appears exactly once.
		assertEquals(1,html.split("I/ActivityManager\\(  512\\)",-1).length - 1);
		assertTrue(html.contains("<font color='#00c000'>com.cyratia.clock_widget/.ClockWidgetControl</font>: +410ms"));

		viewer.findViewById(R.id.button2).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText)d.findViewById(R.id.filter_edit)).setText("ClockWidget");
		((CheckBox)d.findViewById(R.id.check_time)).setChecked(true);
		((EditText)d.findViewById(R.id.edit_lines)).setText("");
		d.findViewById(R.id.button1).performClick();
		html = page(viewer,html);
		assertTrue(html,html.contains("<font color='#0000cc'>08:00:01&nbsp;D/ClockWidget( 4711):</font>"));
		assertTrue(html.contains("<font color='#ee0000'> java.io.IOException: update check failed</font>"));
		// With the filter set to ClockWidget, the AndroidRuntime lines drop out while the red
		// exception line stays.
		assertFalse(html.contains("AndroidRuntime"));

		viewer = viewer("Logcat");
		// A fresh viewer reads back the stored filter, shown with level V, and the line count.
		assertTrue(viewer.getTitle().toString().contains("Filter: V/ClockWidget     Lines: 250"));
	}

	@Test
	public void psFiltersTheProcessList() throws Exception {
		LogcatActivity viewer = viewer("PS");
		String html = page(viewer,"");
		viewer.findViewById(R.id.button2).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText)d.findViewById(R.id.filter_edit)).setText("java");
		((EditText)d.findViewById(R.id.edit_lines)).setText("50");
		d.findViewById(R.id.button1).performClick();
		html = page(viewer,html);
		// Strips the pre wrapper so each remaining line is one process row, and every row must
		// contain the filter text.
		String[] lines = html.replace("<pre>\n","").replace("</pre>\n","").split("\n");
		assertTrue(lines.length > 0 && lines[0].contains("java"));
		for(String line : lines) assertTrue(line,line.contains("java"));
		assertEquals(50,prefs().getInt("ps_lines",0));
		assertEquals("java",prefs().getString("ps_filter",""));
		viewer.findViewById(R.id.button2).performClick();
		d = ShadowDialog.getLatestDialog();
		((EditText)d.findViewById(R.id.filter_edit)).setText("*");
		((EditText)d.findViewById(R.id.edit_lines)).setText("");
		d.findViewById(R.id.button1).performClick();
		page(viewer,html);
		assertEquals(50,prefs().getInt("ps_lines",0));
	}
}
