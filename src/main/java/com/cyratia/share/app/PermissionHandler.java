package com.cyratia.share.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests the Android permissions an app needs. showToast and writeLog may be
 * overridden to route the messages.
 */
public class PermissionHandler {

	public static final int PERMISSIONS_REQUEST = 1003;

	Activity activity;
	String app_name;
	boolean german = false;
	List<String> permissions = new ArrayList<String>();

	public PermissionHandler(Activity activity,String app_name) {
		this.activity = activity;
		this.app_name = app_name;
	}

	public void showToast(String msg) {
		Toast.makeText(activity,msg,Toast.LENGTH_LONG).show();
	}

	public void writeLog(String msg) {
		Log.v("PermissionHandler",msg);
	}

	public void setLanguage(String language) {
		german = language.equals("Deutsch");
	}

	public void add(String permission) {
		permissions.add(permission);
	}

	public boolean hasPermission(String permission) {
		return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	List<String> missing() {
		List<String> l = new ArrayList<String>();
		for(String p : permissions) {
			if(!hasPermission(p)) l.add(p);
		}
		return l;
	}

	/** The number of added permissions not granted yet. */
	public int check_permissions() {
		List<String> l = missing();
		for(String p : l) writeLog("not granted: "+p);
		return l.size();
	}

	public void request_permissions() {
		List<String> l = missing();
		if(l.size() > 0) activity.requestPermissions(l.toArray(new String[0]),PERMISSIONS_REQUEST);
	}

	/**
	 * True when every permission asked for was granted. Otherwise the user is told that the app
	 * needs them, why (reason completes the sentence after the app name), and which were denied.
	 */
	public boolean handle_results(String reason,String[] perms,int[] results) {
		String denied = "";
		for(int i=0; i<perms.length; i++) {
			if(results[i] != PackageManager.PERMISSION_GRANTED) {
				denied += "\n" + perms[i].substring(perms[i].lastIndexOf('.')+1);
			}
		}
		if(perms.length > 0 && denied.equals("")) return true;
		String msg = app_name + " " + reason + "\n";
		msg += german ? "Nicht erteilt:" : "Not granted:";
		writeLog(msg + denied);
		showToast(msg + denied);
		return false;
	}
}
