/*
 * Renders the time as a transparent bitmap sized to a given box. Hours, minutes and optional
 * seconds are drawn in the main typeface, and the colons smaller and raised in a second typeface.
 * The setters change font, colour, scale and format for the next build. build reuses its bitmap
 * and canvas while width and height stay the same, and returns true only when it allocated a new
 * one; getBitmap returns whichever bitmap is current.
 */
package com.cyratia.clock_widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClockImage {
    Context context;
    Typeface tface1 = Typeface.MONOSPACE;
    Typeface tface2 = Typeface.DEFAULT;
    int tcolor = Color.WHITE;
    Bitmap bmp = null;
    Canvas canvas = null;
    Paint paint = new Paint();
    boolean show_seconds = true;
    boolean show_leading_zero = false;
    /**
     * Text size as a multiple of the box height, before build limits it by the width.
     */
    float factor = 1.125f;

    public ClockImage(Context context) {
        this.context = context;
    }

    public void setFactor(float fact) {
        factor = fact;
    }

    public void setFont(String font) {
        if (font.equals("Comic")) {
            // The Comic scale stays in effect for later fonts until setFactor changes it.
            factor = 0.95f;
        }

        // Any other name loads fonts/<name>.ttf from the app assets, e.g. "Roboto-Light" loads
        // fonts/Roboto-Light.ttf.
        if (font.equals("Default")) tface1 = Typeface.DEFAULT;
        else
        if (font.equals("Monospace")) tface1 = Typeface.MONOSPACE;
        else tface1 = Typeface.createFromAsset(context.getAssets(),
            "fonts/" + font + ".ttf");
        // After setFont the colons always use Roboto-Regular from the assets.
        tface2 = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public void setColor(int col) {
        tcolor = col;
    }

    public void setShowSeconds(boolean show) {
        show_seconds = show;
    }

    public void setShowLeadingZero(boolean show) {
        show_leading_zero = show;
    }

    public int getColor() {
        return tcolor;
    }

    public boolean getShowSeconds() {
        return show_seconds;
    }

    public Bitmap getBitmap() {
        return bmp;
    }


    // returns true if a new bitmap had to be created
    public boolean build(Date now, int width, int height) {
        String s = "00:00:00";
        String ch = "HH:mm:ss";

        if (!show_seconds) {
            ch = "HH:mm";
            s = "00:00";
        }
        // With no date, the placeholder zeros are laid out instead of a time.
        if (now != null) s = new SimpleDateFormat(ch).format(now);

        String h = s.substring(0, 2);           // hours
        String m = s.substring(3, 5);           // minutes
        String ms = "";
        // The fixed positions rely on the two-digit 24-hour pattern: hours at 0-1, minutes at 3-4,
        // seconds at 6-7.
        if (s.length() > 5) ms = s.substring(6, 8); // seconds

        // Example: 09 becomes 9. The one-character hour then changes the indent and the minute
        // offset below.
        if ((!show_leading_zero) && (h.charAt(0) == '0')) {
            h = h.substring(1, 2);
        }

        int fsize = (int) (factor * height);

        int th = (int)(width / 3f);
        if (show_seconds) th = (int)(width / 4f);
        // Caps the font so the digits fit the width. With seconds, width 1080 and height 400, the
        // size 450 (1.125·400) is cut to 1080/4 = 270, giving a colon size of 162 and a charwidth
        // of 126.
        if (fsize > th) fsize = th;

        int micro_fsize = (int) (0.6f * fsize);
        int charwidth = (int) (0.47f * fsize);

        boolean created = false;
        if (bmp == null || bmp.getWidth() != width || bmp.getHeight() != height) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bmp);
            created = true;
        }
        bmp.eraseColor(Color.TRANSPARENT);

        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(tcolor);

        paint.setTypeface(tface1);
        paint.setTextSize(fsize);
        Rect r = new Rect();
        paint.getTextBounds("0", 0, 1, r);

        // Baseline that centres the height of a "0" glyph in the box. hwidth, the width of that
        // glyph, serves as the digit pitch.
        int vcenter = (r.height() + height) / 2;
        int hwidth = r.width();

        // Estimated line width: one pitch per digit plus a charwidth gap for each colon.
        int sdouble = (m.length() + h.length() + ms.length()) * hwidth + charwidth;

        int cindent = charwidth;
        if (ms.length() > 0) sdouble += cindent;

        float sindent = hwidth * 0.38f;
        if (h.length() != 2) sindent = hwidth * 0.15f;

        // Left edge of the hours, centring the estimated width plus the hour-dependent indent; a
        // leading 1 is shifted slightly further left.
        float xh = (width - (sdouble + sindent)) / 2f;

        if (h.startsWith("1")) xh -= hwidth * 0.04f;

        float xm = xh;
        // Minutes start one gap after this point; a single-digit hour advances only 0.75 pitch
        // instead of two.
        xm += (h.length() == 1) ? hwidth * 0.75f : hwidth * 2;

        // Colons sit on a higher baseline, raised by 46 % of the size difference between digits
        // and colons.
        float mcm = vcenter - (fsize - micro_fsize) * 0.46f;

        paint.setTypeface(tface1);
        paint.setTextSize(fsize);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(h, xh, vcenter, paint);

        paint.setTypeface(tface2);
        paint.setTextSize(micro_fsize);
        paint.setTextAlign(Paint.Align.CENTER);

        float cmins = xm + charwidth * 0.7f;

        // Nudges the colon centre by the shapes of its neighbours: right for leading minute digits
        // 1, 2, 3 and 5, left when the hour ends in 1 or 7.
        if (m.startsWith("1")) cmins += hwidth * 0.15;
        if (m.startsWith("2")) cmins += hwidth * 0.08;
        if (m.startsWith("3")) cmins += hwidth * 0.07;
        if (m.startsWith("5")) cmins += hwidth * 0.05;
        if (h.endsWith("1")) cmins -= hwidth * 0.15;
        if (h.endsWith("7")) cmins -= hwidth * 0.08;

        canvas.drawText(":", cmins, mcm, paint);

        // Typeface, size and alignment are reset before each drawText because the shared paint
        // alternates between digit and colon settings.
        paint.setTypeface(tface1);
        paint.setTextSize(fsize);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(m, xm + charwidth, vcenter, paint);

        if (ms.length() > 0) {
            // Seconds start two digit pitches after the minutes. Their colon is nudged by the same
            // digit rules, with the minutes as the left neighbour.
            float cseconds = xm + charwidth + hwidth * 2;
            paint.setTypeface(tface2);
            paint.setTextSize(micro_fsize);
            paint.setTextAlign(Paint.Align.CENTER);

            cseconds += charwidth * 0.7f;
            if (ms.startsWith("1")) cseconds += hwidth * 0.15;
            if (ms.startsWith("2")) cseconds += hwidth * 0.08;
            if (ms.startsWith("3")) cseconds += hwidth * 0.07;
            if (ms.startsWith("5")) cseconds += hwidth * 0.05;
            if (m.endsWith("1")) cseconds -= hwidth * 0.15;
            if (m.endsWith("7")) cseconds -= hwidth * 0.08;

            canvas.drawText(":", cseconds, mcm, paint);

            paint.setTypeface(tface1);
            paint.setTextSize(fsize);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(ms, xm + charwidth + hwidth * 2 + charwidth, vcenter, paint);
        }

        return created;
    }

}
