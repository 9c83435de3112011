package com.cyratia.share.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the app's assets.
 */
public class Assets {

	Context context;

	public Assets(Context context) {
		this.context = context;
	}

	void copy(String asset,OutputStream out) throws IOException {
		try(InputStream in = context.getAssets().open(asset)) {
			SoftwareUpdate.copy(in,out);
		}
	}

	public boolean copyFile(String asset,File file) {
		try(OutputStream out = new FileOutputStream(file)) {
			copy(asset,out);
			return true;
		} catch(IOException e) {
			return false;
		}
	}

	/** The asset's text without surrounding white space, or "" when it can't be read. */
	public String getString(String asset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(asset,out);
		} catch(IOException e) {
			return "";
		}
		return out.toString().trim();
	}

	/** The number written in the asset, or def when there is none. */
	public long getLong(String asset,long def) {
		try {
			return Long.parseLong(getString(asset));
		} catch(NumberFormatException e) {
			return def;
		}
	}
}
