/*
 * Captures either the device log (logcat) or the process list (ps) by running a shell command
 * through su, saves its output to a file in app storage and renders it as HTML in a WebView.
 * onCreate reads the "cmd" intent extra and saved preferences, wires a reload button and a
 * settings button, then calls load. load sets the title and progress dialog and starts a worker
 * that runs the command into log_file and then parses that file. Parsing posts progress and the
 * finished HTML back through the shared Handler. The two config dialogs edit and persist the
 * filter, level and line settings, then call load again.
 */
package com.cyratia.clock_widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.share.system.MyThread;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatActivity extends Activity {

  /**
   * Created while the activity is constructed on the main thread, so posting to it is how the
   * worker code reaches toasts, dialogs and the WebView.
   */
  private Handler handler = new Handler();

  /**
   * Posts the toast instead of showing it directly, so it can be called from the worker thread.
   */
  void show_toast(final String txt) {
    final Context ctxt = this;
    handler.post(new Runnable() {
      public void run() {
        Toast.makeText(ctxt, txt, Toast.LENGTH_SHORT).show();
      }});
  }

  /**
   * The dialog's ok button dismisses the progress dialog and finishes the activity, so any error
   * reported here closes the screen.
   */
  void acknowledge(final String txt) {
    final Context ctxt = this;
    handler.post(new Runnable() {
      public void run() {
        AlertDialog dlg = new AlertDialog.Builder(ctxt).create();
        dlg.setTitle("Logcat");
        dlg.setMessage(txt);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface arg0, int arg1) {
            progressDialog.dismiss();
            LogcatActivity.this.finish();
          }};
        dlg.setButton("ok", listener);
        dlg.show();
      }});
  }

  private SharedPreferences prefs;

  private ProgressDialog progressDialog;

  private String cmd;

  private File program_folder, log_file;

  private boolean logcat_time = false;

  /**
   * The first character of logcat_level becomes the logcat priority letter, e.g. "Warning" gives
   * W; the filter lists are semicolon-separated choices offered by the pick buttons.
   */
  private String logcat_level = "Verbose",
    logcat_filter = "",
    logcat_filter_list_def = "*;sTracks;sTrackService;DreamBoxControl;ClockWidget;BusOnline",
    logcat_filter_list = "";

  /**
   * Passed to tail -n to cap the captured log, and used as the progress maximum.
   */
  private int logcat_lines = 250;

  private String ps_filter = "",
    ps_filter_list_def = "*;naeher",
    ps_filter_list = "";

  private int ps_lines = 100;

  private WebView webView;

  private Button button1, button2;

  private long tparam;

  /**
   * Only copies the chosen item into the edit field; nothing is applied until the dialog's ok
   * button is pressed.
   */
  private void select_string_dialog(String title, final EditText edit, final String[] items) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        edit.setText(items[item]);
      }});
    builder.show();
  }

  /**
   * Level and filter are snapshotted so the cancel button can restore them; an empty
   * logcat_filter_list still yields one empty choice, because splitting "" gives an array holding
   * a single empty string.
   */
  public void config_logcat() {
    final Dialog d = new Dialog(this);
    d.setContentView(R.layout.config_logcat);
    d.setTitle("LOGCAT");
    d.setCancelable(true);

    final String level_old = logcat_level, filter_old = logcat_filter;
    final String[] levels = {"Verbose","Debug","Info","Warning","Error","Fatal"},
                   filters = logcat_filter_list.split(";");

    // Giving the title focus keeps the edit fields from holding focus when the dialog opens.
    TextView view = d.findViewById(R.id.level_title);
    view.setFocusableInTouchMode(true);
    view.requestFocus();

    final EditText edit_level = d.findViewById(R.id.level_edit);
    edit_level.setText(logcat_level);
    ImageButton buttonLevel = d.findViewById(R.id.level_button);
    buttonLevel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        select_string_dialog("Level", edit_level, levels);
      }});

    final EditText edit_filter = d.findViewById(R.id.filter_edit);
    edit_filter.setText(logcat_filter);
    ImageButton buttonFilter = d.findViewById(R.id.filter_button);
    buttonFilter.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        select_string_dialog("Filter", edit_filter, filters);
      }});
    
    final EditText edit_lines = d.findViewById(R.id.edit_lines);
    edit_lines.setText(String.format("%d", logcat_lines));

    final CheckBox timeCheck = d.findViewById(R.id.check_time);
    timeCheck.setChecked(logcat_time);

    Button button1 = d.findViewById(R.id.button1);

    button1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        logcat_level = edit_level.getText().toString().trim();
        logcat_filter = edit_filter.getText().toString().trim();
        String slines = edit_lines.getText().toString().trim();
        // A non-numeric entry leaves the previous line count in place.
        try { logcat_lines = Integer.parseInt(slines); } catch (NumberFormatException ex) {}
        logcat_time = timeCheck.isChecked();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("logcat_level", logcat_level);
        editor.putString("logcat_filter", logcat_filter);
        // The list itself is not edited here; it is written back so its current value, possibly
        // the default, is stored.
        editor.putString("logcat_filter_list", logcat_filter_list);
        editor.putInt("logcat_lines", logcat_lines);
        editor.putBoolean("logcat_time", logcat_time);
        editor.commit();
        d.dismiss();
        // Reruns the capture at once with the new settings.
        load();
      }});

    Button button2 = d.findViewById(R.id.button2);

    button2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        logcat_level = level_old;
        logcat_filter = filter_old;
        d.dismiss();
      }});

    d.show();
  }

  /**
   * Same flow as config_logcat for the ps filter and line count, without level or time options.
   */
  public void config_ps() {
    final Dialog d = new Dialog(this);
    d.setContentView(R.layout.config_ps);
    d.setTitle("PS");
    d.setCancelable(true);

    final String filter_old = ps_filter;
    final String[] filters = ps_filter_list.split(";");

    TextView view = d.findViewById(R.id.filter_title);
    view.setFocusableInTouchMode(true);
    view.requestFocus();

    final EditText edit_filter = d.findViewById(R.id.filter_edit);
    edit_filter.setText(ps_filter);
    ImageButton buttonFilter = d.findViewById(R.id.filter_button);
    buttonFilter.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        select_string_dialog("Filter", edit_filter, filters);
      }});
    
    final EditText edit_lines = d.findViewById(R.id.edit_lines);
    edit_lines.setText(String.format("%d", ps_lines));

    Button button1 = d.findViewById(R.id.button1);

    button1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        ps_filter = edit_filter.getText().toString().trim();
        String slines = edit_lines.getText().toString().trim();
        // A non-numeric entry leaves the previous line count in place.
        try { ps_lines = Integer.parseInt(slines); } catch (NumberFormatException ex) {}
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ps_filter", ps_filter);
        editor.putString("ps_filter_list", ps_filter_list);
        editor.putInt("ps_lines", ps_lines);
        editor.commit();
        d.dismiss();
        load();
      }});

    Button button2 = d.findViewById(R.id.button2);

    button2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        ps_filter = filter_old;
        d.dismiss();
      }});

    d.show();
  }

  /**
   * Feeds the command and an exit to su's standard input and waits for the shell; output is
   * discarded and any exception is ignored.
   */
  void runAsRoot(String cmd) {
    try {
      Process p = Runtime.getRuntime().exec("su");
      DataOutputStream os = new DataOutputStream(p.getOutputStream());
      os.writeBytes(cmd + "\n");
      os.writeBytes("exit\n");
      os.flush();
      p.waitFor();
    } catch (Exception ex) {}
  }

  /**
   * Runs the command directly, without a shell, so pipes and quotes in cmd are passed as plain
   * arguments. Returns true once output was read, even if writing the file failed (that failure is
   * shown via acknowledge); returns false if starting or reading the process failed.
   */
  boolean run_cmd(String cmd, File file) {
    StringBuilder sb = null;
    try {
      Process process = Runtime.getRuntime().exec(cmd);
      InputStreamReader irp = new InputStreamReader(process.getInputStream());
      BufferedReader bin = new BufferedReader(irp);
      int exit = process.waitFor();
      show_toast("Exit Code: " + exit);
      String line;
      sb = new StringBuilder();
      while ((line = bin.readLine()) != null) {
        sb.append(line);
        sb.append("\n");
      }
    } catch (Exception ex) {
      acknowledge(ex.toString());
      sb = null;
    }
    if (sb != null) {
      try {
        FileOutputStream s = new FileOutputStream(file);
        s.write(sb.toString().getBytes("UTF-8"));
        s.close();
      } catch (Exception ex) {
        acknowledge(ex.toString());
      }
      return true;
    }
    return false;
  }

  /**
   * Because the line is typed into su's shell, pipes and quoting in cmd are interpreted. Reading
   * stops when the shell closes its output after the trailing exit. Only standard output is
   * captured; the return value follows the same rules as run_cmd.
   */
  boolean run_su(String cmd, File file) {
    StringBuilder sb = null;
    try {
      Process process = Runtime.getRuntime().exec("su");
      InputStreamReader irp = new InputStreamReader(process.getInputStream());
      BufferedReader bin = new BufferedReader(irp);
      DataOutputStream dos = new DataOutputStream(process.getOutputStream());
      dos.writeBytes(cmd + "\n");
      dos.writeBytes("exit\n");
      dos.flush();
      String line;
      sb = new StringBuilder();
      while ((line = bin.readLine()) != null) {
        sb.append(line);
        sb.append("\n");
      }
      bin.close();
      process.waitFor();
    } catch (Exception ex) {
      acknowledge(ex.toString());
      sb = null;
    }
    if (sb != null) {
      try {
        FileOutputStream s = new FileOutputStream(file);
        s.write(sb.toString().getBytes("UTF-8"));
        s.close();
      } catch (Exception ex) {
        acknowledge(ex.toString());
      }
      return true;
    }
    return false;
  }

  /**
   * Wraps in single quotes and turns each embedded quote into close-quote, escaped quote, reopen,
   * e.g. it's becomes 'it'\''s'.
   */
  private static String shell_quote(String s) {
    return "'" + s.replace("'", "'\\''") + "'";
  }

  /**
   * With level "Debug", no time, an empty filter and 250 lines this builds roughly
   * "/system/bin/logcat -d -s '*:D' | tail -n 250": -d dumps and exits, -s silences everything
   * except the given tag spec, and tail keeps the newest lines.
   */
  boolean write_logcat(final File file) {
    String path = file.getPath();
    String cmd;
    if (logcat_time)
      cmd = "/system/bin/logcat -d -v time ";
    else
      cmd = "/system/bin/logcat -d ";
    // "All" is treated like an empty filter; the stored default "*" takes the else branch but
    // gives the same '*:V'-style spec.
    if (logcat_filter.equals("") || logcat_filter.equals("All")) {
      cmd += " -s " + shell_quote("*:" + logcat_level.charAt(0));
    }
    else {
      cmd += " -s ";
      cmd += shell_quote(logcat_filter + ":" + logcat_level.charAt(0));
    }
    cmd += " ";
    cmd += "| tail -n ";
    cmd += logcat_lines;
    return run_su(cmd, file);
  }

  /**
   * Progress advances for every line read, including lines the filter drops. A line is kept only
   * if it contains ps_filter as a substring, unless the filter is empty or "*".
   */
  void load_ps(final File file) {
    if (!file.exists()) {
      return;
    }

    BufferedReader r = null;
    try {
      r = new BufferedReader(new FileReader(file));
    }
    catch (IOException ex) {
    }

    String html = "";
    String line;
    int i = 0;
    while (true) {
      line = null;
      try {line = r.readLine();} catch (IOException ex) {}
      if (line == null)
       break;
      // A final copy of the counter is needed for the posted Runnable, since i keeps changing.
      final int j = ++i;
      handler.post(new Runnable() {
        public void run() {
          progressDialog.setProgress(j);
        }});

      if (!ps_filter.equals("") && !ps_filter.equals("*")) {
        if (line.indexOf(ps_filter) == -1)
          continue;
      }

      html += line;
      html += "\n";
    }
    try {
      r.close();
    } catch (Exception e) {}
    // pre keeps ps's column alignment in the WebView.
    html = "<pre>\n" + html + "</pre>\n";
    final String hhtml = html;

    handler.post(new Runnable() {
      public void run() {
        webView.loadDataWithBaseURL(null, hhtml, "text/html", "utf-8", null);
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }});
  }

  /**
   * Each line is split at its first "):", which ends the level/tag/pid header; consecutive lines
   * with the same header show it once in blue above them.
   */
  void load_logcat(final File file) {
    if (!file.exists()) {
      show_toast("File not found");
      return;
    }

    BufferedReader r = null;
    try {
      r = new BufferedReader(new FileReader(file));
    }
    catch (IOException ex) {
    }

    String html = "";
    String line;
    int n0 = 0, i1;
    String otime = "";
    int i = 0;
    while (true) {
      line = null;
      try {line = r.readLine();} catch (IOException ex) {}
      if (line == null)
        break;
      final int j = ++i;
      handler.post(new Runnable() {
        public void run() {
          progressDialog.setProgress(j);
        }});
      i1 = line.indexOf("):");
      if (i1 != -1) {
        // With time enabled a header such as "01-23 12:34:56.789 D/Tag( 123):" has the clock at
        // indices 6 to 13 and the level at 19, giving "12:34:56&nbsp;D/Tag( 123):".
        String ntime = line.substring(0, i1 + 2);
        if (logcat_time) {
          // keep the time of day and the level/tag part of the header
          ntime = ntime.substring(6, 14) + "&nbsp;" + ntime.substring(19);
        }
        line = line.substring(i1+2);
        if (!otime.equals(ntime)) {
          html += "<br>";
          html += "<font color='#0000cc'>";
          html += ntime;
          html += "</font>";
          html += "<br>";
          otime = ntime;
        }
      }
      // Exception lines turn red; otherwise the first "com.cyratia" name turns green up to the
      // nearer of the next space or colon, or the line end. For "Start
      // com.cyratia.clock_widget/.Main: ok" the colon comes first, so
      // "com.cyratia.clock_widget/.Main" is coloured.
      if (line.indexOf("Exception") != -1 || line.indexOf("EXCEPTION") != -1) {
        line = "<font color='#ee0000'>" + line + "</font>";
      }
      else if ((i1 = line.indexOf("com.cyratia")) != -1) {
        n0 = line.length();
        int n1 = line.indexOf(" ", i1+1);
        if (n1 == -1)
          n1 = n0;
        int n2 = line.indexOf(":", i1+1);
        if (n2 == -1)
          n2 = n0;
        if (n2 < n1)
          n1 = n2;
        line = line.substring(0, i1) + "<font color='#00c000'>" + line.substring(i1, n1) + "</font>" + line.substring(n1);
      }
      // nobr keeps long log lines from wrapping; the br supplies the line break.
      html += "<nobr>" + line + "</nobr>";
      html += "<br>";
    }
    try {r.close();} catch (Exception e) {}
    final String hhtml = html;
    // The WebView and dialog are touched only on the main thread, after the whole file is parsed.
    handler.post(new Runnable() {
      public void run() {
        webView.loadDataWithBaseURL(null, hhtml, "text/html", "utf-8", null);
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }
      }});
  }

  /**
   * Must run on the main thread, since it updates the title and shows the progress dialog before
   * handing off.
   */
  private void load() {
    if (cmd.equals("logcat")) {
      String tag = logcat_filter;
      // An empty filter is shown as "*" in the title.
      if (tag.equals(""))
        tag = "*";
      setTitle(String.format("LOGCAT     Filter: %c/%s     Lines: %d", logcat_level.charAt(0),
        tag, logcat_lines));
    } else {
      setTitle(String.format("PS     Filter: %s     Lines: %d", ps_filter, ps_lines));
    }

    // For logcat the tail limit keeps the line count within this maximum.
    progressDialog.setMax(cmd.equals("logcat") ? logcat_lines : ps_lines);
    progressDialog.setProgress(0);
    progressDialog.show();

    // The capture and parsing run in this block and reach the UI only through handler posts;
    // log_file is overwritten by each run.
    new MyThread() {
      public void run() {
        if (cmd.equals("logcat")) {
          if (write_logcat(log_file))
            load_logcat(log_file);
        }
        if (cmd.equals("ps")) {
          if (run_su("ps", log_file))
            load_ps(log_file);
        }
      }
    }.start();
  }

  /**
   * Must finish setting up fields, prefs and the progress dialog before its closing load call,
   * which uses all of them.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.layout_logcat);

    Intent intent = getIntent();
    if (intent.hasExtra("cmd"))
      cmd = intent.getStringExtra("cmd");

    program_folder = getFilesDir();
    log_file = new File(program_folder, "logcat.txt");
    // Removing an earlier capture means the existence checks in the loaders see only output from
    // this session.
    if (log_file.exists())
      log_file.delete();
      
    setTitle(log_file.getPath());

    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    logcat_time = prefs.getBoolean("logcat_time", false);
    logcat_lines = prefs.getInt("logcat_lines", 250);
    logcat_level = prefs.getString("logcat_level", "Verbose");
    // Note the stored default "*" here differs from the field's initial "".
    logcat_filter = prefs.getString("logcat_filter", "*");
    logcat_filter_list = prefs.getString("logcat_filter_list", logcat_filter_list_def);

    ps_lines = prefs.getInt("ps_lines", 100);
    ps_filter = prefs.getString("ps_filter", "*");
    ps_filter_list = prefs.getString("ps_filter_list", ps_filter_list_def);

    button1 = findViewById(R.id.button1);
    
    button1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        load();
      }});
    
    button2 = findViewById(R.id.button2);

    // Opens the settings dialog matching the current mode.
    button2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (cmd.equals("logcat"))
          config_logcat();
        if (cmd.equals("ps"))
          config_ps();
      }});

    webView = findViewById(R.id.webview1);

    // Created before load runs, because load and both loaders update it.
    progressDialog = new ProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMax(logcat_lines);
    progressDialog.setMessage("Loading");

    load();
  }

  /**
   * Only calls through to the base class; a running capture is not stopped here.
   */
  protected void onPause() {
    super.onPause();
  }
}
