/*
 * Keeps the colour as one packed ARGB int. Each bar owns one 8-bit channel and rewrites only those
 * bits, and the preview is repainted on every change. OK returns the int as it stands at that
 * moment.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks a colour with a bar for each of red, green and blue over a preview. Extras: title and
 * color (the start colour); OK returns RESULT_OK with the int extra color1.
 */
public class ColorPickerActivity extends Activity {

	int color;
	View preview;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setTitle(getIntent().getStringExtra("title"));
		// ORing with 0xff000000 makes the colour fully opaque, so even a transparent start colour
		// shows in the preview and no bar has to handle alpha.
		color = getIntent().getIntExtra("color",Color.WHITE) | 0xff000000;

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20,20,20,20);
		preview = new View(this);
		preview.setBackgroundColor(color);
		layout.addView(preview,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,200));

		String[] names = {"Rot","Grün","Blau"};
		for(int i=0; i<3; i++) {
			// For i = 0, 1 and 2 the shift is 16, 8 and 0, which are the bit positions of red,
			// green and blue.
			final int shift = 16 - 8*i;
			TextView label = new TextView(this);
			label.setText(names[i]);
			layout.addView(label);
			SeekBar bar = new SeekBar(this);
			bar.setMax(255);
			bar.setProgress((color >> shift) & 0xff);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar s,int x,boolean b) {
					// The channel's byte is cleared first and then ORed with the new value, which
					// lies in 0..255 because of setMax. For example, 0xff112233 with shift 8 and
					// x=0xaa gives 0xff11aa33.
					color = (color & ~(0xff << shift)) | (x << shift);
					preview.setBackgroundColor(color);
				}
				public void onStartTrackingTouch(SeekBar s) {}
				public void onStopTrackingTouch(SeekBar s) {}
			});
			layout.addView(bar);
		}

		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK,new Intent().putExtra("color1",color));
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
