/*
 * Keeps a full-screen clock showing. A countdown timer redraws the ClockImage bitmap and the
 * header every second. A light-sensor listener, long presses and the system-bar state set the
 * window brightness and the colour's value component; hue and saturation come once from
 * preferences. In night mode the ringer is silenced when do-not-disturb access is granted,
 * silenced again on resume, and the remembered mode is restored on pause or on a
 * DIGITAL_CLOCK_STOP broadcast.
 */
package com.cyratia.clock_widget;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DigitalClockActivity extends Activity
{
    Activity activity = this;

    TextView headerLeft, headerRight;
    View headerSeparator;
    ImageView clockImageView;
    ImageView alarmImage, silentImage;
    ClockImage ci;
    Window window;
    SharedPreferences prefs;

    /**
     * Ticks once a second to call update_clock. It is cancelled only in onDestroy, so it keeps
     * running while paused.
     */
    CountDownTimer cdt;

    PowerManager pm;
    PowerManager.WakeLock wl;
    AudioManager am;

    BroadcastReceiver bc_receiver;
    SensorEventListener lightSensorListener;

    /**
     * Converts dip to pixels at a densityDpi/160 scale, with the +0.5 rounding: 10 dip at 480 dpi
     * gives 30.
     */
    private int DipToPixels(float dip) {
        return (int) (dip * (getResources().getDisplayMetrics().densityDpi / 160f) + 0.5);
    }

    private float PixelsToDip(float pixel) {
        return pixel / (getResources().getDisplayMetrics().densityDpi / 160f);
    }


    /**
     * Filled by update_battery from the sticky battery intent; -1 until the first read.
     */
    int battery_status = -1;
    int battery_level;
    int battery_plugged;

    /**
     * "night" from the launching intent enables the ringer handling; any other value behaves like
     * day.
     */
    String mode = "day";
    /**
     * silent_mode marks that onCreate took over the ringer; ringer_mode holds the mode to restore.
     */
    boolean silent_mode = false;
    int ringer_mode = AudioManager.RINGER_MODE_NORMAL;

    /**
     * Counts timer ticks since the system bars were last revealed; at 4 they are hidden again.
     */
    long counter = 0;

    int screen_width = 0;
    int screen_height = 0;
    float touch_x = 0, touch_y = 0;
    float lux = 0;
    /**
     * The light sensor writes brightness and saturation, and sat_correction is the long-press
     * offset added to saturation. The sum is used as the HSV value component, not as HSV
     * saturation.
     */
    float brightness = 0.1f;
    float saturation_min = 0.25f;
    float saturation = saturation_min;
    float sat_correction = 0;
    /**
     * Hue, saturation and value of the chosen clock colour; index 2 is overwritten on every
     * update.
     */
    float[] hsv = new float[3];

    /**
     * Compared with getSystemUiVisibility to tell whether the bars are hidden.
     */
    int full_vis = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;


    /**
     * Redraws the clock and the header. The clock box is the screen width by 1/2.7 of the screen
     * height with seconds and half without; e.g. a height of 1920 gives 711 or 960.
     */
    private void update_clock() {
        int w = screen_width;
        int h = (int) (screen_height / 2.7);
        if (!ci.getShowSeconds()) h = screen_height / 2;

        Date now = new Date();
        ci.build(now, w, h);
        float s = saturation + sat_correction;
        float b = brightness;
        // While the system bars are visible, the value is fixed at 0.75 and brightness is at least
        // 0.1, overriding the sensor and long-press settings.
        if (clockImageView.getSystemUiVisibility() != full_vis) {
            b = (b < 0.1f) ? 0.1f : b;
            s = 0.75f;
        }

        setDisplayBrightness(b);

        hsv[2] = s;
        int col =Color.HSVToColor(hsv);
        // The colour is stored after build, so this call's bitmap still uses the previous colour;
        // the new one shows on the next tick.
        ci.setColor(col);

        // The header text, separator and icons use a value 25 % higher than the clock digits.
        hsv[2] = s * 1.25f;
        col = Color.HSVToColor(hsv);
        headerLeft.setTextColor(col);
        headerRight.setTextColor(col);
        headerSeparator.setBackgroundColor(col);

        alarmImage.setAlpha(hsv[2]);
        silentImage.setAlpha(hsv[2]);

        clockImageView.setImageBitmap(ci.getBitmap());

        update_battery();

        // Builds header text such as "+ 87 %" while charging, then four spaces, then the weekday
        // and the date as dd.MM.yy.
        String t = (battery_status == BatteryManager.BATTERY_STATUS_CHARGING) ? "+ " : "";
        t += battery_level + " %";
        t += "    ";

        Date date = new GregorianCalendar().getTime();
        t += new SimpleDateFormat("EEEE   dd.MM.yy").format(date);
        headerRight.setText(t);

        // The silent icon follows the live ringer mode, whichever app changed it.
        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            silentImage.setVisibility(View.VISIBLE);
        } else {
            silentImage.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Posts the toast through a Handler on the calling thread's looper; onCreate calls this on the
     * main thread.
     */
    private void show_toast(String txt) {
        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, txt, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Clamps the brightness to 1 and, before Android R, multiplies it by ten (0.05 becomes 0.5)
     * before setting the window's screenBrightness.
     */
    private void setDisplayBrightness(float brightness) {

        brightness = (brightness > 1f) ? 1f : brightness;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            brightness *= 10f;
        }

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent without a receiver and converts the level to
     * percent: level 45 on scale 50 gives 90. The scale defaults to 1, so a missing extra cannot
     * divide by zero.
     */
    void update_battery() {
        IntentFilter actBatteryIntentFilter =
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent actBatteryIntent = registerReceiver(null, actBatteryIntentFilter);
        battery_status = actBatteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        battery_plugged = actBatteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        battery_level = actBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int battery_rmax = actBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
        battery_level = 100 * battery_level / battery_rmax;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The title feature must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clock);

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Wake lock that keeps the screen bright and turns it on when acquired. It is acquired in
        // onResume and released in onPause.
        int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
        flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
        flags |= PowerManager.ON_AFTER_RELEASE;
        wl = pm.newWakeLock(flags, "DCScreenOn");

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screen_width = display.getWidth();
        screen_height = display.getHeight();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SensorManager sensorman = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        Sensor lightSensor = sensorman.getDefaultSensor(Sensor.TYPE_LIGHT);
        lightSensorListener = new SensorEventListener(){
            @Override
            public void onSensorChanged(SensorEvent event) {
                if(event.sensor.getType() == Sensor.TYPE_LIGHT) {
                    lux = event.values[0];
                    // Brightness follows the square root of lux: 400 lux gives 0.2 and a value of
                    // 0.45. At 2500 lux or more, brightness caps at 0.5 and the value at 0.75.
                    brightness = (float)(Math.sqrt(lux) / 100);
                    if (brightness > 0.5f) brightness = 0.5f;
                    saturation = saturation_min + brightness;
                    if (saturation > 0.75f) saturation = 0.75f;
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {  }
        };
        // Without a light sensor, brightness stays at 0.1 and the value at saturation_min.
        if(lightSensor != null){
            sensorman.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        headerLeft = findViewById(R.id.header_left);
        headerRight = findViewById(R.id.header_right);
        headerSeparator = findViewById(R.id.header_separator);
        alarmImage = findViewById(R.id.header_image_left);
        silentImage = findViewById(R.id.header_image_right);
        clockImageView = findViewById(R.id.clock_image);

        headerRight.setClickable(true);
        silentImage.setVisibility(View.INVISIBLE);

        mode = getIntent().getStringExtra("mode");
        if (mode == null) mode = "day";

        saturation = saturation_min;
        // Night mode acts only when the ringer is not already silent, and it remembers the current
        // mode before changing it.
        if (mode.equals("night")) {
            if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                silent_mode = true;
                ringer_mode = am.getRingerMode();
                silentImage.setVisibility(View.VISIBLE);

                NotificationManager mNotificationManager =
                        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // Setting the ringer to silent needs do-not-disturb policy access; without it only
                // a toast is shown.
                if (mNotificationManager.isNotificationPolicyAccessGranted()) {
                    am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } else {
                    show_toast("Bitte nicht st\u00f6ren: Keine Berechtigung.");
                }
            }
        }

        bc_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The broadcast restores the saved ringer mode and closes the screen; the receiver
                // is registered only while the activity is resumed.
                if (action.equals("DIGITAL_CLOCK_STOP")) {
                    if (silent_mode) am.setRingerMode(ringer_mode);
                    finish();
                }
            }
        };

        // Next-alarm text for the left header, empty when none is set, with commas removed;
        // onResume reads it again.
        String s = Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
        if (s == null) s = "";
        s = s.replace(",", "");

        headerLeft.setText(s);

        // Redraws as soon as the bars appear or hide, so brightness and colours switch without
        // waiting for the next tick.
        clockImageView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        update_clock();
                    }
                });

        // Only the hue and saturation of the stored colour stay in effect, because update_clock
        // replaces its value component.
        Color.colorToHSV(prefs.getInt("clock_color", Color.WHITE), hsv);

        // The font and seconds setting must be set before the first update_clock, which sizes the
        // box by getShowSeconds.
        ci = new ClockImage(this);
        ci.setShowSeconds(prefs.getBoolean("show_seconds", true));
        ci.setFont(prefs.getString("clock_font", "Roboto-Light"));

        update_clock();

        alarmImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent alarmIntent;
                // Android N and later open the alarm list; older versions open the set-alarm
                // screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                } else {
                    alarmIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
                }
                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(alarmIntent);
            }
        });

        clockImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Records where the press started for the long-click handler. Returning false lets
                // the click and long-click handlers still run.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touch_x = motionEvent.getX();
                    touch_y = motionEvent.getY();
                }
                return false;
            }
        });

        clockImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap in immersive mode reveals the bars, discards the long-press correction and
                // restarts the four-tick countdown to hide them.
                if (clockImageView.getSystemUiVisibility() == full_vis) {
                    clockImageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    counter = 0;
                    sat_correction = 0;
                    update_clock();
                }
            }
        });

        clockImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the left half dims and on the right half brightens, in 0.05
                // steps, each step checked against 0.1 or 1 first. Returning true keeps the tap
                // handler from running.
                if (touch_x < screen_width / 2) {
                    if (saturation + sat_correction > 0.1f) sat_correction -= 0.05f;
                } else {
                    if (saturation + sat_correction < 1f) sat_correction += 0.05f;
                }
                update_clock();
                return true;
            }
        });

        clockImageView.setSystemUiVisibility(full_vis);

        // A timer of a billion ms, about 11.5 days, that ticks once per second.
        cdt = new CountDownTimer(1000000000, 1000) {
            @Override
            public void onTick(long l) {
                counter++;
                // Only the fourth tick re-hides the bars; counter keeps growing until a tap resets
                // it.
                if (counter == 4) {
                    clockImageView.setSystemUiVisibility(full_vis);
                }
                update_clock();
            }
            @Override
            public void onFinish() {
            }
        }.start();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returns to immersive mode and takes the wake lock. In night mode with policy access, it
        // silences the ringer again.
        clockImageView.setSystemUiVisibility(full_vis);

        if (!wl.isHeld()) wl.acquire();
        if (silent_mode && ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted())
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        String s = Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
        if (s == null) s = "";
        s = s.replace(",", "");

        headerLeft.setText(s);

        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction("DIGITAL_CLOCK_STOP");
        // Before Android O the receiver is registered without a flag. Later versions mark it
        // exported, so broadcasts from other apps can reach it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            registerReceiver(bc_receiver, intent_filter);
        } else {
            registerReceiver(bc_receiver, intent_filter, Context.RECEIVER_EXPORTED);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume: releases the wake lock, unregisters the receiver and restores the saved
        // ringer mode. commit writes the preference flag synchronously.
        if (wl.isHeld())  wl.release();
        unregisterReceiver(bc_receiver);
        if (silent_mode) am.setRingerMode(ringer_mode);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("digital_clock_active", false);
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        // The timer and the sensor listener last for the whole activity, not just while it is
        // resumed.
        cdt.cancel();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(lightSensorListener);
        super.onDestroy();
    }

}
