/*
 * Drives the main activity's network features through the UI helpers inherited from AppTestBase
 * and checks each against a real local endpoint. The endpoints are helper programs started as
 * child processes, a UDP socket on port 9, or an in-process GreenMail SMTP server. Processes
 * started by server() go into a shared list that the @After method tears down, so each test begins
 * with no helper servers running. Tests that start no server check the error path instead, because
 * then nothing answers on the port.
 */
package com.cyratia.clock_widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Printer status, Wake on LAN, SNTP, update and test mail against the stand-ins on this machine. */
public class NetworkTest extends AppTestBase {

	/**
	 * Child processes started by the current test. JUnit 4 creates a new instance for each test
	 * method, so the list starts empty every time.
	 */
	List<Process> servers = new ArrayList<Process>();

	/**
	 * Starts a helper program with stdout and stderr merged and discarded, so its output can never
	 * fill a pipe and block it. It then waits one second for the helper to begin listening, since
	 * nothing else checks that it is ready.
	 */
	void server(String... cmd) throws Exception {
		servers.add(new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
		Thread.sleep(1000);
	}

	@After
	public void stopServers() throws Exception {
		// Every process is signalled before any is awaited, so their shutdowns overlap instead of
		// running one after another.
		for(Process p : servers) p.destroy();
		for(Process p : servers) p.waitFor();
	}

	@Test
	public void printerStatusListsTheSpool() throws Exception {
		// A fresh temporary directory holds exactly the two files that the status toast must list.
		// Only their names are checked, not their content.
		File spool = Files.createTempDirectory("spool").toFile();
		Files.write(new File(spool,"brief.txt").toPath(),"Hallo".getBytes());
		Files.write(new File(spool,"foto.png").toPath(),new byte[100]);
		server("stubs/print-host",spool.getPath());
		start();
		tap("System");
		pick("Printer Status");
		String queue = toast();
		// Passing the toast as the assertion message shows what was actually listed when the check
		// fails.
		assertTrue(queue,queue.contains("brief.txt") && queue.contains("foto.png"));
	}

	@Test
	public void printerStatusTellsWhenTheHostIsDown() throws Exception {
		start();
		tap("System");
		pick("Printer Status");
		// With no helper started, the connection is refused and the toast names the exception
		// class.
		assertTrue(toast().contains("ConnectException"));
	}

	/**
	 * Fills the Wake on LAN dialog with the loopback address and the given MAC, then confirms it.
	 * Both the success test and the malformed-MAC test use it.
	 */
	void wakeOnLan(String mac) {
		tap("System");
		pick("Wake on Lan");
		View v = shadowOf(dialog()).getView();
		((EditText)v.findViewById(R.id.ip_edit)).setText("127.0.0.1");
		((EditText)v.findViewById(R.id.mac_edit)).setText(mac);
		click(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void wakeOnLanSendsTheMagicPacket() throws Exception {
		// The listener is bound before the activity starts, so the packet cannot arrive before
		// anything is listening. The five-second timeout makes receive() throw instead of hanging
		// if no packet is sent.
		try(DatagramSocket listener = new DatagramSocket(9,InetAddress.getByName("127.0.0.1"))) {
			listener.setSoTimeout(5000);
			start();
			wakeOnLan("00:11:22:AA:BB:CC");
			DatagramPacket packet = new DatagramPacket(new byte[200],200);
			listener.receive(packet);
			// A magic packet is six bytes of 0xff followed by the MAC repeated 16 times, so 6 + 16
			// × 6 = 102 bytes. Byte 5 is the last 0xff byte, and byte 101 is the last byte of the
			// final repetition, which for 00:11:22:AA:BB:CC is 0xcc.
			assertEquals(102,packet.getLength());
			assertEquals((byte)0xff,packet.getData()[5]);
			assertEquals((byte)0xcc,packet.getData()[101]);
			assertEquals("Packet sent successfully.",toast());
			// The MAC typed into the dialog is saved under wol_mac.
			assertEquals("00:11:22:AA:BB:CC",prefs().getString("wol_mac",""));
		}
	}

	@Test
	public void wakeOnLanRejectsAMalformedMac() throws Exception {
		start();
		wakeOnLan("AA:BB");
		// A MAC with two octets instead of six is refused, and the input is echoed in the message.
		assertEquals("Invalid MAC address: AA:BB",toast());
	}

	@Test
	public void sntpSetsTheDeviceTime() throws Exception {
		server("stubs/ntp-server");
		// su.log is deleted first, so the later read can only see a command written during this
		// test.
		File log = new File("target/su.log");
		log.delete();
		// root_access is set before start(), so the activity is built with its root features and
		// the Root item exists to tap.
		prefs().edit().putBoolean("root_access",true).commit();
		start();
		tap("Root");
		pick("SNTP");
		String s = toast();
		// The correction is a signed millisecond count, for example "Correction: -12 msec".
		assertTrue(s,s.matches("Correction: -?\\d+ msec"));
		// Gives the date command time to reach su.log. The read that follows fails if the file is
		// still missing.
		Thread.sleep(500);
		String cmd = new String(Files.readAllBytes(log.toPath())).trim();
		assertTrue(cmd,cmd.matches("/vendor/bin/date -u -s \\d{8}\\.\\d{2}"));
	}

	@Test
	public void startOffersTheNewerVersionAndInstallsIt() throws Exception {
		server("stubs/update-server");
		// The activity is built directly, so the update offer raised during launch is the dialog
		// waited for.
		controller = Robolectric.buildActivity(ClockWidgetControl.class).setup();
		activity = controller.get();
		assertTrue(shadowOf(waitDialog("Update")).getMessage().toString().startsWith("Version 1.02"));
		PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
		// A one-element array lets the anonymous callback write a result that the test thread can
		// read.
		final boolean[] installed = {false};
		installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
			public void onCreated(int id) {}
			public void onBadgingChanged(int id) {}
			public void onActiveChanged(int id,boolean active) {}
			public void onProgressChanged(int id,float progress) {}
			public void onFinished(int id,boolean success) {
				installed[0] = success;
			}
		});
		click(DialogInterface.BUTTON_POSITIVE);
		// Polls up to 100 times at 50 ms, about five seconds in all. It runs the main looper each
		// round so the installer callback can be delivered.
		for(int i=0; i<100 && !installed[0]; i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(installed[0]);
		File apk = new File(activity.getFilesDir(),"ClockWidget.apk");
		// The APK saved in the files directory must match, byte for byte, the one under
		// stubs/update.
		assertArrayEquals(Files.readAllBytes(new File("stubs/update/clockwidget/ClockWidget.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void developerUpdateOffersEvenTheSameVersion() throws Exception {
		// A private update tree that advertises version 1.01, which is the version the dialog must
		// then offer.
		File root = Files.createTempDirectory("update").toFile();
		new File(root,"clockwidget").mkdir();
		Files.write(new File(root,"clockwidget/version.txt").toPath(),"1.01\n".getBytes());
		server("stubs/update-server",root.getPath());
		// A phone number is stored before start(). With it set, the Update item is tapped and the
		// offer for the same version is expected.
		prefs().edit().putString("phone_number","0170 0000000").commit();
		start();
		tap("Update");
		assertTrue(shadowOf(waitDialog("Update")).getMessage().toString().startsWith("Version 1.01"));
	}

	@Test
	public void updateErrorOffersAppSettings() throws Exception {
		controller = Robolectric.buildActivity(ClockWidgetControl.class).setup();
		activity = controller.get();
		// With no update server running, the check fails during launch and the error dialog names
		// the host it tried.
		assertTrue(shadowOf(waitDialog("Update Error")).getMessage().toString().contains("update.example"));
		while(shadowOf(activity).getNextStartedActivity() != null);
		click(DialogInterface.BUTTON_POSITIVE);
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,i.getAction());
	}

	/**
	 * Opens the notification config dialog and picks a provider preset, checking that it fills in
	 * the server and port 25. It then overwrites the fields to point at the loopback port with the
	 * account and password GreenMail expects. The negative button sends the test mail, and idle()
	 * lets the result toast post.
	 */
	void testMail(int port) {
		activity.config_notification_dialog();
		android.app.AlertDialog config = dialog();
		View v = shadowOf(config).getView();
		v.findViewById(R.id.server_button).performClick();
		pick("GMX");
		assertEquals("mail.gmx.net",((EditText)v.findViewById(R.id.server_edit)).getText().toString());
		assertEquals("25",((EditText)v.findViewById(R.id.port_edit)).getText().toString());
		((EditText)v.findViewById(R.id.server_edit)).setText("127.0.0.1");
		((EditText)v.findViewById(R.id.port_edit)).setText("" + port);
		((EditText)v.findViewById(R.id.account_edit)).setText("uhr@localhost");
		((EditText)v.findViewById(R.id.password_edit)).setText("geheim");
		((EditText)v.findViewById(R.id.recipient_edit)).setText("ich@localhost");
		config.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void testEmailIsDelivered() throws Exception {
		// ServerSetupTest.SMTP is GreenMail's test SMTP setup. The user registered here must match
		// the account and password that testMail() enters.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.setUser("uhr@localhost","uhr@localhost","geheim");
		mail.start();
		try {
			start();
			testMail(ServerSetupTest.SMTP.getPort());
			assertEquals("Email has been sent successfully.",toast());
			assertEquals("Test Email from Digital Clock Widget",mail.getReceivedMessages()[0].getSubject());
			// The server typed over the preset is the value that gets saved.
			assertEquals("127.0.0.1",prefs().getString("email_server",""));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void testEmailReportsARefusedServer() throws Exception {
		start();
		testMail(ServerSetupTest.SMTP.getPort());
		// The same port is used with no GreenMail running, so the connection is refused and the
		// exception text follows this prefix.
		assertTrue(toast().startsWith("Exception:\n"));
	}
}
