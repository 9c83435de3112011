package com.cyratia.share.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.system.MyThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks for a newer version of the app on its update host, offers it, downloads the APK into
 * the given folder and hands it to the package installer. The host serves
 * http://HOST/NAME/version.txt (the version number) and http://HOST/NAME/APK_NAME.apk.
 * check(), updateRemoteVersion() and update_dialog() may run on worker threads: the dialog and
 * error_handler() run on the main thread.
 */
public class SoftwareUpdate {

	static final String INSTALL_STATUS = "com.cyratia.share.app.INSTALL_STATUS";

	Context context;
	File folder;
	String name,apk_name;
	float version;
	float remote_version = -1f;
	String host = "";
	String svn_revision = "";
	String build_time = "";
	Handler handler = new Handler(Looper.getMainLooper());

	public SoftwareUpdate(Context context,File folder,String name,String apk_name,float version) {
		this.context = context;
		this.folder = folder;
		this.name = name;
		this.apk_name = apk_name;
		this.version = version;
	}

	/** Called on the main thread with the reason of each failure. */
	public void error_handler(String msg) {
	}

	public void set_svn_revision(String revision) {
		svn_revision = revision;
	}

	public void set_build_time(String time) {
		build_time = time;
	}

	public void set_host(String host) {
		this.host = host;
	}

	void report(final String msg) {
		handler.post(new Runnable() {
			public void run() {
				error_handler(msg);
			}
		});
	}

	InputStream open(String file) throws IOException {
		String url = "http://" + host + "/" + name + "/" + file;
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		if(c.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException(url + ": HTTP " + c.getResponseCode());
		return c.getInputStream();
	}

	static void copy(InputStream in,OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while((n = in.read(buf)) > 0) out.write(buf,0,n);
	}

	/** Reads the version on the host; it stays -1 when that fails. */
	public void updateRemoteVersion() {
		remote_version = -1f;
		try(InputStream in = open("version.txt")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in,out);
			remote_version = Float.parseFloat(out.toString().trim());
		} catch(Exception e) {
			report("Update check at " + host + " failed:\n" + e);
		}
	}

	/** Offers the host's version when it is newer than the installed one. */
	public void check() {
		updateRemoteVersion();
		update_dialog(true,remote_version);
	}

	/**
	 * Offers version v for download (v < 0: the version last read from the host); with
	 * newer_only only when it is newer than the installed one.
	 */
	public void update_dialog(boolean newer_only,float v) {
		if(v < 0) v = remote_version;
		if(v < 0 || (newer_only && v <= version)) return;
		final String msg = String.format(Locale.US,
				"Version %.2f ist verfügbar.\nInstalliert: %.2f (%s, Revision %s)\n\n" +
				"Herunterladen und installieren?",v,version,build_time,svn_revision);
		handler.post(new Runnable() {
			public void run() {
				MyDialog dialog = new MyDialog(context,"Update");
				dialog.setMessage(msg);
				dialog.setPositiveButton("Download",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d,int id) {
						new MyThread() {
							public void run() {
								download();
							}
						}.start();
					}
				});
				dialog.setNegativeButton("Abbrechen",null);
				dialog.show();
			}
		});
	}

	void download() {
		File file = new File(folder,apk_name + ".apk");
		try {
			try(InputStream in = open(file.getName());
					OutputStream out = new FileOutputStream(file)) {
				copy(in,out);
			}
			install(file);
		} catch(Exception e) {
			report("Download of " + file.getName() + " failed:\n" + e);
		}
	}

	/** Hands the APK to the package installer in a session, so no file URI leaves the app. */
	void install(File file) throws IOException {
		PackageInstaller installer = context.getPackageManager().getPackageInstaller();
		int id = installer.createSession(new PackageInstaller.SessionParams(
				PackageInstaller.SessionParams.MODE_FULL_INSTALL));
		PackageInstaller.Session session = installer.openSession(id);
		try(OutputStream out = session.openWrite(file.getName(),0,file.length());
				InputStream in = new FileInputStream(file)) {
			copy(in,out);
			session.fsync(out);
		}
		context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c,Intent intent) {
				int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
						PackageInstaller.STATUS_FAILURE);
				if(status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
					Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
					confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(confirm);
					return;
				}
				c.unregisterReceiver(this);
				if(status != PackageInstaller.STATUS_SUCCESS)
					error_handler(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
			}
		},new IntentFilter(INSTALL_STATUS),Context.RECEIVER_NOT_EXPORTED);
		Intent status = new Intent(INSTALL_STATUS).setPackage(context.getPackageName());
		session.commit(PendingIntent.getBroadcast(context,id,status,
				PendingIntent.FLAG_MUTABLE).getIntentSender());
		session.close();
	}
}
