/*
 * Reads the whole file named by extra file_name as UTF-8 and shows it in a padded TextView inside
 * a ScrollView. When reading fails, the exception's text is shown in its place instead of being
 * thrown.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Shows a text file, scrollable. Extras: file_name and title.
 */
public class FileViewerActivity extends Activity {

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		String file_name = getIntent().getStringExtra("file_name");
		setTitle(getIntent().getStringExtra("title"));
		TextView text_view = new TextView(this);
		text_view.setPadding(20,20,20,20);
		try {
			// readAllBytes loads the whole file at once, so all of it is held in memory.
			text_view.setText(new String(Files.readAllBytes(Paths.get(file_name)),
					StandardCharsets.UTF_8));
		} catch(Exception e) {
			text_view.setText(e.toString());
		}
		ScrollView scroll_view = new ScrollView(this);
		scroll_view.addView(text_view);
		setContentView(scroll_view);
	}
}
