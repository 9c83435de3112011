/*
 * Serves strings to a spinner using Android's simple item and dropdown layouts. It recolours each
 * row's text black for style 1 and white for style 2; any other style keeps the layout's own
 * colour.
 */
package com.cyratia.share.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A spinner's adapter of strings; setStyle() takes the style numbers of MyDialog
 * (1 = light, 2 = dark) for its text colour.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	int style = 0;

	public SpinnerAdapter(Context context,List<String> items) {
		super(context,android.R.layout.simple_spinner_item,items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public void setStyle(int s) {
		style = s;
	}

	@Override
	public View getView(int position,View convertView,ViewGroup parent) {
		return styled(super.getView(position,convertView,parent));
	}

	@Override
	public View getDropDownView(int position,View convertView,ViewGroup parent) {
		return styled(super.getDropDownView(position,convertView,parent));
	}

	/**
	 * The cast holds because both simple_spinner layouts have a TextView as their root view. Since
	 * getView and getDropDownView pass every row through here, recycled rows are recoloured each
	 * time too.
	 */
	View styled(View v) {
		if(style == 1) ((TextView)v).setTextColor(Color.BLACK);
		if(style == 2) ((TextView)v).setTextColor(Color.WHITE);
		return v;
	}
}
