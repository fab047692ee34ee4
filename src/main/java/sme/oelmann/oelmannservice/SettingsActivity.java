/*
 * Hosts the app's settings screen as a header-based preference activity with four nested
 * fragments. The fragments edit POCSAG receiver values, general service behaviour, export and
 * import of settings files, and a full reset. Each fragment caches its preference keys from string
 * resources in static fields during onCreate, then registers listeners that compare incoming keys
 * against them. The listeners update summaries, enable or disable dependent entries, restart the
 * signal-monitoring and duplicate-message helpers, and start or stop MainService. Receiver-related
 * changes go out as a local broadcast whose action and extra key are both the tag_inner string,
 * with a config command name as the extra value. The static flags MainService.isRunning and
 * LogHelper.allow keep the switches consistent with the running service and logger.
 */
package sme.oelmann.oelmannservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sme.oelmann.oelmannservice.customprefs.PreferenceSingleNumberPicker;
import sme.oelmann.oelmannservice.helpers.DuplicateMessageHelper;
import sme.oelmann.oelmannservice.helpers.LogHelper;
import sme.oelmann.oelmannservice.helpers.PreferenceHelper;
import sme.oelmann.oelmannservice.helpers.SignalMonitoringHelper;
import sme.oelmann.oelmannservice.helpers.SoundSmallAlertHelper;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Shared summary updater. For a ListPreference it shows the human-readable entry that matches
     * the new value; for any other preference it shows the value's string form. It always returns
     * true, so the new value is stored. Example: a list whose values include "1200" shows that
     * entry's label, while a value not in the list gives index -1 and clears the summary.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                //noinspection ConstantConditions
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else {

                preference.setSummary(stringValue);
            }
            return true;
        }
    };


    /**
     * True only on the extra-large size class. The mask isolates the size bits of screenLayout, so
     * normal and large screens compare below SCREENLAYOUT_SIZE_XLARGE.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Only attaches the listener and does not refresh the summary now. Callers set the initial
     * summary themselves, as POCSAGPreferenceFragment.onCreate does before binding.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {

        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the up arrow that onOptionsItemSelected then handles.
        setupActionBar();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // In the activity itself, the up arrow acts like the back key rather than navigating to a
        // parent activity.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar; in that case no up
        // arrow is shown.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public boolean onIsMultiPane() {
        // Headers and the selected fragment appear side by side only on extra-large screens.
        return isXLargeTablet(this);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // The header list comes from the pref_headers XML. Any fragment opened from a header must
        // also pass isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Whitelist of fragment class names this activity may instantiate from a header or an intent.
     * A fragment name not listed here is refused, so a new fragment must be added both to the
     * headers and to this check.
     */
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || POCSAGPreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || ConfiguratePreferenceFragment.class.getName().equals(fragmentName)
                || ResetPreferenceFragment.class.getName().equals(fragmentName);
    }


    /**
     * Edits the POCSAG receiver settings. Polarity and response changes broadcast the
     * config_pocsag command, and extension changes broadcast the decoder command. Turning the
     * monitor switch on shows a warning that can undo it. Baud rate and frequency only have their
     * summaries kept current.
     */
    public static class POCSAGPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        /**
         * Static, and assigned in onCreate from string resources; onPreferenceChange compares
         * preference keys against them.
         */
        private static String kMONITOR, kPOCSAG_EXTENSION, kPOCSAG_BAUDRATE, kPOCSAG_POLARITY, kPOCSAG_FREQUENCY, kPOCSAG_RESPONSE;
        private PreferenceHelper pwh;
        /**
         * tagINNER is used both as the broadcast action and as the extra key; the two command
         * strings are the extra values.
         */
        private String tagINNER, commandConfigPOCSAG, commandConfigPOCSAGDecoder;
        private ListPreference pPOCSAG_EXTENSION;
        private SwitchPreference pMONITOR;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_pocsag);

            kPOCSAG_POLARITY = getString(R.string.kPOCSAG_POLARITY);
            kPOCSAG_RESPONSE = getString(R.string.kPOCSAG_RESPONSE);
            kPOCSAG_EXTENSION = getString(R.string.kPOCSAG_EXTENSION);
            kPOCSAG_BAUDRATE = getString(R.string.kPOCSAG_BAUDRATE);
            kPOCSAG_FREQUENCY = getString(R.string.kPOCSAG_FREQUENCY);
            kMONITOR = getString(R.string.kMONITOR);
            // Kept as a field so the warning dialog's quit handler can uncheck it later.
            pMONITOR = (SwitchPreference) findPreference(kMONITOR);


            tagINNER = getString(R.string.tag_inner);
            commandConfigPOCSAG = getString(R.string.config_pocsag);
            commandConfigPOCSAGDecoder = getString(R.string.config_pocsag_decoder);

            // These casts require pref_pocsag to declare each key with the matching preference
            // type. A different type throws ClassCastException, and a missing key yields null,
            // which fails at the listener calls below.
            DialogPreference pPOCSAG_FREQUENCY = (DialogPreference) findPreference(kPOCSAG_FREQUENCY);
            pPOCSAG_EXTENSION = (ListPreference) findPreference(kPOCSAG_EXTENSION);
            ListPreference pPOCSAG_BAUDRATE = (ListPreference) findPreference(kPOCSAG_BAUDRATE);

            Preference pPOCSAG_POLARITY = findPreference(kPOCSAG_POLARITY);
            Preference pPOCSAG_RESPONSE = findPreference(kPOCSAG_RESPONSE);

            // This fragment handles these four keys itself. Baud rate and frequency use the shared
            // summary listener instead, which also lets their new values be stored.
            pPOCSAG_POLARITY.setOnPreferenceChangeListener(this);
            pPOCSAG_RESPONSE.setOnPreferenceChangeListener(this);
            pPOCSAG_EXTENSION.setOnPreferenceChangeListener(this);
            pMONITOR.setOnPreferenceChangeListener(this);

            // Initial summaries: getEntry gives the label of the stored list value. The frequency
            // falls back to 465.970 when nothing is stored, the same value resetSettings writes.
            pPOCSAG_EXTENSION.setSummary(pPOCSAG_EXTENSION.getEntry());
            pPOCSAG_BAUDRATE.setSummary(pPOCSAG_BAUDRATE.getEntry());
            pPOCSAG_FREQUENCY.setSummary(PreferenceManager.
                    getDefaultSharedPreferences(getActivity()).getString(kPOCSAG_FREQUENCY, "465.970"));

            // Used only to write the monitor flag back when the warning is dismissed with quit.
            pwh = new PreferenceHelper(getActivity().getBaseContext());


            bindPreferenceSummaryToValue(pPOCSAG_BAUDRATE);
            bindPreferenceSummaryToValue(pPOCSAG_FREQUENCY);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            // Inside this fragment, the up arrow starts a new SettingsActivity showing the header
            // list, instead of going back.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();

            if (key.equals(kPOCSAG_POLARITY) || key.equals(kPOCSAG_RESPONSE)) {
                LocalBroadcastManager.getInstance(getActivity()).
                        sendBroadcast(new Intent(tagINNER).putExtra(tagINNER, commandConfigPOCSAG));

            } else if (key.equals(kPOCSAG_EXTENSION)) {
                // The summary is set by hand because this key is routed here rather than to the
                // shared summary listener. The lookup is the same: a value that is not in the list
                // gives index -1 and an empty summary.
                String stringValue = newValue.toString();


                ListPreference lp = (ListPreference) preference;

                int index = lp.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? lp.getEntries()[index] : null);

                LocalBroadcastManager.getInstance(getActivity()).
                        sendBroadcast(new Intent(tagINNER).putExtra(tagINNER, commandConfigPOCSAGDecoder));

            } else if (key.equals(kMONITOR)) {
                // The stored value is still the old one here, so false means the switch is being
                // turned on. Turning it off shows no dialog.
                if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(kMONITOR, false)) {
                    activateMonitorDialog();
                }
            }
            return true;
        }

        /**
         * OK keeps monitoring on, because its null listener only closes the dialog. Quit reverts
         * the change: onPreferenceChange already accepted true, so false is written back to
         * storage and the switch is unchecked to match.
         */
        private void activateMonitorDialog() {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.attention))
                    .setMessage(getString(R.string.monitor_warning))
                    .setPositiveButton(getString(android.R.string.ok), null)
                    .setNegativeButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            pwh.write(getActivity().getString(R.string.kMONITOR), false);
                            pMONITOR.setChecked(false);
                        }
                    })
            .show();
        }

    }

    /**
     * Controls service-wide behaviour: signal monitoring and its timeout, duplicate suppression
     * with its activity time and full-message option, the service on/off switch, and log
     * recording. A change to any switch immediately restarts or stops the matching helper and
     * enables or disables its dependent entries.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        private PreferenceSingleNumberPicker pMONITOR_TIMEOUT, pACTIVITY_TIME;
        /**
         * Static keys, assigned in onCreate from string resources.
         */
        private static String kMONITOR_TIMEOUT, kSIGNAL_MONITORING, kACTIVE,
                kSUPPRESS_DUPLICATED, kACTIVITY_TIME, kFULL_MESSAGE, kENABLE_LOG;
        private DuplicateMessageHelper dmh;
        private PreferenceHelper pwh;
        private SwitchPreference pSIGNAL_MONITORING, pSUPPRESS_DUPLICATED, pFULL_MESSAGE, pACTIVE, pENABLE_LOG;
        private SignalMonitoringHelper smh;
        /**
         * Base context of the host activity. It is used for the helpers, for toasts, and for
         * starting or stopping MainService.
         */
        private Context context;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getActivity().getBaseContext();
            addPreferencesFromResource(R.xml.pref_general);

            kMONITOR_TIMEOUT = getString(R.string.kMONITOR_TIMEOUT);
            kSIGNAL_MONITORING = getString(R.string.kSIGNAL_MONITORING);
            kACTIVE = context.getString(R.string.kACTIVE);
            kENABLE_LOG = context.getString(R.string.kENABLE_LOG);
            kSUPPRESS_DUPLICATED = getString(R.string.kSUPPRESS_DUPLICATED);
            kFULL_MESSAGE = getString(R.string.kFULL_MESSAGE);
            kACTIVITY_TIME = getString(R.string.kACTIVITY_TIME);

            pSIGNAL_MONITORING = (SwitchPreference) findPreference(kSIGNAL_MONITORING);
            // Custom number-picker preferences. Their stored values are read elsewhere in this
            // class with getInt, as whole seconds.
            pMONITOR_TIMEOUT = (PreferenceSingleNumberPicker)
                    findPreference(kMONITOR_TIMEOUT);

            pACTIVE = (SwitchPreference) findPreference(kACTIVE);
            pENABLE_LOG = (SwitchPreference) findPreference(kENABLE_LOG);


            pSUPPRESS_DUPLICATED = (SwitchPreference) findPreference(kSUPPRESS_DUPLICATED);
            pFULL_MESSAGE = (SwitchPreference) findPreference(kFULL_MESSAGE);
            pACTIVITY_TIME = (PreferenceSingleNumberPicker) findPreference(kACTIVITY_TIME);

            pSIGNAL_MONITORING.setOnPreferenceChangeListener(this);
            pMONITOR_TIMEOUT.setOnPreferenceChangeListener(this);
            pACTIVE.setOnPreferenceChangeListener(this);
            pENABLE_LOG.setOnPreferenceChangeListener(this);
            pSUPPRESS_DUPLICATED.setOnPreferenceChangeListener(this);
            pACTIVITY_TIME.setOnPreferenceChangeListener(this);

            dmh = new DuplicateMessageHelper(context);
            pwh = new PreferenceHelper(context);
            smh = new SignalMonitoringHelper(context);

            // A dependent entry starts disabled when its parent switch is stored as off. Both
            // parent switches default to on when nothing is stored.
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(kSIGNAL_MONITORING, true))
                pMONITOR_TIMEOUT.setEnabled(false);

            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(kSUPPRESS_DUPLICATED, true)) {
                pFULL_MESSAGE.setEnabled(false);
                pACTIVITY_TIME.setEnabled(false);
            }

            // The stored active flag can say on while the service is stopped. In that case it is
            // forced to false and the switch is unchecked, so the switch shows the real service
            // state.
            if (!MainService.isRunning) {
                pwh.write(context.getString(R.string.kACTIVE), false);
                pACTIVE.setChecked(false);
            }

            // The log switch mirrors the in-memory LogHelper.allow flag, not the stored value, so
            // it shows the logger's current state.
            if (LogHelper.allow)
                pENABLE_LOG.setChecked(true);
            else
                pENABLE_LOG.setChecked(false);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();

            if (key.equals(kSIGNAL_MONITORING)) {
                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(kSIGNAL_MONITORING, true)) {
                    pMONITOR_TIMEOUT.setEnabled(false);
                    // Turning off: the timeout picker is disabled and monitoring stops.
                    smh.endMonitoring();
                } else {
                    pMONITOR_TIMEOUT.setEnabled(true);
                    // Turning on: monitoring starts with the stored timeout, or 90 seconds if none
                    // is stored.
                    int seconds = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(kMONITOR_TIMEOUT, 90);
                    smh.startMonitoring(seconds);
                }
            } else if (key.equals(kMONITOR_TIMEOUT)) {
                // Stops the running monitoring and starts it again with the new value, whose
                // string form is parsed as seconds. Example: 120 restarts monitoring with 120.
                smh.endMonitoring();
                smh.startMonitoring(Integer.parseInt(newValue.toString()));

            } else if (key.equals(kACTIVE) && PreferenceManager.getDefaultSharedPreferences(getActivity()).
                    getBoolean(kACTIVE, true)) {
                // Active stored as true means the switch is going off, so the user is asked first.
                // Stored as false means it is going on, so the service is toggled at once.
                deactivateDialog();
            }else if (key.equals(kACTIVE) && !PreferenceManager.getDefaultSharedPreferences(getActivity()).
                    getBoolean(kACTIVE, true)) {
                deactivateService();
            } else if(key.equals(kENABLE_LOG)){
                // Toggles on the in-memory flag, not on newValue. A new timestamp is set before
                // the flag is raised.
                if(!LogHelper.allow){
                    LogHelper.setTimestamp();
                    LogHelper.allow = true;
                    Toast.makeText(context, R.string.log_recording_started, Toast.LENGTH_SHORT).show();
                } else {
                    LogHelper.allow = false;
                    Toast.makeText(context, R.string.log_recording_ended, Toast.LENGTH_SHORT).show();
                }
            } else if (key.equals(kSUPPRESS_DUPLICATED)) {
                // Stored true means duplicate suppression is being switched off, so its dependent
                // entries are disabled and monitoring ends. Otherwise monitoring starts with the
                // stored activity time, or 60 seconds by default.
                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).
                        getBoolean(kSUPPRESS_DUPLICATED, false)) {
                    pFULL_MESSAGE.setEnabled(false);
                    pACTIVITY_TIME.setEnabled(false);
                    dmh.endMonitoring();
                } else {
                    pFULL_MESSAGE.setEnabled(true);
                    pACTIVITY_TIME.setEnabled(true);
                    int seconds = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(kACTIVITY_TIME, 60);
                    dmh.startMonitoring(seconds);
                }
            } else if (key.equals(kACTIVITY_TIME)) {
                // Restarts duplicate monitoring with the new activity time, parsed from newValue's
                // string form.
                dmh.endMonitoring();
                dmh.startMonitoring(Integer.parseInt(newValue.toString()));
            }
            return true;
        }

        /**
         * Plays the deactivate sound, then asks for confirmation. OK runs deactivateService. Quit
         * writes active back to true and rechecks the switch, because onPreferenceChange already
         * accepted and stored the off value.
         */
        private void deactivateDialog() {
            new SoundSmallAlertHelper(getActivity(), R.raw.deactivate).play();
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.attention))
                    .setMessage(getString(R.string.deactivation_warning))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deactivateService();
                        }
                    }).setNegativeButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            pwh.write(context.getString(R.string.kACTIVE), true);
                            pACTIVE.setChecked(true);
                        }
                    })
                    .show();
        }

        /**
         * Toggles on MainService.isRunning: a stopped service is started. For a running service,
         * both helpers' monitoring is ended before the service is stopped.
         */
        private void deactivateService(){
            if(!MainService.isRunning) {
                Intent serviceIntent = new Intent(context, MainService.class);
                context.startService(serviceIntent);
            }else {
                smh.endMonitoring();
                dmh.endMonitoring();
                Intent serviceIntent = new Intent(context, MainService.class);
                context.stopService(serviceIntent);
            }
        }
    }

    /**
     * Exports the current settings to a named .cfg file and imports settings from a .cfg file in
     * the public Downloads directory. Nested button handlers close the open dialogs through the
     * adFileName and adFileList fields.
     */
    public static class ConfiguratePreferenceFragment extends PreferenceFragment {
        private static String kEXPORT, kIMPORT;
        private Context context;
        /**
         * Assigned from builder.show() after the button listeners are set. The handlers read these
         * fields at click time, when the dialog is already showing.
         */
        private AlertDialog adFileName = null, adFileList = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_configuration);
            // The activity itself rather than its base context, because this context inflates
            // dialog layouts and builds an AlertDialog.
            context = getActivity();
            kIMPORT = getString(R.string.kIMPORT);
            kEXPORT = getString(R.string.kEXPORT);
            Preference pIMPORT = findPreference(kIMPORT);
            Preference pEXPORT = findPreference(kEXPORT);

            pEXPORT.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    View dialog = View.inflate(context, R.layout.dialog_file_name, null);
                    Button bQuit = dialog.findViewById(R.id.bQuit);
                    Button bSave = dialog.findViewById(R.id.bSave);
                    final EditText etFileName = dialog.findViewById(R.id.etFileName);

                    // The suggested name is the default prefix, a timestamp from LogHelper, and
                    // the .cfg extension.
                    etFileName.setText(getString(R.string.default_file_prefix) + LogHelper.normalizeDateTimeStringWithoutSpaces() + ".cfg");

                    bQuit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adFileName.dismiss();
                        }
                    });


                    bSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Checks run in order: empty input is ignored silently, then the
                            // extension is checked, then the length. A name of exactly ".cfg" has
                            // length 4 and is rejected as too short, while "a.cfg" (5) passes.
                            if (etFileName.getText().toString().isEmpty())
                                return;

                            if (!etFileName.getText().toString().endsWith(".cfg")) {
                                Toast t = Toast.makeText(context, getString(R.string.invalid_file_extension), Toast.LENGTH_SHORT);
                                t.show();
                                return;
                            }

                            if (etFileName.getText().toString().length() <= 4) {
                                Toast t = Toast.makeText(context, getString(R.string.file_name_short), Toast.LENGTH_SHORT);
                                t.show();
                                return;
                            }
                            // Second confirmation. The name dialog closes only on a successful
                            // write, so after a failure the user can edit the name and try again.
                            new AlertDialog.Builder(context)
                                    .setTitle(getString(R.string.attention))
                                    .setMessage(getString(R.string.confirm_file_saving) + " " + etFileName.getText() + '?')
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @SuppressLint("ShowToast")
                                        public void onClick(DialogInterface dialog, int which) {
                                            PreferenceHelper ph = new PreferenceHelper(context);
                                            // Declared here and shown once after the branches;
                                            // this is why the missing-show lint check is
                                            // suppressed above.
                                            Toast t;
                                            if (ph.writeToFile(etFileName.getText().toString())) {
                                                t = Toast.makeText(context,
                                                        getString(R.string.settings_saved), Toast.LENGTH_SHORT);
                                                adFileName.dismiss();
                                            } else {
                                                t = Toast.makeText(context,
                                                        getString(R.string.settings_not_saved), Toast.LENGTH_SHORT);
                                            }
                                            t.show();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.quit), null)
                                    .show();
                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialog);
                    adFileName = builder.show();

                    return true;
                }
            });


            pIMPORT.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only entries directly inside the public Downloads directory whose names end
                    // in .cfg are offered.
                    final File downloadsDir = Environment.
                            getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                    File[] downloadsFiles = downloadsDir.listFiles();
                    final List<String> fileList = new ArrayList<>();

                    // listFiles() returns null when the directory is missing or not readable
                    if (downloadsFiles != null) {
                        for (File file : downloadsFiles) {
                            if (file.getName().endsWith(".cfg"))
                                fileList.add(file.getName());
                        }
                    }

                    // Returning false reports the click as unhandled; the toast is the only
                    // feedback.
                    if (fileList.isEmpty()) {
                        Toast t = Toast.makeText(context, getString(R.string.no_files_in_dir), Toast.LENGTH_SHORT);
                        t.show();
                        return false;
                    }

                    View dialog = View.inflate(context, R.layout.dialog_file_read, null);
                    final ListView lvFiles = dialog.findViewById(R.id.lvFileList);

                    ArrayAdapter<String> fileListAd = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, fileList);
                    lvFiles.setAdapter(fileListAd);

                    lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                            // readFromFile returns a message that is also shown as a toast.
                            // Success is recognised only when that message equals the
                            // preferences_read text, and only then is the apply dialog offered.
                            final String currentItem = (String) lvFiles.getItemAtPosition(position);
                            final PreferenceHelper pw = new PreferenceHelper(context);
                            String result = pw.readFromFile(currentItem);
                            Toast t = Toast.makeText(context, result, Toast.LENGTH_SHORT);
                            t.show();
                            if (result.equals(getString(R.string.preferences_read))) {
                                AlertDialog ad = new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(R.string.attention))
                                        .setMessage(getString(R.string.apply_new_settings))
                                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // rewritePreferences applies the loaded values. On
                                                // success the user may delete the imported file, and
                                                // either button closes the file list.
                                                if (pw.rewritePreferences()) {
                                                    AlertDialog ad = new AlertDialog.Builder(getActivity())
                                                            .setTitle(getString(R.string.attention))
                                                            .setMessage(getString(R.string.settings_updated))
                                                            .setPositiveButton(getString(R.string.delete_file), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                    // The path is rebuilt from the Downloads directory
                                                                    // and the chosen name. Only a successful delete
                                                                    // shows a toast and closes the file list.
                                                                    File fileForDeletion = new File(downloadsDir + File.separator + currentItem);
                                                                    if (fileForDeletion.delete()) {
                                                                        Toast t = Toast.makeText(context, getString(R.string.file_was_deleted), Toast.LENGTH_SHORT);
                                                                        t.show();
                                                                        adFileList.dismiss();
                                                                    }

                                                                }
                                                            })
                                                            .setNegativeButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    adFileList.dismiss();
                                                                }
                                                            })
                                                            .show();
                                                } else {
                                                    Toast toast = Toast.makeText(context, getString(R.string.settings_not_updated), Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.quit), null)
                                        .show();
                            }
                        }
                    });
                    // The list dialog has its own quit button. The result of show() is kept in
                    // adFileList for the handlers above.
                    AlertDialog.Builder builder = new AlertDialog.
                            Builder(getActivity()).setView(dialog).setNegativeButton(getString(R.string.quit), null);
                    adFileList = builder.show();
                    return true;
                }
            });

        }
    }

    /**
     * Offers a single action that restores default settings after the user confirms.
     */
    public static class ResetPreferenceFragment extends PreferenceFragment {
        private static String kRESET_SETTINGS;
        private Context context;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getActivity().getBaseContext();
            addPreferencesFromResource(R.xml.pref_reset);
            kRESET_SETTINGS = getString(R.string.kRESET_SETTINGS);

            Preference pRESET_SETTINGS = findPreference(kRESET_SETTINGS);

            pRESET_SETTINGS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.attention))
                            .setMessage(getString(R.string.reset) + '?')
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                resetSettings();
                                }
                            })
                            .setNegativeButton(getString(R.string.quit), null)
                            .show();

                    return true;
                }
            });
        }

        /**
         * Writes fixed defaults for the settings below. These literals match the fallbacks read in
         * the other fragments: 465.970 for frequency, a 90-second monitor timeout and a 60-second
         * activity time. Changing one default means changing both places.
         */
        private void resetSettings(){
            PreferenceHelper ph = new PreferenceHelper(context);
            ph.write(context.getString(R.string.kPOCSAG_EXTENSION), getString(R.string.none));
            ph.write(context.getString(R.string.kPOCSAG_BAUDRATE), "1200");
            ph.write(context.getString(R.string.kPOCSAG_FREQUENCY), "465.970");
            ph.write(context.getString(R.string.kPOCSAG_POLARITY), true);
            ph.write(context.getString(R.string.kMONITOR_TIMEOUT), 90);
            ph.write(context.getString(R.string.kPOCSAG_RESPONSE), true);
            ph.write(context.getString(R.string.kSIGNAL_MONITORING), true);
            ph.write(context.getString(R.string.kMONITOR), false);
            ph.write(context.getString(R.string.kACTIVE), true);
            ph.write(context.getString(R.string.kSUPPRESS_DUPLICATED), false);
            ph.write(context.getString(R.string.kFULL_MESSAGE), false);
            ph.write(context.getString(R.string.kACTIVITY_TIME), 60);
            ph.write(context.getString(R.string.kENABLE_LOG), false);

            // Each of the four stored lists is replaced with an empty list.
            ph.saveListToSP(new ArrayList<String>(), context.getString(R.string.kRIC_BOOK));
            ph.saveListToSP(new ArrayList<String>(), context.getString(R.string.kLIST_NAMES));
            ph.saveListToSP(new ArrayList<String>(), context.getString(R.string.kLIST_SELECTED_RICS));
            ph.saveListToSP(new ArrayList<String>(), context.getString(R.string.kLIST_RIC));

            // Logging stops at once, in line with the false written to kENABLE_LOG above.
            LogHelper.allow = false;

            // kACTIVE was written as true, so the service is started if it is not already running.
            if (!MainService.isRunning) {
                Intent serviceIntent = new Intent(context, MainService.class);
                context.startService(serviceIntent);
            }

            // The same broadcast as a polarity or response change, so receivers of tag_inner get
            // the config_pocsag command after the reset values are written.
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(context.getString(R.string.tag_inner))
                            .putExtra(context.getString(R.string.tag_inner), context.getString(R.string.config_pocsag)));

            // Signal monitoring restarts with 90 seconds, as written above. Duplicate monitoring
            // ends because suppression was written as off.
            SignalMonitoringHelper smh = new SignalMonitoringHelper(context);
            smh.endMonitoring();
            smh.startMonitoring(90);

            new DuplicateMessageHelper(context).endMonitoring();
            Toast.makeText(context, R.string.settings_reset, Toast.LENGTH_SHORT).show();
        }
    }
}
