/*
 * Draws a vertical level meter into a 20×150 bitmap, made of seven segments stacked from the
 * bottom. build fills the lowest `level` segments with the set colour and outlines the rest in
 * grey; setColor affects only later builds.
 */
package com.cyratia.clock_widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class BarImage {

    Context context;
    int width = 20;
    int height = 150;
    int color = Color.YELLOW;

    public BarImage(Context context) {
        this.context = context;
    }

    public void setColor(int col) {
        color = col;
    }

    public Bitmap build(int level) {

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setStrokeWidth(1);

        int yo = 0;
        int yu = 0;
        // Integer segment height: 150/7 gives 21, so the seven segments span y=3..150 and the top
        // three rows stay empty.
        int vi = (int)(height / 7f);

        for (int i = 1; i <= 7; i++) {
            yo = height - i * vi;
            yu = yo + vi;
            // A level of 0 or below leaves every segment outlined; a level of 7 or more fills them
            // all.
            if (i <= level ) {
                paint.setColor(color);
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setColor(Color.rgb(100,100,100));
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawRect(0, yo, width - 1, yu, paint);
        }

        return bmp;
    }

}
