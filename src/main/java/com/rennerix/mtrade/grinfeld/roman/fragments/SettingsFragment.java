/*
 * Shows the app's preference screen from R.xml.preferences and keeps several connection settings
 * in step with each other. When the user picks a server under the "ftpServer" key, the fragment
 * writes the matching main, photo and GPS ports and the FTP host through the set helpers. Each
 * helper writes to SharedPreferences, to AppConfig and to the visible EditTextPreference field.
 * The change listener is registered only between onResume and onPause, alongside
 * AppConfig.preferenceListener. The screen also offers a confirmed database export sent through a
 * share chooser, a menu action that asks the session listener to sync, and a Back key that returns
 * to StatisticsFragment.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.AppConfig;
import com.rennerix.mtrade.grinfeld.roman.interfaces.ActivityHost;
import com.rennerix.mtrade.grinfeld.roman.interfaces.RedoHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsFragment
    extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Bound in onCreate by looking up keys taken from string resources; the set helpers update their
   * text so the screen matches the stored value.
   */
  private EditTextPreference serverPortPref;
  private EditTextPreference serverPortPhotoPref;
  private EditTextPreference gpsPortPref;
  private EditTextPreference ftpServerPref;
  private Preference exportDataPref;
  /**
   * Set in onViewCreated from the host activity. Every set helper and the export dialog read it,
   * so they rely on onViewCreated having run. This holds for the change listener, which is
   * registered only in onResume.
   */
  private Context context;

  /**
   * Asks for confirmation before exporting; only the positive button calls exportDatabase, while
   * the negative one just dismisses the dialog.
   */
  private void showExportDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle("Внимание");
    builder.setMessage("Экспорт базы данных необходим только по просьбе технической поддержки");
    builder.setNegativeButton("Отмена", (dialog, which) -> {
      dialog.dismiss();
    });
    builder.setPositiveButton("Экспорт", (dialog, which) -> {
      exportDatabase(context);
    });
    builder.show();
  }

  /**
   * Shared fallback for most servers: main port 11000, photo port one below it (10999) and GPS
   * port one above it (11001). The regional cases in onSharedPreferenceChanged use the same
   * offsets around their own base port.
   */
  private void applyDefaultPorts(SharedPreferences sharedPreferences) {
    setServerPort(sharedPreferences, 11000);
    setPhotoPort(sharedPreferences, 10999);
    setGpsPort(sharedPreferences, 11001);
  }

  /**
   * Each set helper writes the value in the same order: the stored preference as a string, then
   * AppConfig as its typed value, then the on-screen text. Writing the preference fires
   * onSharedPreferenceChanged again with this key, and the handler acts only when the key is
   * "ftpServer".
   */
  private void setGpsPort(SharedPreferences sharedPreferences, int value) {
    sharedPreferences.edit().putString(context.getString(R.string.pref_gpsPort), String.valueOf(value)).apply();
    AppConfig.getInstance(context).setGpsPort(value);
    gpsPortPref.setText(String.valueOf(value));
  }

  private void setPhotoPort(SharedPreferences sharedPreferences, int value) {
    sharedPreferences.edit().putString(context.getString(R.string.pref_serverPortPhoto), String.valueOf(value)).apply();
    AppConfig.getInstance(context).setPhotoServerPort(value);
    serverPortPhotoPref.setText(String.valueOf(value));
  }

  private void setServerPort(SharedPreferences sharedPreferences, int value) {
    sharedPreferences.edit().putString(context.getString(R.string.pref_serverPort), String.valueOf(value)).apply();
    AppConfig.getInstance(context).setServerPort(value);
    serverPortPref.setText(String.valueOf(value));
  }

  private void setFtpServer(SharedPreferences sharedPreferences, String value) {
    sharedPreferences.edit().putString(context.getString(R.string.pref_ftp_serverA), value).apply();
    AppConfig.getInstance(context).setFtpServerA(value);
    ftpServerPref.setText(value);
  }

  // Copies the local database to external storage and offers to send it by e-mail
  public void exportDatabase(Context context) {

    // The database is located by its name in the app's database directory; if the file does not
    // exist, nothing is copied and no chooser is shown.
    String inFileName = context.getDatabasePath("mtrade.db").getPath();

    File dbFile = new File(inFileName);
    if (dbFile.exists()) {

      InputStream fis = null;
      OutputStream output = null;
      try {
        // The copy goes to a fixed path; mkdir creates only this single directory level.
        File dir = new File("/mnt/sdcard");
        // Если его нет
        if (!dir.exists()) {
          // то создаём каталог
          dir.mkdir();
        }
        output = new FileOutputStream(dir.getAbsolutePath() + "/mtrade.db");
        fis = new FileInputStream(inFileName);

        // Copies in 1024-byte chunks. read returns -1 at end of file, which ends the loop, and
        // write uses length so the last partial chunk is written exactly.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = fis.read(buffer)) > 0) {
          output.write(buffer, 0, length);
        }

        output.flush();
      }
      catch (Exception e) {

      }
      finally {
        // Runs after the copy block ends, either way. The streams are closed first and
        // null-checked because either open may have thrown before its variable was assigned.
        try {
          if (output != null) output.close();
          if (fis != null) fis.close();
          // The URI points at the same fixed path written above and is attached as EXTRA_STREAM;
          // createChooser lets the user pick the app that sends it.
          Uri uri = Uri.fromFile(new File("/mnt/sdcard/mtrade.db"));
          Intent email = new Intent(Intent.ACTION_SEND);
          email.setType("vnd.android.cursor.dir/email");
          String to[] = {"support@company.example"};
          email.putExtra(Intent.EXTRA_EMAIL, to);
          email.putExtra(Intent.EXTRA_STREAM, uri);
          email.putExtra(Intent.EXTRA_SUBJECT, "Subject");
          startActivity(Intent.createChooser(email, "Send email..."));
        }
        catch (Exception e) {

        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Analytics gets the screen name only while the fragment is attached to an activity.
    Activity act = getActivity();
    if (act != null) {
      FirebaseAnalytics
          .getInstance(act)
          .setCurrentScreen(getActivity(), "Настройки", null);
    }

    // Load the preferences from an XML resource
    addPreferencesFromResource(R.xml.preferences);

    // The casts require these keys to be declared as EditTextPreference entries in the XML.
    serverPortPref = (EditTextPreference)getPreferenceManager().findPreference(getString(R.string.pref_serverPort));
    serverPortPhotoPref = (EditTextPreference)getPreferenceManager().findPreference(getString(R.string.pref_serverPortPhoto));

    gpsPortPref = (EditTextPreference)getPreferenceManager().findPreference(getString(R.string.pref_gpsPort));
    ftpServerPref = (EditTextPreference)getPreferenceManager().findPreference(getString(R.string.pref_ftp_serverA));

    // The export entry may be absent from the XML. Returning true from the click listener marks
    // the click as handled.
    exportDataPref = getPreferenceManager().findPreference(getString(R.string.pref_export_data));
    if (exportDataPref != null) {
      exportDataPref.setOnPreferenceClickListener((pref) -> {
        showExportDialog();
        return true;
      });
    }

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing first drops items the host already added, so only the items from menu_setting are
    // shown.
    menu.clear();
    inflater.inflate(R.menu.menu_setting, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_redo_request:
        // A null listener means there is no session to notify, so the sync request is skipped. The
        // case then falls through to default, which only breaks, and every item is passed on to
        // super.
        RedoHandler session = AppConfig.sessionListener;
        if (session != null) {
          session.onSyncRequested();
        }
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // getInstance is called before the static AppConfig.preferenceListener is read, as in
    // onResume. Both listeners are removed, so neither reacts to changes while the screen is
    // paused.
    AppConfig.getInstance(getActivity());
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(AppConfig.preferenceListener);
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    AppConfig.getInstance(getActivity());
    // Registers AppConfig's listener and this one on the same preferences, so a single change
    // reaches both; onPause undoes each registration.
    SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
    sharedPreferences.registerOnSharedPreferenceChangeListener(AppConfig.preferenceListener);
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  // Switches the FTP host and ports to match the selected server
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    // Only a change of "ftpServer" is handled. The writes made by the set helpers re-enter this
    // method with their own keys and pass through without action unless that key is "ftpServer".
    if (key.equals("ftpServer")) {
      String url = sharedPreferences.getString("ftpServer", "");

      // Each known host maps to a fixed set of values. The first four use their own base port
      // (21000, 31000, 41000 or 51000), with photo at base minus one and GPS at base plus one, for
      // example 21000, 20999 and 21001. All other hosts use applyDefaultPorts. Every case also
      // sets a paired FTP host. An unknown or empty value matches no case and leaves every setting
      // unchanged.
      switch (url){

        case "app.vrn.company.example": {
          setServerPort(sharedPreferences,21000);
          setPhotoPort(sharedPreferences,20999);
          setGpsPort(sharedPreferences,21001);
          setFtpServer(sharedPreferences,"app1.vrn.company.example");
          break;
        }
        case "app.simf.company.example": {
          setServerPort(sharedPreferences,31000);
          setPhotoPort(sharedPreferences,30999);
          setGpsPort(sharedPreferences,31001);
          setFtpServer(sharedPreferences,"app1.simf.company.example");
          break;
        }
        case "app.chel.company.example": {
          setServerPort(sharedPreferences,41000);
          setPhotoPort(sharedPreferences,40999);
          setGpsPort(sharedPreferences,41001);
          setFtpServer(sharedPreferences,"app1.chel.company.example");
          break;
        }
        case "app.nvs.company.example": {
          setServerPort(sharedPreferences,51000);
          setPhotoPort(sharedPreferences,50999);
          setGpsPort(sharedPreferences,51001);
          setFtpServer(sharedPreferences,"app1.nvs.company.example");
          break;
        }
        // These cases set the FTP host before the ports, the reverse of the cases above; the
        // stored result is the same.
        case "app.spb.company.example": {
          setFtpServer(sharedPreferences,"app1.spb.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.khv.dairy.example": {
          setFtpServer(sharedPreferences,"app1.khv.dairy.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.ufa.company.example": {
          setFtpServer(sharedPreferences,"app1.ufa.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.ul.company.example": {
          setFtpServer(sharedPreferences,"app1.ul.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.tol.company.example": {
          setFtpServer(sharedPreferences,"app1.tol.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.srt.company.example": {
          setFtpServer(sharedPreferences,"app1.srt.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.pnz.company.example": {
          setFtpServer(sharedPreferences,"app1.pnz.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.oren.company.example": {
          setFtpServer(sharedPreferences,"app1.oren.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.msk.company.example": {
          setFtpServer(sharedPreferences,"app1.msk.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.kd.company.example": {
          setFtpServer(sharedPreferences,"app1.kd.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.vlg.company.example": {
          setFtpServer(sharedPreferences,"app1.vlg.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.kz.company.example": {
          setFtpServer(sharedPreferences,"app1.kz.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
        case "app.company.example": {
          setFtpServer(sharedPreferences,"app1.company.example");
          applyDefaultPorts(sharedPreferences);
          break;
        }
      }
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // context is first assigned here, after onCreate. The cast requires the host activity to
    // implement ActivityHost.
    context = getActivity();
    ((ActivityHost)getActivity()).updateTitle(null);

    // Without this call, onCreateOptionsMenu is not invoked for this fragment.
    setHasOptionsMenu(true);

    if (view != null)
    {
      // The view must be focusable and hold focus to receive key events through its key listener.
      view.setFocusableInTouchMode(true);
      view.requestFocus();
      view.setOnKeyListener((v, keyCode, event) -> {
        // Acts on key release only, so the down event returns false. On release, the whole back
        // stack is popped and StatisticsFragment replaces the main content. Returning true keeps
        // the activity from handling Back as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          if (event.getAction() == KeyEvent.ACTION_UP) {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE );
            FragmentTransaction tx = fm.beginTransaction();
            tx.replace(R.id.contentMain,new StatisticsFragment());
            tx.commit();
            return true;
          }
        }
        return false;
      });
    }


  }



}
