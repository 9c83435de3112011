/*
 * Runs the settings screen behind the clock widget. A list menu opens German-labelled dialogs that
 * store choices in the default shared preferences and then send a PREFERENCES_UPDATE broadcast,
 * aimed at the matching receiver found in the package, so the widget reloads them. onCreate reads
 * display metrics, network details and saved values, builds the menu (adding Root and Update
 * entries only when those modes are on) and starts a one-second timer that redraws a clock preview
 * through ClockImage. Pickers for colours, files and system permissions come back through
 * onActivityResult, keyed by request codes. Root items run shell commands through su, and
 * background work posts its messages to the UI through the shared Handler.
 */
package com.cyratia.clock_widget;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cyratia.share.activity.ColorPickerActivity;
import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.app.Assets;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.network.XClient;
import com.cyratia.share.system.MyThread;
import com.cyratia.share.widgets.SpinnerAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fields are filled in onCreate and read later by dialogs and listeners. Anything that touches ci,
 * listView, clockImageView or infoTextView must run only after onCreate has passed setContentView;
 * the audio and display shortcuts return before that point.
 */
public class ClockWidgetControl extends Activity {

	/**
	 * Request codes passed to startActivityForResult. onActivityResult tells the results apart by
	 * these values, so each one must stay distinct.
	 */
	protected static final int ABOUT_REQUEST = 1000;
	protected static final int PICK_TEXT_COLOR_REQUEST = 1001;
	protected static final int PICK_DISPLAY_COLOR_REQUEST = 1002;
	protected static final int PERMISSIONS_REQUEST = 1003;
	protected static final int WRITE_SETTINGS_REQUEST = 1004;
	protected static final int PICK_FILE_REQUEST = 1005;
	protected static final int OVERLAY_PERMISSION_REQUEST = 1006;
	protected static final int NOTIFICATION_POLICY_ACCESS_REQUEST = 1007;

	/**
	 * Menu labels. Each label is shown in the list and also compared by string equality in the
	 * item click handler, so two entries with the same text would run the same branch.
	 */
	static final String MENU_ALARM = "Wecker";
	static final String MENU_APP_INFO = "App-Info";
	static final String MENU_DEVELOPER = "Developer";
	static final String MENU_DIGITAL_CLOCK = "Digitaluhr";
	static final String MENU_NIGHT_CLOCK = "Nachtuhr";
	static final String MENU_PERMISSIONS = "Berechtigungen";
	static final String MENU_ROOT = "Root";
	static final String MENU_SETTINGS = "Einstellungen";
	static final String MENU_SYSTEM = "System";
	static final String MENU_SYSTEM_SETTINGS = "System Settings";
	static final String MENU_UPDATE = "Update";

	/**
	 * Lets anonymous listeners and threads refer to the activity without writing
	 * ClockWidgetControl.this.
	 */
	Activity activity = this;
	SharedPreferences prefs;
	PermissionHandler permission_handler;

	SoftwareUpdate update;
	File sd_root,program_folder;

	Intent update_intent;
	/**
	 * Loaded from the root_access preference in onCreate and changed by config_root_dialog. It
	 * decides whether the Root menu item and the power icon are shown.
	 */
	boolean root_access = false;
	boolean ask_overlay_permission = true;
	/**
	 * Set in onCreate only when the saved phone number equals the value that
	 * config_phone_number_dialog stores for the "." shorthand. It adds the Update menu item and
	 * enables the extra-layout checkbox.
	 */
	boolean developer_mode = false;
	CountDownTimer cdt;
	/**
	 * Created in onCreate on the main thread. show_toast posts to it, so threads started with
	 * MyThread can show toasts.
	 */
	Handler handler;
	/**
	 * Holds the widget id from the launching intent, or INVALID_APPWIDGET_ID when the screen was
	 * not opened to configure a widget. It decides whether the start button is kept.
	 */
	int widget_id;
	/**
	 * Passed to MyDialog.setStyle and to the font SpinnerAdapter, so dialogs and the spinner share
	 * one style value.
	 */
	final int dialog_style = 2;

	/**
	 * Holds the last su process started by the SSH menu item. The process is stored and never
	 * waited on.
	 */
	Process sshd_process;

	String app_info;
	int screen_width,screen_height;
	float screen_width_dp,screen_height_dp,screen_dpi,screen_density,font_scale;
	String port_name = "465";
	String app_name = "Digital Clock Widget";
	String app_file_name = "ClockWidget";
	String user_name = "";
	String telnum = "";
	String ipaddr = "";
	String ssid = "";
	String account_name;
	String build_string;

	TextView infoTextView;
	String package_name;
	ListView listView;
	ArrayAdapter<String> adapter;
	ClockImage ci;
	ImageView clockImageView,powerImageView;
	File relnotes_file,user_file;
	String server_name = "smtp.googlemail.com";

	/**
	 * Converts dp to pixels with densityDpi/160 as the scale and rounds to the nearest pixel. For
	 * example, 60 dp at 480 dpi gives 60*3+0.5 = 180.5, which truncates to 180 px.
	 */
	private int DipToPixels(float dipValue) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int)(dipValue * (metrics.densityDpi / 160f) + 0.5);
	}

	/**
	 * Inverse of DipToPixels, without rounding. For example, 1080 px at 480 dpi gives 1080/3 = 360
	 * dp.
	 */
	private float PixelsToDip(float px) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	/**
	 * Formats with Locale.US so decimals always use a dot, whatever the device language. A value
	 * of 2.5 prints as "2.5" and never as "2,5".
	 */
	String format(String x,Object... args) {
		return String.format(Locale.US,x,args);
	}

	/**
	 * Builds a monospaced text report from Build fields, the screen values set in onCreate and
	 * free storage, then shows it in a full-screen dialog titled with brand and model. The report
	 * depends on screen_* and sd_root, so it must only be called after onCreate has set them.
	 */
	void showDeviceInfo() {
		Field[] fields;
		String codename,model;
		long internal_bytes,external_bytes;
		long megaBytes = 1024*1024;
		float gigaBytes = megaBytes*1024;
		String release = Build.VERSION.RELEASE;
		int sdk = Build.VERSION.SDK_INT;
		String device = Build.ID;
		fields = Build.VERSION_CODES.class.getFields();
		// The codename is the name of the version code whose value is SDK_INT. None found leaves it
		// empty.
		codename="";
		for(Field f : fields) try {
			if(f.getInt(null) == sdk) codename=f.getName();
		} catch(Exception e) {}
		model = Build.MODEL;
		String brand = Build.BRAND;

		MyDialog dialog = new MyDialog(this,brand+"  "+model);

		TextView text_view = dialog.newTextView();
		String info = "";
		info += "\n";
		info += "Android\n ";
		info += release + " (" + codename + ")\n";
		info += " " + device + "\n";
		info += " SDK-" + sdk + "\n";
		info += "\n";

		info += "\n";

		info += "Display\n";
		info += format(" dpi    = %.0f\n", screen_dpi);
		// Picks the first density bucket whose lower bound the density reaches. For example, a
		// density of 2.75 is below 3.0 but at least 2.0, so it is labelled xhdpi.
		info += format(" dens   = %.1f (%s)\n", screen_density,
				(screen_density >= 4.0) ? "xxxhdpi" :
				(screen_density >= 3.0) ? "xxhdpi" :
				(screen_density >= 2.0) ? "xhdpi" :
				(screen_density >= 1.5) ? "hdpi" :
				(screen_density >= 1.0) ? "mdpi" :
					"ldpi");
		info += format(" width  = %d px / %.0f dp\n", screen_width,
				screen_width_dp);
		info += format(" height = %d px / %.0f dp\n", screen_height,
				screen_height_dp);
		info += "\n";
		info += "\n";

		File path;
		// Internal free space is measured on the data partition with StatFs.getFreeBytes.
		path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		internal_bytes = stat.getFreeBytes();

		path = null;
		try {
			File file_list[];
			file_list = getExternalFilesDirs(null);

			// The last entry that passes both checks wins. An exception stops the search but keeps
			// any path already found. If no entry has a root different from sd_root, path stays
			// null and the SD line is left out of the report.
			for(int i=0; i<file_list.length; i++) {
				/* Cut the path at '/Android' and skip the directory if its
				 * canonical root is the same as the sd_root. */
				String dir = file_list[i].getPath();
				int pos = dir.indexOf("/Android");
				if (pos == -1) continue;
				File f1 = new File(dir.substring(0,pos));
				File f2 = f1.getCanonicalFile();
				String root_path = f2.getCanonicalPath();
				String sd_path = sd_root.getCanonicalPath();

				if (root_path.equals(sd_path)) continue;
				path = file_list[i];
			}
        } catch(Exception e) {}
        long bytes = 0;
        if(path != null) {
            StatFs st = new StatFs(path.getPath());
            // Free bytes are available blocks times block size, multiplied as long values so a
            // large card does not overflow int arithmetic.
            long block_size = st.getBlockSize();
            long available_blocks = st.getAvailableBlocks();
            bytes = available_blocks * block_size;
        }
        external_bytes = bytes;
        info += "Verfügbarer Speicher\n";
        // Bytes are divided by 1024^3 as a float. For example, 5,368,709,120 bytes prints as "
        // 5.00".
        info += format("  Intern   %5.2f GB\n",internal_bytes/gigaBytes);
        if(path != null)
            info += format(" SD-Karte %5.2f GB\n",external_bytes/gigaBytes);

		text_view.setTypeface(Typeface.MONOSPACE);
		text_view.setTextSize(18);
		text_view.setText(info);
		text_view.setPadding(20,20,20,20);

		dialog.setView(text_view);
		dialog.show_fullscreen();
	}

	/**
	 * Returns "" without READ_PHONE_STATE or when no number is reported. Otherwise it swaps the
	 * +49 prefix for 0 and inserts a space after the first four characters, so "+491701234567"
	 * becomes "01701234567" and then "0170 1234567".
	 */
	private String getTelNumber() {
		if(!permission_handler.hasPermission("android.permission.READ_PHONE_STATE")) return "";
		TelephonyManager tm;
		tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String s = tm.getLine1Number();
		if((s == null) || s.equals("")) return "";
		s = s.replace("+49","0");
		s = s.substring(0,4) + " " + s.substring(4);
		return s;
	}

	/**
	 * Returns "" without READ_PHONE_STATE. Otherwise it passes on whatever
	 * TelephonyManager.getDeviceId returns, unchanged.
	 */
	private String getIMEI() {
		if(!permission_handler.hasPermission("android.permission.READ_PHONE_STATE")) return "";
		TelephonyManager tm;
		tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		String s = tm.getDeviceId();
		return s;
	}

	/**
	 * Walks all network interfaces and returns the first non-loopback IPv4 address. Both loops
	 * stop as soon as s is set. The result is null when there is no such address or when
	 * enumeration throws.
	 */
	private String getLocalIpAddress() {
		String s = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements() && s == null;) {
				NetworkInterface ni = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = ni
						.getInetAddresses(); enumIpAddr.hasMoreElements() && s == null;) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						s = inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
		}
		return s;
	}

	private String getWifiIpAddress() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo di = wifiManager.getDhcpInfo();
		if(di == null) return null;
		int ip = di.ipAddress;
		String s = "";
		int i = 0;
		while(i < 4) {
			s += (ip >> i*8) & 0xff;
			if(i<3) s += ".";
			i++;
		}
		return s;
	}

	/**
	 * The platform reports the SSID wrapped in double quotes, so all quote characters are removed,
	 * turning "\"HomeNet\"" into "HomeNet". Returns null without connection info.
	 */
	private String getSSID() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if(info == null) return null;
		String ssid = info.getSSID();
		if(ssid != null) ssid = ssid.replaceAll("\"","");
		return ssid;
	}

	private String getBroadcastAddress() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo di = wifiManager.getDhcpInfo();
		if(di == null) return null;
		int network = di.ipAddress & di.netmask;
		int broadcast = network | ~(di.netmask);
		String s = "";
		int i = 0;
		while(i < 4) {
			s += (broadcast >> i*8) & 0xff;
			if(i<3) s += ".";
			i++;
		}
		return s;
	}

	private void log(String msg) {
		Log.v("ClockWidget",msg);
	}

	/**
	 * Posts the toast to the main-thread handler, so it may be called from any thread. The string
	 * is final because the Runnable captures it.
	 */
	void show_toast(final String s) {
		handler.post(new Runnable() {
			public void run() {
				new MyToast(activity,s).show();
			}
		});
	}

	/**
	 * Guards against calling finish twice, since several paths (dialog OK, cancel, onDestroy) may
	 * try to close the activity.
	 */
	void my_finish() {
		if(!isFinishing()) finish();
	}

	/**
	 * Pending brightness value while the write-settings permission screen is open; -1 means
	 * nothing is pending.
	 */
	int sys_brightness = -1;

	/**
	 * When nothing is pending and the app may write system settings, the value is written at once.
	 * Without permission, the value is stored as pending and the write-settings screen is opened;
	 * onActivityResult later replays it. While a value is pending, further calls only replace it,
	 * so the latest seekbar position is the one applied.
	 */
	void set_system_brightness(int x) {
		if(sys_brightness != -1) {
			if(x != sys_brightness) sys_brightness = x;
			return;
		}
		log("set_system_brightness:  x = "+x);
		if(!Settings.System.canWrite(this)) {
			sys_brightness = x;
			Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			Uri uri = Uri.parse("package:" + package_name);
			i.setData(uri);
			startActivityForResult(i,WRITE_SETTINGS_REQUEST);
			return;
		}
		Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,x);
		// A positive level switches the brightness mode to manual. Zero or below, such as the -254
		// the display seekbar sends, switches to automatic.
		if(x > 0) Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		else Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		return;
	}

	/**
	 * Waits for the command to finish; see the two-argument form.
	 */
	boolean run_su(String cmd) {
		return run_su(cmd,false);
	}

	/**
	 * Runs the command through "su -c". With no_wait false, it waits and returns true only on exit
	 * code 0, showing a toast otherwise. With no_wait true, it returns true as soon as the process
	 * starts, without checking the exit code. Any exception, such as a missing su binary, returns
	 * false.
	 */
	boolean run_su(String cmd,boolean no_wait) {
		boolean res = false;
		String[] c = {"su","-c",cmd};
		log("su -c "+cmd);
		try {
			Process proc = Runtime.getRuntime().exec(c);
			if(!no_wait && proc.waitFor() != 0) {
				Toast.makeText(activity,"Root access denied",Toast.LENGTH_SHORT).show();
			} else res = true;
		} catch(Exception e) {}
		return res;
	}

	/**
	 * Runs the command without su and returns true only when it exits with 0. Runtime.exec(String)
	 * splits on whitespace and uses no shell, so pipes and semicolons are not interpreted. Any
	 * exception returns false.
	 */
	boolean exec_cmd(String cmd) {
		boolean res = false;
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			int exit_code = p.waitFor();
			if(exit_code == 0) res = true;
		} catch(Exception e) {}
		return res;
	}

	/**
	 * Passes the file path and title as extras to FileViewerActivity, which displays the file.
	 */
	private void show_text_file(File f, String title) {
		Bundle bndl = new Bundle();
		bndl.putString("file_name",f.getPath());
		bndl.putString("title",title);
		Intent i = new Intent(this,FileViewerActivity.class);
		i.putExtras(bndl);
		startActivity(i);
	}

	/**
	 * LogcatActivity gets the command to show through the "cmd" extra; show_ps uses the same
	 * screen with "ps".
	 */
	private void show_logcat() {
		Intent intent = new Intent(this, LogcatActivity.class);
		intent.putExtra("cmd", "logcat");
		startActivity(intent);
	}

	private void show_ps() {
		Intent intent = new Intent(this, LogcatActivity.class);
		intent.putExtra("cmd", "ps");
		startActivity(intent);
	}

	/**
	 * Sets the adb TCP port to 5555 and restarts adbd, all in one su shell command. The toast
	 * shows each of the three commands on its own line.
	 */
	boolean adb_over_wlan() {
		String cmd = "setprop service.adb.tcp.port 5555;stop adbd;start adbd";
		show_toast(cmd.replaceAll(";","\n"));
		return run_su(cmd);
	}

	/**
	 * Fetches time over SNTP on a background thread and sets the device clock with date through
	 * su. Only the resulting toast reaches the UI, through the handler.
	 */
	private void set_system_time() {
		new MyThread() {
			public void run() {
				// The date is formatted in UTC as month, day, hour, minute, then seconds after the
				// dot. This is the argument shape that "date -s" is given below; -u makes date read it
				// as UTC, not as local time.
				SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm.ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

				SntpClient sc = new SntpClient();
				// Gives up after a 5000 ms timeout and shows the client's error text.
				if(!sc.requestTime("time1.google.com",5000)) {
					show_toast(sc.getError());
					return;
				}

				long ntpTime = sc.getNtpTime();
				long ref = sc.getNtpTimeReference();
				long now = SystemClock.elapsedRealtime();
				// Adds the time elapsed since the SNTP reply to the server time. For example,
				// ntpTime 1,000,000 with ref 5,000 and now 5,250 gives 1,000,250.
				long current = ntpTime + (now - ref);
				long time1 = System.currentTimeMillis();

				String s = sdf.format(current);
				String cmd = "/vendor/bin/date -u -s " + s;
				// Because no_wait is true, success here means only that su started, not that date
				// accepted the time.
				if(run_su(cmd,true)) {
					// Shows how far the device clock was from the SNTP time. If current is
					// 1,000,250 and time1 is 1,000,000, the toast reads "Correction: 250 msec",
					// meaning the device clock was behind.
					s = format("Correction: %d msec",current-time1);
					show_toast(s);
				} else {
					show_toast("date -s failed.");
				}
			}
		}.start();
	}

	/**
	 * "reboot -p" powers the device off instead of restarting it; run_su waits for its exit code.
	 */
	void poweroff() {
		String cmd = "reboot -p";
		run_su(cmd);
	}

	/**
	 * Shows a radio group for the reboot target, with the normal system preselected. The positive
	 * button reboots into the chosen target and the negative button powers off.
	 */
	private void reboot() {
		MyDialog dialog = new MyDialog(this,"Reboot/Poweroff");
		View v = dialog.setView(R.layout.reboot_layout);

		final RadioGroup radio_grp = v
				.findViewById(R.id.radio_group);
		radio_grp.check(R.id.radio_system);

		dialog.setPositiveButton("Reboot",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				String cmd = "reboot";
				int checked = radio_grp.getCheckedRadioButtonId();
				// cmd starts as plain "reboot", so an unchecked group or an unknown id still
				// reboots into the system.
				switch(checked) {
				case R.id.radio_system:
					cmd = "reboot";
					break;
				case R.id.radio_bootloader:
					cmd = "reboot bootloader";
					break;
				case R.id.radio_recovery:
					cmd = "reboot recovery";
					break;
				}
				run_su(cmd);
			}
		});
		dialog.setNegativeButton("Poweroff",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				poweroff();
			}
		});
		dialog.show();
	}

	/**
	 * Writes 1 or 0 to the global ADB_ENABLED setting to switch USB debugging on or off.
	 */
	private void usb_debugging(boolean on) {
		if(on) {
			Settings.Global.putInt(getContentResolver(),Settings.Global.ADB_ENABLED,1);
		} else {
			Settings.Global.putInt(getContentResolver(),Settings.Global.ADB_ENABLED,0);
		}
	}

	/**
	 * Sends a magic packet to a fixed broadcast and MAC address, unlike wol_dialog, which asks for
	 * both values.
	 */
	private void wake_on_lan() {
		WakeOnLan w =new WakeOnLan("192.168.178.255","00:00:5E:00:53:01");
		if(w.wakeup()) {
			show_toast("Magic packet sent successfully.");
		} else {
			show_toast(w.getError());
		}
	}

	/**
	 * Configures the ClockImage used by the preview. Only the font comes from preferences; seconds
	 * are always shown, the leading zero is always hidden and the colour is always the fixed light
	 * green.
	 */
	private void update_clock() {
		String font = prefs.getString("clock_font","Roboto-Light");
		ci.setFont(font);
		ci.setShowSeconds(true);
		ci.setShowLeadingZero(false);

		int font_color = 0xffc0ffc0;
		ci.setColor(font_color);
	}

	/**
	 * provider and smtp are parallel arrays. The chosen index picks a "host:port" string that is
	 * split at the colon into the two edit fields, so each smtp entry must contain exactly one
	 * colon.
	 */
	private void select_string_dialog(
			String title,
			final EditText server_edit,
			final EditText port_edit,
			final String[] provider,
			final String[] smtp) {
		MyDialog dialog = new MyDialog(this,title);
		dialog.setItems(provider,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int i) {
				String[] s = smtp[i].split(":");
				server_edit.setText(s[0]);
				port_edit.setText(s[1]);
			}
		});
		dialog.show();
	}

	/**
	 * Edits SMS display, mail forwarding flags and SMTP account settings. OK stores them and
	 * notifies the widget; "Test Email" stores them too and then sends a test message.
	 */
	public void config_notification_dialog() {
		String[] provider = {
				"T-Online",
				"Google",
				"Yahoo",
				"GMX",
				"1&1",
				"Arcor",
				"Web.de",
				"Freenet",
		};
		String[] smtp = {
				"smtpmail.t-online.de:25",
				"smtp.googlemail.com:465",
				"smtp.mail.yahoo.com:465",
				"mail.gmx.net:25",
				"smtp.1und1.de:25",
				"postman.arcor.de:25",
				"smtp.web.de:25",
				"mx.freenet.de:25",
				};
		boolean has_recv_sms = permission_handler.hasPermission("android.permission.RECEIVE_SMS");
		boolean has_read_state = permission_handler.hasPermission("android.permission.READ_PHONE_STATE");
		boolean toast_sms = prefs.getBoolean("toast_sms",false);
		boolean email_sms = prefs.getBoolean("email_sms",true);
		boolean email_calls = prefs.getBoolean("email_calls",true);
		String s = prefs.getString("email_server",server_name);
		String port_default = prefs.getString("email_port",port_name);
		// An older stored value may hold "host:port" in email_server. In that case the port part
		// replaces the stored port, so "mail.example:587" shows host "mail.example" and port 587.
		if(s.contains(":")) {
			String[] strings = s.split(":");
			s = strings[0];
			port_default = strings[1];
		}
		String account_default = prefs.getString("email_account",account_name);
		String password_default = prefs.getString("email_password","");
		String recipient_default = prefs.getString("email_recipient",account_name);

		final MyDialog dialog = new MyDialog(this,"Benachrichtungen");
		View v = dialog.setView(R.layout.config_email);

		TextView email_text = v.findViewById(R.id.email_text);
		email_text.setText("Email-Weiterleitung");

		// The SMS checkboxes are disabled without RECEIVE_SMS, and their labels say so; the calls
		// checkbox is never disabled.
		final CheckBox cb1 = v.findViewById(R.id.notify_sms);
		dialog.setButtonDrawable(cb1);
		cb1.setChecked(toast_sms);
		cb1.setEnabled(has_recv_sms);
		if(has_recv_sms) cb1.setText("  SMS anzeigen");
		else cb1.setText("  SMS anzeigen (keine Berechtigung)");

		final CheckBox cb2 = v.findViewById(R.id.email_sms);
		dialog.setButtonDrawable(cb2);
		cb2.setChecked(email_sms);
		cb2.setEnabled(has_recv_sms);
		if(has_recv_sms) cb2.setText("  SMS");
		else cb2.setText("  SMS (keine Berechtigung)");

		final CheckBox cb3 = v.findViewById(R.id.email_calls);
		dialog.setButtonDrawable(cb3);
		cb3.setChecked(email_calls);

		TextView server_title = v.findViewById(R.id.server_title);
		// Moving focus to the title keeps the first edit field from taking focus and opening the
		// keyboard when the dialog opens.
		server_title.setFocusableInTouchMode(true);
		server_title.requestFocus();

		final EditText server_edit = v.findViewById(R.id.server_edit);
		server_edit.setText(s);

		final ImageView server_button = v.findViewById(R.id.server_button);

		final EditText port_edit = v.findViewById(R.id.port_edit);
		port_edit.setText(port_default);

		server_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				select_string_dialog("Mail Provider",server_edit,port_edit,provider,smtp);
			}
		});

		final EditText account_edit = v.findViewById(R.id.account_edit);
		account_edit.setText(account_default);

		final EditText password_edit = v.findViewById(R.id.password_edit);
		password_edit.setText(password_default);

		final EditText recipient_edit = v.findViewById(R.id.recipient_edit);
		recipient_edit.setText(recipient_default);

		dialog.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int id) {
					SharedPreferences.Editor e = prefs.edit();
					e.putBoolean("toast_sms",cb1.isChecked());
					e.putBoolean("email_sms",cb2.isChecked());
					e.putBoolean("email_calls",cb3.isChecked());
					e.putString("email_server",server_edit.getText().toString());
					e.putString("email_account",account_edit.getText().toString());
					e.putString("email_port",port_edit.getText().toString());
					e.putString("email_password",password_edit.getText().toString());
					e.putString("email_recipient",recipient_edit.getText().toString());
					// commit writes synchronously, so the widget reads the new values when it
					// receives the broadcast sent right after.
					e.commit();
					update_clock();
					sendBroadcast(update_intent);
				}
			});

		// Stores the same fields as OK, so a successful test leaves working settings saved, then
		// sends from the values in the fields.
		dialog.setNegativeButton("Test Email",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d,int id) {
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("toast_sms",cb1.isChecked());
				e.putBoolean("email_sms",cb2.isChecked());
				e.putBoolean("email_calls",cb3.isChecked());
				e.putString("email_server",server_edit.getText().toString());
				e.putString("email_account",account_edit.getText().toString());
				e.putString("email_port",port_edit.getText().toString());
				e.putString("email_password",password_edit.getText().toString());
				e.putString("email_recipient",recipient_edit.getText().toString());
				e.commit();
				String host = server_edit.getText().toString();
				String port = port_edit.getText().toString();
				String account = account_edit.getText().toString();
				String password = password_edit.getText().toString();
				String recipient = recipient_edit.getText().toString();

				String body = app_name;
				final Email m = new Email();
				m.setUser(account);
				m.setPassword(password);
				m.setHost(host);
				m.setPort(port);
				m.setTo(recipient);
				m.setFrom(account);
				m.setSubject("Test Email from "+app_name);
				m.setBody(body);

				// Sending runs on a MyThread off the UI thread. Failure and exceptions both end in
				// a toast and a log line.
				new MyThread() {
					public void run() {
						String s;
						try {
							if(!m.send()) {
								s = "Email Delivery failed.";
							} else {
								s = "Email has been sent successfully.";
							}
						} catch(Exception e) {
							s = "Exception:\n" + e.toString();
						}
						show_toast(s);
						log(s);
					}
				}.start();
			}
		});

		dialog.show();
	}

	/**
	 * Edits which clock parts are shown and the font. Font changes apply at once, while the
	 * checkbox values are stored only on OK.
	 */
	public void config_layout_dialog() {
		boolean show_seconds = prefs.getBoolean("show_seconds",false);
		boolean show_leading_zero = prefs.getBoolean("show_leading_zero",false);
		boolean show_date = prefs.getBoolean("show_date1",true);
		boolean show_battery = prefs.getBoolean("show_battery",false);
		boolean show_battery_text = prefs.getBoolean("show_battery_text",false);
		boolean show_volume = prefs.getBoolean("show_volume",false);
		boolean show_extra = prefs.getBoolean("show_extra",false);
		MyDialog dialog = new MyDialog(this,"Layout");
		View v = dialog.setView(R.layout.config_layout);

		final CheckBox cb_sec = v.findViewById(R.id.show_seconds);
		cb_sec.setChecked(show_seconds);
		final CheckBox cb_date = v.findViewById(R.id.show_date);
		cb_date.setChecked(show_date);
		final CheckBox cb_zero = v.findViewById(R.id.show_zero);
		cb_zero.setChecked(show_leading_zero);
		final CheckBox cb_battery_text = v.findViewById(R.id.show_battery_text);
		cb_battery_text.setChecked(show_battery_text);
		final CheckBox cb_battery = v.findViewById(R.id.show_battery);
		cb_battery.setChecked(show_battery);
		final CheckBox cb_volume = v.findViewById(R.id.show_volume);
		cb_volume.setChecked(show_volume);
		final CheckBox cb_extra = v.findViewById(R.id.show_extra);
		cb_extra.setChecked(show_extra);
		// The extra checkbox can only be changed in developer mode, but its stored value is still
		// written back on OK.
		cb_extra.setEnabled(developer_mode);

		String clock_font = prefs.getString("clock_font","Roboto-Light");
		Spinner font_spinner = v.findViewById(R.id.spinner_font);
		List<String> font_list = new ArrayList<String>();
		font_list.add("Roboto-Thin");
		font_list.add("Roboto-Light");
		font_list.add("Roboto-Condensed");
		font_list.add("Roboto-Regular");
		font_list.add("AndroidClock");
		font_list.add("NotoSans-Regular");
		font_list.add("Trebuchet");
		font_list.add("Comic");
		font_list.add("Default");
		font_list.add("Monospace");
		SpinnerAdapter font_adapter = new SpinnerAdapter(
				this,font_list);
		font_adapter.setStyle(dialog_style);
		font_spinner.setAdapter(font_adapter);
		// Finds the index of the saved font. When the saved name is not in the list, i ends at
		// getCount() and the spinner keeps its default first entry.
		int i = 0;
		while(i < font_adapter.getCount()) {
			if(font_adapter.getItem(i).equals(clock_font)) break;
			i += 1;
		}
		if(i < font_adapter.getCount()) font_spinner.setSelection(i);
		// Each selection commits the font, notifies the widget and redraws the preview at full
		// screen width and 60 dp high, the same size the timer uses.
		font_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				String font = parent.getItemAtPosition(pos).toString();
				SharedPreferences.Editor e = prefs.edit();
				e.putString("clock_font",font);
				e.commit();
				update_clock();
				sendBroadcast(update_intent);
				int w = screen_width;
				int h = DipToPixels(60);
				ci.build(new Date(),w,h);
				clockImageView.setImageBitmap(ci.getBitmap());
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		dialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int id) {
						SharedPreferences.Editor e = prefs.edit();
						e.putBoolean("show_date1",cb_date.isChecked());
						e.putBoolean("show_seconds",cb_sec.isChecked());
						e.putBoolean("show_leading_zero",cb_zero.isChecked());
						e.putBoolean("show_battery",cb_battery.isChecked());
						e.putBoolean("show_battery_text",cb_battery_text.isChecked());
						e.putBoolean("show_volume",cb_volume.isChecked());
						e.putBoolean("show_extra",cb_extra.isChecked());
						e.commit();
						update_clock();
						sendBroadcast(update_intent);
						dialog.dismiss();
					}
				});

		// Opens the colour picker with the saved clock colour; the result comes back as
		// PICK_TEXT_COLOR_REQUEST in onActivityResult.
		dialog.setNegativeButton(
				getResources().getString(R.string.text_color),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						int clock_color = prefs.getInt("clock_color",Color.WHITE);
						Bundle b = new Bundle();
						b.putString("title","Textfarbe");
						b.putInt("color",clock_color);
						Intent i = new Intent(activity,ColorPickerActivity.class);
						i.putExtras(b);
						startActivityForResult(i,PICK_TEXT_COLOR_REQUEST);
					}
				});

		dialog.show();
	}

	/**
	 * Edits the phone number shown in the info text and stored under phone_number.
	 */
	void config_phone_number_dialog() {
		MyDialog dialog = new MyDialog(this,"Telefonnummer");

		final EditText edit = dialog.newEditText();
		edit.setPadding(20,20,20,20);
		edit.setTypeface(Typeface.MONOSPACE);
		edit.setTextSize(18);
		String s = prefs.getString("phone_number","");
		edit.setText(s);
		dialog.setView(edit);

		dialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						String s = edit.getText().toString();
						// Typing a single "." stores the number that onCreate checks to turn on
						// developer mode; the mode takes effect the next time onCreate runs.
						if(s.equals(".")) s = "0170 0000000";
						edit.setText(s);
						SharedPreferences.Editor e = prefs.edit();
						e.putString("phone_number",s);
						e.commit();
						sendBroadcast(update_intent);
						// Rebuilds the info text with the same lines and order as onCreate:
						// number, SSID, IP address. Each line is added only when present.
						if(ssid != null) {
							if(!s.equals("")) s += "\n";
							s += ssid;
						}
						if(ipaddr != null) {
							if(!s.equals("")) s += "\n";
							s += ipaddr;
						}
						infoTextView.setText(s);
					}
				});

		dialog.setNegativeButton("Abbrechen",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					}
				});
		dialog.show();
	}

	/**
	 * Without overlay permission, it only explains the need and offers the system screen. Cancel
	 * also stores ask_overlay_permission false so the question is not repeated.
	 */
	void config_night_dialog() {
		if(!Settings.canDrawOverlays(this)) {
			MyDialog dialog = new MyDialog(this,"Nachtmodus");
			dialog.setMessage(
					"Zum automatischen Start der Digitaluhr beim Auflegen " +
					"des Handys auf die Ladestation muss die Funktion '" +
					"Über anderen Apps einblenden' zugelassen werden. " +
					"Wählen Sie hierzu im folgenden Systemdialog 'Digital Clock Widget' aus " +
					"und erteilen Sie die entsprechende Erlaubnis.");
			dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di,int id) {
					Uri uri = Uri.parse("package:"+package_name);
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,uri);
					startActivityForResult(intent,OVERLAY_PERMISSION_REQUEST);
				}
			});
			dialog.setNegativeButton("Abbrechen",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d,int id) {
					ask_overlay_permission = false;
					SharedPreferences.Editor e = prefs.edit();
					e.putBoolean("ask_overlay_permission",false);
					e.commit();
					sendBroadcast(update_intent);
				}
			});
			dialog.show();
			return;
		}

		// Defaults give a night span from 20:00 to 09:00 with auto start and calls allowed. The
		// end may be earlier than the begin, meaning the span crosses midnight.
		boolean auto_start = prefs.getBoolean("night_mode_auto_start",true);
		int begin_hour = prefs.getInt("night_mode_begin_hour",20);
		int begin_min = prefs.getInt("night_mode_begin_min",0);
		int end_hour = prefs.getInt("night_mode_end_hour",9);
		int end_min = prefs.getInt("night_mode_end_min",0);
		boolean allow_calls = prefs.getBoolean("night_mode_allow_calls",true);
		MyDialog dialog = new MyDialog(this,"Nachtmodus");
		View v = dialog.setView(R.layout.config_night);

		final CheckBox cb_auto_start = v.findViewById(R.id.cb_auto_start);
		dialog.setButtonDrawable(cb_auto_start);
		cb_auto_start.setChecked(auto_start);

		final CheckBox cb = v.findViewById(R.id.cb_allow_calls);
		dialog.setButtonDrawable(cb);
		cb.setChecked(allow_calls);

		final TimePicker begin_time_picker = v.findViewById(R.id.begin_time_picker);
		begin_time_picker.setIs24HourView(true);
		begin_time_picker.setHour(begin_hour);
		begin_time_picker.setMinute(begin_min);

		final TimePicker end_time_picker = v.findViewById(R.id.end_time_picker);
		end_time_picker.setIs24HourView(true);
		end_time_picker.setHour(end_hour);
		end_time_picker.setMinute(end_min);

		// Stores the picked times in 24-hour form along with both flags, then notifies the widget.
		dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d,int id) {
				int begin_hour,end_hour,begin_min,end_min;
				boolean auto_start,allow_calls;
				begin_hour = begin_time_picker.getHour();
				begin_min = begin_time_picker.getMinute();
				end_hour = end_time_picker.getHour();
				end_min = end_time_picker.getMinute();
				auto_start = cb_auto_start.isChecked();
				allow_calls = cb.isChecked();
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("night_mode_auto_start",auto_start);
				e.putInt("night_mode_begin_hour",begin_hour);
				e.putInt("night_mode_begin_min",begin_min);
				e.putInt("night_mode_end_hour",end_hour);
				e.putInt("night_mode_end_min",end_min);
				e.putBoolean("night_mode_allow_calls",allow_calls);
				e.commit();
				sendBroadcast(update_intent);
			}
		});

		dialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) {
			}
		});
		dialog.show();
	}

	/**
	 * Edits system brightness and the keep-screen-on mode. When finish is true, OK or cancel also
	 * closes the activity.
	 */
	public void config_display_dialog(final boolean finish) {
		String title = getResources().getString(R.string.display_settings);
		MyDialog dialog = new MyDialog(this,title);
		final WindowManager.LayoutParams wm_params;
		View v = dialog.setView(R.layout.config_display);

		final SeekBar seekbar = v.findViewById(R.id.seekbar1);
		final TextView value_text = v.findViewById(R.id.value1);

		wm_params = getWindow().getAttributes();
		// Window brightness is -1 when the window does not override it, which gives (int)(-254.5)
		// = -254 here.
		int x = (int)(wm_params.screenBrightness * 255.0f + 0.5f);
		int y = 256;
		try {
			y = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch(Exception e) {}
		// 256 marks that the system value could not be read; otherwise the system brightness (0 to
		// 255) replaces the window value.
		if(y != 256) x = y;
		// Shows the level as a percentage; for example, 128 shows "50". A negative level shows "A"
		// for automatic and puts the seekbar at 20.
		String s = format("%.0f",x*100f/255f);
		if(x < 0) {
			s = "A  ";
			x = 20;
		}
		value_text.setText(s);

		seekbar.setMax(255);
		seekbar.setProgress(x);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar s,int x,boolean b) {
				// Positions below 5 become -254, which set_system_brightness treats as automatic
				// mode and the label shows as "A".
				if(x < 5) x = -254;
				set_system_brightness(x);
				// Resetting the window override to -1 lets the system brightness just written take
				// effect on this screen.
				wm_params.screenBrightness = -1.0f;
				getWindow().setAttributes(wm_params);
				String s1 = format("%.0f",x*100f/255f);
				if(x < 0) s1 = "A  ";
				value_text.setText(s1);
			}
			public void onStartTrackingTouch(SeekBar s) {}
			public void onStopTrackingTouch(SeekBar s) {}
		});

		final RadioGroup radio_grp = v.findViewById(R.id.radio_group);
		// keep_screen_on stores 0 for never, 1 for while charging and 2 for always; the radio
		// group is mapped back to these numbers on OK.
		int mode = prefs.getInt("keep_screen_on",0);
		switch(mode) {
		case 0:
			radio_grp.check(R.id.radio_never);
			break;
		case 1:
			radio_grp.check(R.id.radio_charging);
			break;
		case 2:
			radio_grp.check(R.id.radio_always);
			break;
		}

		dialog.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					int m;
					SharedPreferences.Editor e = prefs.edit();
					m = radio_grp.getCheckedRadioButtonId();
					switch(m) {
					case R.id.radio_never:
						e.putInt("keep_screen_on",0);
						break;
					case R.id.radio_charging:
						e.putInt("keep_screen_on",1);
						break;
					case R.id.radio_always:
						e.putInt("keep_screen_on",2);
						break;
					}
					e.commit();
					sendBroadcast(update_intent);
					if(finish) my_finish();
				}
			});

		// Opens the colour picker with the saved background colour; the result sets a solid
		// wallpaper in onActivityResult.
		dialog.setNegativeButton("Hintergrund",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						int color = prefs.getInt("display_color",0xff406080);
						Bundle b = new Bundle();
						b.putString("title","Background");
						b.putInt("color",color);
						Intent i = new Intent(activity,ColorPickerActivity.class);
						i.putExtras(b);
						startActivityForResult(i,PICK_DISPLAY_COLOR_REQUEST);
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) {
				if(finish) my_finish();
			}
		});
		dialog.show();
	}

	/**
	 * Sets ring, media and alarm volumes live from seekbars and applies the ringer mode on OK.
	 * When finish is true, closing the dialog closes the activity.
	 */
	public void config_audio_dialog(final boolean finish) {
		String title = getResources().getString(R.string.volume);
		MyDialog dialog = new MyDialog(this,title);
		// Auto-dismiss is off so "reset" can restore values while the dialog stays open; OK
		// therefore dismisses explicitly.
		dialog.setAutoDismiss(false);
		View v = dialog.setView(R.layout.config_audio);
		final AudioManager audio_manager;
		audio_manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringer_mode = audio_manager.getRingerMode();

		final RadioGroup radio_grp = v.findViewById(R.id.radio_group);
		switch(ringer_mode) {
		case AudioManager.RINGER_MODE_SILENT:
			radio_grp.check(R.id.radio_silent);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			radio_grp.check(R.id.radio_vibrate);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			radio_grp.check(R.id.radio_normal);
			break;
		}

		// The stream, label and view-id arrays are parallel and index 0 to 2 must match across all
		// of them. The loop count of 3 assumes this length.
		final int[] stream = {
				AudioManager.STREAM_RING,
				AudioManager.STREAM_MUSIC,
				AudioManager.STREAM_ALARM };
		String[] seekbar_text = {
				"Klingelton",
				"Medien",
				"Alarm" };
		int[] seekbar_id = {
				R.id.seekbar1,
				R.id.seekbar2,
				R.id.seekbar3 };
		int[] text1_id = {
				R.id.textview1,
				R.id.textview2,
				R.id.textview3 };
		int[] text2_id = {
				R.id.value1,
				R.id.value2,
				R.id.value3 };
		for(int i=0; i<3; i++) {
			int max = audio_manager.getStreamMaxVolume(stream[i]);
			int x;
			x = audio_manager.getStreamVolume(stream[i]);
			SeekBar seekbar = v.findViewById(seekbar_id[i]);
			seekbar.setMax(max);
			seekbar.setProgress(x);
			TextView text1_view = v.findViewById(text1_id[i]);
			TextView text2_view = v.findViewById(text2_id[i]);
			text1_view.setText(seekbar_text[i]);
			text2_view.setText(format("%d",x));
			// Copies the loop index into a final local so each listener knows which stream it
			// controls.
			final int index = i;
			final TextView value_text = text2_view;
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// The volume changes at once while dragging; flag 0 shows no system volume panel.
				public void onProgressChanged(SeekBar s,int x,boolean b) {
					value_text.setText(format("%d",x));
					if(index == 0)
						audio_manager.setStreamVolume(AudioManager.STREAM_RING,x,0);
					if(index == 1)
						audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC,x,0);
					if(index == 2)
						audio_manager.setStreamVolume(AudioManager.STREAM_ALARM,x,0);
				}
				public void onStartTrackingTouch(SeekBar s) {}
				public void onStopTrackingTouch(SeekBar s) {}
			});
		}
		dialog.setPositiveButton("ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						int checked = radio_grp.getCheckedRadioButtonId();
						switch(checked) {
						case R.id.radio_silent:
							audio_manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							break;
						case R.id.radio_vibrate:
							audio_manager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							break;
						case R.id.radio_normal:
							audio_manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							break;
						}
						// Stores the three seekbar positions as volume-0 to volume-2 for the reset
						// button.
						SharedPreferences.Editor e = prefs.edit();
						int n = 3;
						for(int i=0; i<n; i++) {
							SeekBar seekbar = v.findViewById(seekbar_id[i]);
							int x = seekbar.getProgress();
							e.putInt("volume-"+i,x);
						}
						e.commit();
						sendBroadcast(update_intent);
						dialog.dismiss();
						if(finish) my_finish();
					}
				});
		// Restores the volumes stored by OK. -1 means none was stored yet, so that seekbar stays
		// put. setProgress fires the change listener, which applies the volume.
		dialog.setNegativeButton("reset",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					int n = 3;
					for(int i=0; i<n; i++) {
						SeekBar seekbar = v.findViewById(seekbar_id[i]);
						int x = prefs.getInt("volume-"+i,-1);
						if(x != -1) seekbar.setProgress(x);
					}
				}
			});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) {
				if(finish) my_finish();
			}
		});
		dialog.show();
	}

	/**
	 * Prefills the address with the current Wi-Fi broadcast address, falling back to the saved one
	 * only when there is no DHCP info.
	 */
	private void wol_dialog() {
		String ip_default = getBroadcastAddress();
		if(ip_default == null) ip_default = prefs.getString("wol_ip","");
		String mac_default = prefs.getString("wol_mac","");

		final MyDialog dialog = new MyDialog(this,"Wake On Lan");
		View v = dialog.setView(R.layout.dialog_wol);

		final EditText ip_edit = v.findViewById(R.id.ip_edit);
		ip_edit.setText(ip_default);
		final EditText mac_edit = v.findViewById(R.id.mac_edit);
		mac_edit.setText(mac_default);

		dialog.setPositiveButton("Wake Up",
			new DialogInterface.OnClickListener() {
				// Stores both values, then sends the packet on a MyThread and reports the result
				// by toast.
				public void onClick(DialogInterface dialog,int id) {
					String ip = ip_edit.getText().toString();
					String mac = mac_edit.getText().toString();
					SharedPreferences.Editor e = prefs.edit();
					e.putString("wol_ip",ip);
					e.putString("wol_mac",mac);
					e.commit();
					sendBroadcast(update_intent);
					new MyThread() {
						public void run() {
							String s;
							WakeOnLan w = new WakeOnLan(ip,mac);
							s = "Packet sent successfully.";
							if(!w.wakeup()) s = w.getError();
							show_toast(s);
						}
					}.start();
					dialog.dismiss();
				}
			});
		dialog.setNegativeButton("Cancel",null);
		dialog.show();
	}

	/**
	 * Toggles root access. OK stores the flag and restarts the activity so the menu and power icon
	 * are rebuilt for the new value.
	 */
	public void config_root_dialog() {
		root_access = prefs.getBoolean("root_access",false);

		MyDialog dialog = new MyDialog(this,"Root");

		final CheckBox cb_root = dialog.newCheckBox();
		cb_root.setText("  Root-Zugriff erlauben");
		cb_root.setChecked(root_access);
		dialog.setView(cb_root);
		dialog.setViewPadding(5,0,0,0);

		dialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						root_access = cb_root.isChecked();
						SharedPreferences.Editor e = prefs.edit();
						e.putBoolean("root_access",root_access);
						e.commit();
						sendBroadcast(update_intent);
						restart_activity();
					}
				});

		dialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) {
			}
		});
		dialog.show();
	}

	/**
	 * Routes to runtime permissions, overlay permission, notification policy access or the root
	 * setting. For the first three, a toast appears when access is already granted.
	 */
	public void config_permissions_dialog() {
		MyDialog dialog = new MyDialog(this,"Berechtigungen");

		String[] s = new String[4];
		s[0] = "Android Permissions";
		s[1] = "Einblendung über Apps";
		s[2] = "Bitte nicht stören";
		s[3] = "Root-Zugriff erlauben";
		dialog.setItems(s,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int i) {
				dialog.dismiss();
				switch(i) {
				case 0: {
						// check_permissions returns 0 when nothing is missing, as the same test in
						// onCreate relies on.
						int x = permission_handler.check_permissions();
						if(x == 0) {
							show_toast("Berechtigungen bereits erteilt.");
						} else {
							permission_handler.request_permissions();
						}
					} break;
				case 1: {
						boolean can_draw = Settings.canDrawOverlays(ClockWidgetControl.this);
						if(can_draw) {
							show_toast("Berechtigung bereits erteilt.");
						} else {
							Uri uri = Uri.parse("package:"+package_name);
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,uri);
							startActivity(intent);
						}
					} break;
				case 2: {
						NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
						boolean can_access = mNotificationManager.isNotificationPolicyAccessGranted();
						if(can_access) {
							show_toast("Berechtigung bereits erteilt.");
						} else {
							Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
							startActivity(intent);
						}
					} break;
				case 3: {
						config_root_dialog();
					} break;
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) {
			}
		});
		dialog.show();
	}

	/**
	 * The item index picks the sub-dialog. Display and audio are opened with finish false, so the
	 * activity stays open after them.
	 */
	public void config_settings_dialog() {
		MyDialog dialog = new MyDialog(this,"Einstellungen");

		String[] s = new String[5];
		s[0] = "Layout";
		s[1] = "Display";
		s[2] = "Audio";
		s[3] = "Nachtmodus";
		s[4] = "Telefonnummer";
		dialog.setItems(s,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int i) {
				dialog.dismiss();
				switch(i) {
				case 0:
					config_layout_dialog();
					break;
				case 1:
					config_display_dialog(false);
					break;
				case 2:
					config_audio_dialog(false);
					break;
				case 3:
					config_night_dialog();
					break;
				case 4:
					config_phone_number_dialog();
					break;
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) {
			}
		});
		dialog.show();
	}

	/**
	 * Offers the file explorer, the app list, a printer status query and Wake on LAN.
	 */
	public void system_dialog() {
		final MyDialog dialog = new MyDialog(this,"System");
		dialog.setItems(new String[] {"Datei Explorer","App Liste","Printer Status","Wake on Lan"},
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					Intent i;
					switch(which) {
					case 0:
						i = new Intent(activity,ExplorerActivity.class);
						// The explorer starts in the app's files directory. A picked path comes
						// back through PICK_FILE_REQUEST and is shown as a toast.
						i.putExtra("file_path",program_folder.getPath());
						startActivityForResult(i,PICK_FILE_REQUEST);
						break;
					case 1:
						i = new Intent(activity,AppListActivity.class);
						startActivity(i);
						my_finish();
						break;
					case 2:
						// Runs "lpq" on a fixed host and port through XClient on a MyThread; the
						// reply text is shown as a toast.
						XClient x = new XClient();
						x.setHost("printer.example");
						x.setPort(9668);
						new MyThread() {
							public void run() {
								String s;
								s = x.runCmd("lpq");
								show_toast(s);
							}
						}.start();
						break;
					case 3:
						wol_dialog();
						break;
					}
				}
			});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) {
			}
		});
		dialog.show();
	}

	/**
	 * Root-only tools. The SSH entry's label depends on whether sshd.pid exists in sd_root when
	 * the dialog opens.
	 */
	public void root_dialog() {
		MyDialog dialog = new MyDialog(this,"Root");

		File file = new File(sd_root,"sshd.pid");
		String[] s = new String[6];
		s[0] = "Reboot/Poweroff";
		if(file.exists()) s[1] = "Stop SSH";
		else s[1] = "Start SSH";
		s[2] = "Logcat";
		s[3] = "PS";
		s[4] = "ADB WLAN";
		s[5] = "SNTP";
		dialog.setItems(s,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int i) {
				switch(i) {
				case 0:
					reboot();
					break;
				case 1:
					// The pid file is checked again on click, so the command follows the current
					// state even if the label is out of date.
					File file = new File(sd_root,"sshd.pid");
					String cmd;
					if(file.exists()) {
						cmd = "/data/ssh/sshd_stop";
					} else {
						cmd = "/data/ssh/sshd_start";
					}
					String[] c1 = {"su","-c",cmd};
					try {
						sshd_process = Runtime.getRuntime().exec(c1);
					} catch(Exception e) {}
					break;
				case 2:
					show_logcat();
					break;
				case 3:
					show_ps();
					break;
				case 4:
					adb_over_wlan();
					break;
				case 5:
					set_system_time();
					break;
				default:
					break;
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) {
			}
		});
		dialog.show();
	}

	/**
	 * Developer tools run through su or system intents. The first two close the activity after
	 * starting their command.
	 */
	public void developer_dialog() {
		MyDialog dialog = new MyDialog(this,"Developer");

		dialog.setItems(new String[] {"Stop DownloadManager","Kill sTrackService","Uninstall","Update"},
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					Intent i;
					switch(which) {
					case 0:
						show_toast("Clear Downloads Cache");
						run_su("pm clear com.android.providers.downloads");
						my_finish();
						break;
					case 1:
						show_toast("Stop sTracks Service");
						run_su("am force-stop com.cyratia.stracks_devel:DataServiceProcess");
						my_finish();
						break;
					case 2:
						Uri uri = Uri.parse("package:"+package_name);
						i = new Intent(Intent.ACTION_DELETE,uri);
						startActivity(i);
						break;
					case 3:
						// The update check runs on a MyThread against the development host and
						// then shows the update dialog.
						new MyThread() {
							public void run() {
								update.set_host("devel.example");
								update.updateRemoteVersion();
								update.update_dialog(false,-1.0f);
							}
						}.start();
						break;
					}
				}
			});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) {
			}
		});
		dialog.show();
	}

	/**
	 * Finds the TIMER_START receivers in the installed packages and sets the last one found as the
	 * explicit component. It then fires the broadcast through a PendingIntent with an empty
	 * fill-in intent. When finish_after is true, it also closes the activity.
	 */
	void restart_timer(boolean finish_after) {
		Intent i = new Intent("com.cyratia.clock_widget.TIMER_START");
		PackageManager pkg_manager = getPackageManager();
		List<ResolveInfo> l = pkg_manager.queryBroadcastReceivers(i,0);
		final Iterator<ResolveInfo> it = l.iterator();
		while(it.hasNext()) {
			ResolveInfo info = it.next();
			ComponentName c = new ComponentName(info.activityInfo.packageName,
							info.activityInfo.name);
			i.setComponent(c);
		}
		// FLAG_IMMUTABLE keeps the fill-in intent from changing the action or component. Errors
		// from send are ignored.
		PendingIntent pi = PendingIntent.getBroadcast(this,0,i,PendingIntent.FLAG_IMMUTABLE);
		try {
			pi.send(this,0,new Intent());
		} catch(Exception e) {
		}
		if(finish_after) my_finish();
	}

	/**
	 * Schedules a fresh copy of this activity 100 ms later and finishes the current one. The
	 * runnable runs on the main looper after this instance is gone.
	 */
	void restart_activity() {
		final Intent intent = new Intent(this,ClockWidgetControl.class);
		handler.postDelayed(new Runnable() {
			public void run() {
				startActivity(intent);
			}
		},100);
		finish();
	}

	void open_app_settings() {
		Uri uri = Uri.parse("package:"+package_name);
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,uri));
	}

	/**
	 * Initialises shared state, then either opens one shortcut (audio dialog or system settings)
	 * and returns early, or builds the full menu screen. Preferences, package name and
	 * update_intent are set before the shortcuts because the audio dialog uses them.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		log("Activity onCreate");

		MyDialog.setStyle(dialog_style);
		handler = new Handler();

		permission_handler = new PermissionHandler(this,app_name) {
			@Override
			public void showToast(String msg) {
				show_toast(msg);
			}
			@Override
			public void writeLog(String msg) {
				log(msg);
			}
		};
		permission_handler.setLanguage("Deutsch");
		permission_handler.add("android.permission.ACCESS_FINE_LOCATION");
		// Only location is registered here; check_permissions returns the number missing, and any
		// value above 0 triggers a request.
		int perms =	permission_handler.check_permissions();
		if(perms > 0) permission_handler.request_permissions();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		root_access = prefs.getBoolean("root_access",false);
		ask_overlay_permission = prefs.getBoolean("ask_overlay_permission",true);

		// Like restart_timer, it points the intent at the receiver found for its action, so
		// sendBroadcast reaches it as an explicit broadcast. If several receivers match, the last
		// one wins.
		update_intent = new Intent("com.cyratia.clock_widget.PREFERENCES_UPDATE");
		ComponentName c;
		PackageManager pkg_manager = getPackageManager();
		package_name = getPackageName();
		List<ResolveInfo> l = pkg_manager.queryBroadcastReceivers(update_intent,0);
		final Iterator<ResolveInfo> it = l.iterator();
		while(it.hasNext()) {
			ResolveInfo info = it.next();
			c = new ComponentName(info.activityInfo.packageName,
							info.activityInfo.name);
			update_intent.setComponent(c);
		}

		sd_root = Environment.getExternalStorageDirectory();
		program_folder = getFilesDir();
		relnotes_file = new File(program_folder,"Release-Notes.txt");
		Assets assets = new Assets(this);
		// Copies the bundled release notes into the files directory each time, so the viewer
		// always opens the copy that ships with the app.
		assets.copyFile("Release-Notes.txt",relnotes_file);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screen_width = display.getWidth();
		screen_height = display.getHeight();
		screen_height_dp = PixelsToDip(screen_height);
		screen_width_dp = PixelsToDip(screen_width);

		screen_dpi = getResources().getDisplayMetrics().densityDpi;
		screen_density = getResources().getDisplayMetrics().density;
		font_scale = getResources().getConfiguration().fontScale;

		telnum = prefs.getString("phone_number","");
		// Developer mode is derived only from the stored number, so changing the number takes
		// effect on the next onCreate.
		if(telnum.equals("0170 0000000")) developer_mode = true;
		ipaddr = getLocalIpAddress();
		ssid = getSSID();

		Bundle b = getIntent().getExtras();
		widget_id = AppWidgetManager.INVALID_APPWIDGET_ID;
		String param1 = null;
		if(b != null) {
			widget_id = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
			param1 = b.getString("param1");
		}
		// The widget can launch this activity with param1 "audio" to open only the volume dialog,
		// which closes the activity when done.
		if((param1 != null) && param1.equals("audio")) {
			config_audio_dialog(true);
			return;
		}
		// With "display", it opens the system settings screen and skips the layout, menu and
		// timer.
		if((param1 != null) && param1.equals("display")) {
			Intent i = new Intent(Settings.ACTION_SETTINGS);
			startActivity(i);
			return;
		}
		setContentView(R.layout.activity_main);

		listView = findViewById(R.id.list);

		PackageInfo pkg_info;
		// buildtime.txt holds seconds, so it is scaled to milliseconds; a missing value gives 0.
		long build_time= assets.getLong("buildtime.txt",0)*1000L;
		String version_name = "";
		int version_code = 0;
		try {
			pkg_info = pkg_manager.getPackageInfo(package_name,0);
			version_name = pkg_info.versionName;
			version_code = pkg_info.versionCode;
		} catch(Exception e) {}
		String fmt_str = "yyyy/MM/dd  HH:mm";
		build_string = new SimpleDateFormat(fmt_str).format(build_time);
		app_info = app_name + " " + version_name + "      " + build_string;

		String git_revision = assets.getString("revision.txt");
		// The version number passed to the updater is the version code divided by 100; for
		// example, code 123 becomes 1.23.
		update = new SoftwareUpdate(this,program_folder,
				"clockwidget","ClockWidget",version_code*0.01f) {
			@Override
			public void error_handler(String msg) {
				// A null message means nothing to report. Other errors offer a jump to the app's
				// details screen.
				if(msg == null) return;
				MyDialog dialog = new MyDialog(ClockWidgetControl.this,"Update Error");
				dialog.setMessage(msg);
				dialog.setPositiveButton("App Settings",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d,int id) {
						open_app_settings();
					}
				});
				dialog.setNegativeButton("Cancel",null);
				dialog.show();
			}
		};
		update.set_svn_revision(git_revision);
		update.set_build_time(build_string);
		update.set_host("update.example");

		clockImageView = findViewById(R.id.clock_image);
		powerImageView = findViewById(R.id.right_image);

		powerImageView.setAlpha(0.7f);
		// The power icon is kept in the layout but hidden without root, so its click listener is
		// never reached.
		if(!root_access) {
			powerImageView.setVisibility(ImageView.INVISIBLE);
		}
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if(v == infoTextView) showDeviceInfo();
				if(v == clockImageView) show_text_file(relnotes_file,app_info);
				if(v == powerImageView) reboot();
			}
		};
		// A long click resets the highlight to black and returns true, which stops the normal
		// click from also firing.
		View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				v.setBackgroundColor(Color.BLACK);
				return true;
			}
		};
		// Highlights on press and clears on release. It returns false so click and long-click
		// detection still receive the events.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				int action = m.getAction();
				if(action == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(Color.rgb(32,32,128));
				}
				if(action == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.BLACK);
				}
				return false;
			}
		};
		clockImageView.setOnClickListener(onClickListener);
		clockImageView.setOnLongClickListener(onLongClickListener);
		clockImageView.setOnTouchListener(onTouchListener);
		powerImageView.setOnClickListener(onClickListener);
		powerImageView.setOnTouchListener(onTouchListener);

		infoTextView = findViewById(R.id.info_text2);
		infoTextView.setOnClickListener(onClickListener);
		infoTextView.setOnLongClickListener(onLongClickListener);
		infoTextView.setOnTouchListener(onTouchListener);
		// The info line lists the number, SSID and IP address. Each is added only when present,
		// separated by newlines.
		String s = telnum;
		if(ssid != null) {
			if(!s.equals("")) s += "\n";
			s += ssid;
		}
		if(ipaddr != null) {
			if(!s.equals("")) s += "\n";
			s += ipaddr;
		}
		infoTextView.setText(s);

		ci = new ClockImage(this);
		update_clock();

		// Seven fixed entries plus one slot each for root and developer mode. n is reset to 7 so
		// the optional entries fill the extra slots in order.
		int n = 7;
		if(root_access) n += 1;
		if(developer_mode) n += 1;
		final String[] items = new String[n];
		items[0] = MENU_DIGITAL_CLOCK;
		items[1] = MENU_NIGHT_CLOCK;
		items[2] = MENU_ALARM;
		items[3] = MENU_SYSTEM;
		items[4] = MENU_APP_INFO;
		items[5] = MENU_PERMISSIONS;
		items[6] = MENU_SETTINGS;
		n = 7;
		if(root_access) items[n++] = MENU_ROOT;
		if(developer_mode) items[n++] = MENU_UPDATE;
		// Enlarges the text and colours the Update entry orange; all other entries are light
		// yellow.
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView text_view = (TextView)v;
				text_view.setTextSize(20);
				if(items[position].equals(MENU_UPDATE)) {
					text_view.setTextColor(0xffff8800);
				} else {
					text_view.setTextColor(0xffffffb0);
				}
				return v;
			}};
		listView.setAdapter(adapter);
		int c1 = 0xffb0b0b0;
		int c2 = 0xff404040;
		GradientDrawable gradientDrawable = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] {c1,c2 });
		listView.setDivider(gradientDrawable);
		listView.setDividerHeight(2);

		// Each branch compares the label and returns once it has handled the click. The clock
		// entries close this screen after starting the clock activity.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View v, int pos,long id) {
				if(items[pos].equals(MENU_DIGITAL_CLOCK)) {
					Intent i = new Intent(activity,DigitalClockActivity.class);
					i.putExtra("mode","day");
					startActivity(i);
					my_finish();
					return;
				}
				if(items[pos].equals(MENU_NIGHT_CLOCK)) {
					Intent i = new Intent(activity,DigitalClockActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("mode","night");
					startActivity(i);
					my_finish();
					return;
				}
				if(items[pos].equals(MENU_ALARM)) {
					Intent i;
					// From Android N on, the alarm list is opened; on older versions, the
					// set-alarm screen is opened instead.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						i = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
					else
						i = new Intent(AlarmClock.ACTION_SET_ALARM);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					return;
				}
				if(items[pos].equals(MENU_SYSTEM)) {
					system_dialog();
					return;
				}
				if(items[pos].equals(MENU_APP_INFO)) {
					Uri uri = Uri.parse("package:"+package_name);
					startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,uri));
					return;
				}
				if(items[pos].equals(MENU_PERMISSIONS)) {
					config_permissions_dialog();
					return;
				}
				if(items[pos].equals(MENU_SETTINGS)) {
					config_settings_dialog();
					return;
				}
				if(items[pos].equals(MENU_ROOT)) {
					root_dialog();
					return;
				}
				if(items[pos].equals(MENU_DEVELOPER)) {
					developer_dialog();
					return;
				}
				if(items[pos].equals(MENU_UPDATE)) {
					new MyThread() {
						public void run() {
							update.set_host("devel.example");
							update.updateRemoteVersion();
							update.update_dialog(false,-1.0f);
						}
					}.start();
				}
			}
		});

		// The start button exists only for widget configuration. Without a widget id it is removed
		// from the layout. With one, it returns RESULT_OK with the id so the host adds the widget.
		Button btn_start = findViewById(R.id.button_start);
		if(widget_id == AppWidgetManager.INVALID_APPWIDGET_ID) {
			ViewGroup parent = (ViewGroup) btn_start.getParent();
			parent.removeView(btn_start);
			btn_start.setVisibility(View.INVISIBLE);
		} else btn_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widget_id);
				setResult(RESULT_OK,intent);
				my_finish();
			}
		});

		// The timer runs for about 11.6 days (1,000,000,000 ms) and ticks once a second. Each tick
		// redraws the clock preview at full screen width and 60 dp high. onDestroy cancels it.
		cdt = new CountDownTimer(1000000000,1000) {
			public void onTick(long millisUntilFinished) {
				int w = screen_width;
				int h = DipToPixels(60);
				ci.build(new Date(),w,h);
				clockImageView.setImageBitmap(ci.getBitmap());
			}
			public void onFinish() {}
		};
		cdt.start();

		// When the release_notes flag is set, it is cleared and the notes are shown once;
		// otherwise an update check runs in the background instead.
		boolean show_relnotes;
		show_relnotes = prefs.getBoolean("release_notes",false);
		log("release_notes = "+show_relnotes);
		if(show_relnotes) {
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("release_notes",false);
			e.commit();
			show_text_file(relnotes_file,"Release Notes");
		} else {
			new MyThread() {
				public void run() {
					update.check();
				}
			}.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		log("Activity onActivityResult");
		// The write-settings and overlay screens report a cancelled result without data, so their
		// requests pass whatever the result. Every other result requires RESULT_OK and a non-null
		// data intent; anything else is dropped here.
		boolean permission_screen = requestCode == WRITE_SETTINGS_REQUEST || requestCode == OVERLAY_PERMISSION_REQUEST;
		if(resultCode != RESULT_OK && !permission_screen) return;
		if(data == null && !permission_screen) return;
		int x;

		// Shows the picked file path; a result without the file_path extra is ignored.
		if(requestCode == PICK_FILE_REQUEST) {
			if(data.hasExtra("file_path")) {
				String filePath = data.getStringExtra("file_path");
				show_toast(new File(filePath).getPath());
			}
			return;
		}
		// The colour picker returns its choice in "color1"; 0 is used if it is missing.
		if(requestCode == PICK_TEXT_COLOR_REQUEST) {
			x = data.getIntExtra("color1",0);
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("clock_color",x);
			e.commit();
			update_clock();
			sendBroadcast(update_intent);
			return;
		}
		if(requestCode == PICK_DISPLAY_COLOR_REQUEST) {
			x = data.getIntExtra("color1",0);
			// Builds a screen-sized bitmap filled with the chosen colour and sets it as wallpaper.
			// Failure is only logged, and the colour is still stored.
			Bitmap bmp = Bitmap.createBitmap(screen_width,
					screen_height,Bitmap.Config.ARGB_8888);
			bmp.eraseColor(x);
			log("Set Wallpaper");
			WallpaperManager wpm = WallpaperManager.getInstance(activity);
			try {
				wpm.setBitmap(bmp);
			} catch(IOException e) {
				log("Exception: "+e.toString());
			}
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("display_color",x);
			e.commit();
			my_finish();
			return;
		}
		if(requestCode == WRITE_SETTINGS_REQUEST) {
			show_toast("WRITE_SETTINGS_REQUEST: sys_bright = "+sys_brightness);
			if(!Settings.System.canWrite(this)) {
				show_toast("Write System Settings: Permission denied.");
				// drop the pending value, so the next change asks again
				sys_brightness = -1;
			} else {
				if(sys_brightness != -1) {
					// apply the brightness that was pending while permission was requested
					int pending = sys_brightness;
					sys_brightness = -1;
					set_system_brightness(pending);
				}
			}
			return;
		}
		// Reports whether notification policy access is now granted.
		if(requestCode == NOTIFICATION_POLICY_ACCESS_REQUEST) {
			NotificationManager mNotificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			boolean can_access = mNotificationManager.isNotificationPolicyAccessGranted();
			if(can_access) {
				show_toast("NOTIFICATION_POLICY_ACCESS granted.");
			} else {
				show_toast("NOTIFICATION_POLICY_ACCESS NOT granted.");
			}
		}
		// Reports whether overlay permission is now granted; this result arrives even when the
		// screen was left with back.
		if(requestCode == OVERLAY_PERMISSION_REQUEST) {
			if(Settings.canDrawOverlays(this)) {
				show_toast("OVERLAY_PERMISSION granted.");
			} else {
				show_toast("OVERLAY_PERMISSION NOT granted.");
			}
		}
	}

	/**
	 * Sends the timer broadcast on the way out and stops the preview timer. The finish request
	 * inside restart_timer does nothing here, because my_finish skips an activity that is already
	 * finishing.
	 */
	@Override
	protected void onDestroy() {
		log("Activity onDestroy");
		restart_timer(true);
		if(cdt != null) cdt.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		log("Activity onBackPressed");
	}

	@Override
	public void onStart() {
		super.onStart();
		log("Activity onStart");
	}

	@Override
	public void onPause() {
		super.onPause();
		log("Activity onPause");
	}

	/**
	 * Sends TIMER_START each time the screen comes back, without closing it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		log("Activity onResume");
		restart_timer(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		log("Activity onSaveInstanceState");
	}

	/**
	 * Logs each denied permission by name, then lets PermissionHandler evaluate the results with a
	 * German message about location access. A toast appears only when every permission was
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int code, String perms[], int[] res) {
		log("onRequestPermissionsResult");
		log("requestCode = " + code);
		for(int i=0; i<perms.length; i++) {
			if(res[i] != PackageManager.PERMISSION_GRANTED) {
				log(perms[i]);
			}
		}
		if(!permission_handler.handle_results("benötigt die Berechtigung zum Zugriff auf den Standort.",perms,res)) {
			log("Not all permissions granted.");
			return;
		}
		log("All permissions granted.");
		show_toast("All permissions granted.");
	}
}
