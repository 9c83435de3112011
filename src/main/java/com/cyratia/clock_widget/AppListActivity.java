/*
 * Lists every launchable activity by its label, sorted by display name, and starts the tapped one.
 * The apps list and the adapter are filled in the same order, so a row's position is also the
 * index of its ResolveInfo, and the click listener depends on that.
 */
package com.cyratia.clock_widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Lists the installed apps that can be launched, by name; a tap starts one.
 */
public class AppListActivity extends Activity {

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		final PackageManager pm = getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> apps = pm.queryIntentActivities(main,0);
		// The list is sorted before any label is added, so a row's position still matches the same
		// index in apps.
		apps.sort(new ResolveInfo.DisplayNameComparator(pm));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		for(ResolveInfo info : apps) adapter.add(info.loadLabel(pm).toString());

		ListView list_view = new ListView(this);
		list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View v,int pos,long id) {
				ResolveInfo info = apps.get(pos);
				Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
				i.setComponent(new ComponentName(info.activityInfo.packageName,
						info.activityInfo.name));
				// Because of FLAG_ACTIVITY_NEW_TASK, the chosen app starts in a task of its own
				// and not on top of this list.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		});
		setTitle("Apps");
		setContentView(list_view);
	}
}
