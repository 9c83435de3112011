/*
 * Shows the entries of a folder: ".." first when the folder has a parent, then its subfolders,
 * then its files. open() rebuilds files and the adapter together, so a row's position is the same
 * index in files. The click listener uses that index to open a folder or to return the chosen
 * file. Without extra file_path the screen starts in the app's files folder.
 */
package com.cyratia.clock_widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and files of the folder in extra file_path; a tap on a folder opens it,
 * a tap on a file returns RESULT_OK with the file's path in extra file_path.
 */
public class ExplorerActivity extends Activity {

	File folder;
	List<File> files = new ArrayList<File>();
	ArrayAdapter<String> adapter;

	void open(File f) {
		folder = f;
		setTitle(f.getPath());
		files.clear();
		adapter.clear();
		if(f.getParentFile() != null) {
			files.add(f.getParentFile());
			adapter.add("..");
		}
		File[] list = f.listFiles();
		// listFiles returns null when f can't be listed. The empty array then leaves at most the
		// ".." row.
		if(list == null) list = new File[0];
		Arrays.sort(list);
		// The first pass (dirs=1) adds the folders and the second (dirs=0) adds the files, each in
		// sorted order. For example, b/, a.txt and c.txt are shown as b/, a.txt, c.txt.
		for(int dirs=1; dirs>=0; dirs--) {
			for(File x : list) {
				if(x.isDirectory() != (dirs == 1)) continue;
				files.add(x);
				adapter.add(x.getName() + (x.isDirectory() ? "/" : ""));
			}
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		ListView list_view = new ListView(this);
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
		list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View v,int pos,long id) {
				File f = files.get(pos);
				if(f.isDirectory()) {
					open(f);
					return;
				}
				setResult(RESULT_OK,new Intent().putExtra("file_path",f.getPath()));
				finish();
			}
		});
		setContentView(list_view);
		String path = getIntent().getStringExtra("file_path");
		open(path != null ? new File(path) : getFilesDir());
	}
}
