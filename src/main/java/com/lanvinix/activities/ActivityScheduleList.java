/*
 * Lists saved schedules and toggles three floating widgets: 2G/3G, mobile data on/off and
 * wifi-mobile switch. onCreate loads the banner ad, may restart Services for a LAUNCH=YES intent,
 * starts Analytics and shows the new-features dialog. It then binds views, runs RootChecker and
 * calls setupScheduleView, which wires every click to this activity and loads ScheduleDatabase
 * rows into a ScheduleAdapter. Widget state is kept as boolean flags in the "Settings"
 * preferences, and a click refuses to enable one widget while another's flag is set. Schedules are
 * added or edited in ScheduleActivity, and its return makes onActivityResult reload the list.
 */
package com.lanvinix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvinix.adapters.ScheduleAdapter;
import com.lanvinix.core.Analytics;
import com.lanvinix.core.Constants;
import com.lanvinix.core.LogDatabase;
import com.lanvinix.core.RootChecker;
import com.lanvinix.core.ScheduleDatabase;
import com.lanvinix.core.ScheduleUtils;
import com.lanvinix.java.VersionChecker;
import com.lanvinix.model.LogEntry;
import com.lanvinix.model.ScheduleEntry;
import com.lanvinix.services.Services;
import com.lanvinix.toggleIt.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityScheduleList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView scheduleList;
    private ImageButton addScheduleButton;
    private ImageView popUp2G3GButton;
    private ImageView popUpMobileDataButton;
    private ImageView popUpWifiMobileButton;
    private ImageView helpButton;
    private ImageView settingsButton;
    private TextView emptyText;
    private AdView bannerAd;
    public ScheduleAdapter scheduleAdapter;
    /**
     * Holds the rows shown by scheduleAdapter; onItemClick indexes it by list position, so it is
     * always replaced together with the adapter. It stays null on API 21 and above without root,
     * where no list is loaded.
     */
    public List scheduleItems;
    private ScheduleDatabase scheduleStore;
    private String appVersion;
    /**
     * Field initializers run in source order, so this is already set when logStore is built below;
     * moving logStore above it would hand LogDatabase a null context.
     */
    Context context = this;
    private int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Set when a settings screen is launched; onBackPressed uses it to route the next back press
     * to handleSettingsBack.
     */
    private boolean settingsOpened = false;
    /**
     * Request code for the system overlay-permission screen, matched in onActivityResult.
     */
    public static int overlayRequestCode = 500;
    private LogDatabase logStore = new LogDatabase(context);
    /**
     * Looked up with the same id as addScheduleButton, so both fields point at one view; this one
     * is used to attach it to the list.
     */
    FloatingActionButton addScheduleFab;

    /**
     * Opens the system screen where the user allows drawing over other apps for this package; the
     * outcome arrives in onActivityResult under overlayRequestCode. Settings.canDrawOverlays
     * exists only from API 23, and every caller here reaches this method only under an SDK 23 or
     * higher check.
     */
    @SuppressLint("NewApi")
    private void requestOverlayPermission() {

            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, overlayRequestCode);

            } else {
                Toast.makeText(ActivityScheduleList.this, getString(R.string.overlay_permission_already_have), Toast.LENGTH_LONG).show();
            }

    }

    /**
     * On API 11 and above, the back press that follows a settings visit only clears the flag, so
     * the activity stays and a second press leaves it; below 11 the activity finishes at once.
     */
    private void handleSettingsBack(){

        if (sdkVersion >= 11){
            settingsOpened = false;
        }else{
            finish();
        }

    }

    /**
     * Only looks up views; listeners, visibility and texts are set later in setupScheduleView.
     */
    protected void bindViews()
    {
        scheduleList = (ListView) findViewById(R.id.list);
        addScheduleButton = (ImageButton) findViewById(R.id.add_schedule_button);
        popUp2G3GButton = (ImageView) findViewById(R.id.imageViewPopUp2G3G);
        popUpMobileDataButton = (ImageView) findViewById(R.id.imageViewPopUpMobileDataOnOff);
        popUpWifiMobileButton = (ImageView) findViewById(R.id.imageViewPopUpWifiMobileSwitch);
        helpButton = (ImageView) findViewById(R.id.imageViewHelp);
        settingsButton = (ImageView) findViewById(R.id.imageViewSettings);
        addScheduleFab = (FloatingActionButton) findViewById(R.id.add_schedule_button);
        emptyText = (TextView)findViewById(android.R.id.empty);
    }

    /**
     * Records the version whose new-features dialog has been shown; checkNewFeatures compares it
     * with the installed version.
     */
    public void saveNewFeaturesVersion(String versionName) {
        SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("new_features",versionName);
        spe.apply();
    }

    public void saveWifiMobileSwitch(boolean enabled) {
        SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("pop_up_wifi_mobile_switch", enabled);
        spe.apply();
    }

        /* Show the new features if user upgraded the toggleIt */
    public void checkNewFeatures(){

        // If the lookup fails appVersion stays null, and equals(null) is false, so the dialog
        // branch is taken.
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        SharedPreferences sharedPref = getSharedPreferences("Settings", MODE_PRIVATE);
        // Defaults to an empty string, so a first install is treated like an upgrade and also
        // shows the dialog.
        String versionName = sharedPref.getString("new_features", "");
        if(versionName != null && !versionName.equals(appVersion)){
            // With readAgain set to true, the defaults in R.xml.preferences are read again and
            // applied to any preference that has no value yet.
            PreferenceManager.setDefaultValues(ActivityScheduleList.this, R.xml.preferences, true);

            final Dialog newFeaturesDialog = new Dialog(ActivityScheduleList.this);
            newFeaturesDialog.setContentView(R.layout.new_features);
            newFeaturesDialog.setTitle(getString(R.string.newFeaturesTV));
            newFeaturesDialog.getWindow().setBackgroundDrawableResource(R.color.background);
            Button okBtn = (Button) newFeaturesDialog.findViewById(R.id.okNewFeaturesBtn);
            ((TextView) newFeaturesDialog
                    .findViewById(R.id.newFeaturesTV))
                    .setMovementMethod(new ScrollingMovementMethod());

            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    newFeaturesDialog.dismiss();
                }
            });
            newFeaturesDialog.show();
            // Saved as soon as the dialog is shown, not when OK is pressed, so each version shows
            // it once even if the user dismisses it another way.
            saveNewFeaturesVersion(appVersion);
        }else{
            // VersionChecker only runs on launches where no dialog was shown.
            new VersionChecker(ActivityScheduleList.this).execute("");
        }
    }

    /**
     * Cached result read by hasOverlayPermission only below API 23; from 23 the system is asked
     * directly.
     */
    public void saveOverlayPermission(boolean granted) {
        SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("overlay_permission", granted);
        spe.apply();
    }

    /**
     * On API 21 and above the schedule UI is hidden first and an explanation is shown. The last
     * block shows it again only when root is detected and granted, so these blocks must
     * stay in this order.
     */
    public void setupScheduleView() {

        // Every control reports to this activity; onClick tells them apart by view id.
        popUp2G3GButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        addScheduleButton.setOnClickListener(this);
        scheduleList.setOnItemClickListener(this);
        popUpMobileDataButton.setOnClickListener(this);
        popUpWifiMobileButton.setOnClickListener(this);

        // reloadSchedules and onActivityResult use scheduleStore, so neither may run before this
        // assignment.
        scheduleStore = ScheduleDatabase.getInstance(this);

        ScheduleUtils.setAppContext(getApplicationContext());

        if (Constants.apiLevel >= 21) {
            popUpMobileDataButton.setVisibility(View.INVISIBLE);
            popUpWifiMobileButton.setVisibility(View.INVISIBLE);
            scheduleList.setVisibility(View.INVISIBLE);
            addScheduleButton.setVisibility(View.INVISIBLE);
            emptyText.setText(getString(R.string.lollipopExplanation));
            emptyText.setPadding(10,10,10,10);
            emptyText.setGravity(Gravity.CENTER);
        }


        // Below API 21 root is not checked: the list gets its empty view and the button, missing
        // columns are added when ScheduleUtils reports a version change, and rows are loaded.
        if (Constants.apiLevel < 21) {
            scheduleList.setEmptyView(findViewById(android.R.id.empty));
            addScheduleFab.attachToListView(scheduleList);
            if (ScheduleUtils.hasVersionChanged()) {
                scheduleStore.addMissingColumns();
            }
            reloadSchedules();
        }

        // On API 21 and above without root granted, this block is skipped, so the list stays
        // invisible with no adapter and the explanation text remains.
        if(Constants.apiLevel >= 21 && RootChecker.rootDetected && RootChecker.rootGranted){
            popUpMobileDataButton.setVisibility(View.VISIBLE);
            popUpWifiMobileButton.setVisibility(View.VISIBLE);
            scheduleList.setVisibility(View.VISIBLE);
            addScheduleButton.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.schedule_info_text));
            // Clears the padding that was set for the explanation text above.
            emptyText.setPadding(0,0,0,0);
            emptyText.setGravity(Gravity.CENTER);
            scheduleList.setEmptyView(findViewById(android.R.id.empty));
            addScheduleFab.attachToListView(scheduleList);
            if (ScheduleUtils.hasVersionChanged()) {
                scheduleStore.addMissingColumns();
            }
            reloadSchedules();
        }

    }

    public void saveMobileNetworkSwitch(boolean enabled) {
        SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("pop_up_mobile_network_on_off", enabled);
        spe.apply();
    }


    /**
     * Starts from an empty list so that if getAll throws, the adapter still gets a list rather
     * than null; a new adapter is built on each call instead of refreshing the old one.
     */
    public void reloadSchedules() {
        //Reset the schedule list.

            scheduleItems = new ArrayList();
            try {
                scheduleItems = scheduleStore.getAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            scheduleAdapter = new ScheduleAdapter(this, scheduleItems);
            scheduleList.setAdapter(scheduleAdapter);

    }

    public void save2G3GSwitch(boolean enabled) {
        SharedPreferences sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("pop_up_2g_3g", enabled);
        spe.apply();
    }


    /**
     * These four flags read as false when they have never been written. From API 23 the overlay
     * permission is asked of the system, since the user can revoke it in its settings at any time.
     */
    @SuppressLint("NewApi")
    public boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.canDrawOverlays(this);
        return getSharedPreferences("Settings", Context.MODE_PRIVATE).
                getBoolean("overlay_permission", false);
    }

    /**
     * Each of these three flags marks one floating widget as on; onClick and onCreate read them to
     * decide whether Services may run and which widget may start.
     */
    public boolean is2G3GEnabled() {
        return getSharedPreferences("Settings", Context.MODE_PRIVATE).
                getBoolean("pop_up_2g_3g", false);
    }

    public boolean isMobileDataSwitchEnabled() {
        return getSharedPreferences("Settings", Context.MODE_PRIVATE).
                getBoolean("pop_up_mobile_network_on_off", false);
    }

    public boolean isWifiMobileSwitchEnabled() {
        return getSharedPreferences("Settings", Context.MODE_PRIVATE).
                getBoolean("pop_up_wifi_mobile_switch", false);
    }



    /**
     * The permission branch ignores resultCode and asks the system directly. Both outcomes write
     * false to all three widget flags, so any widget must be tapped on again after the permission
     * screen; only the overlay flag and the toast differ.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == overlayRequestCode) {

            if (!Settings.canDrawOverlays(this)) {
                saveOverlayPermission(false);
                saveMobileNetworkSwitch(false);
                save2G3GSwitch(false);
                saveWifiMobileSwitch(false);
                Toast.makeText(ActivityScheduleList.this, getString(R.string.overlay_permission_error), Toast.LENGTH_LONG).show();

            }else{
                saveOverlayPermission(true);
                saveMobileNetworkSwitch(false);
                save2G3GSwitch(false);
                saveWifiMobileSwitch(false);
                Toast.makeText(ActivityScheduleList.this, getString(R.string.overlay_permission_success), Toast.LENGTH_LONG).show();

            }
        }else if(requestCode == Constants.scheduleRequestCode){

            // Returning from ScheduleActivity reloads rows the same way reloadSchedules does,
            // whatever the result code.
            scheduleItems = new ArrayList();
            try {
                scheduleItems = scheduleStore.getAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            scheduleAdapter = new ScheduleAdapter(this, scheduleItems);
            scheduleList.setAdapter(scheduleAdapter);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * settingsOpened stays true until a back press reaches handleSettingsBack, which decides per
     * API level what that press does.
     */
    @Override
    public void onBackPressed(){

        if(settingsOpened){
            handleSettingsBack();
        }else{
            super.onBackPressed();
        }

    }

    /**
     * Each view id is tested in its own if rather than an else chain; the resource ids differ, so
     * at most one branch body runs per click.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == addScheduleButton.getId()) {
            Intent launchNewScheduleIntent = new Intent(this, ScheduleActivity.class);
            // A new schedule is opened with an empty alarm code and status -1, where onItemClick
            // passes an existing entry's values.
            launchNewScheduleIntent.putExtra("alarm_code", "");
            launchNewScheduleIntent.putExtra("alarm_status", -1);

            startActivityForResult(launchNewScheduleIntent, Constants.scheduleRequestCode);

        }

        if (v.getId() == popUp2G3GButton.getId()) {

            Analytics.sendEvent("UX", "PopUp2G3GButton", "PopUp2G3G");

            // Only one floating widget may be on: if either other flag is set, the tap is refused
            // with a toast and a log entry.
            if(isMobileDataSwitchEnabled() || isWifiMobileSwitchEnabled()){

                logStore.insertLog(new LogEntry(getString(R.string.log_2g3g_switch_failed_load),
                        getString(R.string.log_type_user), "-", getString(R.string.log_floating_widget), new Date()));

                Toast.makeText(getApplicationContext(), getApplicationContext()
                                .getString(R.string.activeWidgetWarning),
                        Toast.LENGTH_LONG).show();

            }else{

                // With the flag off the widget is started; with it on, the service is stopped and
                // the stop is logged.
                if(!is2G3GEnabled()){
                    // Below API 23 no overlay permission is needed. From 23 the system's
                    // canDrawOverlays answer is used.
                    if (hasOverlayPermission() || Build.VERSION.SDK_INT < 23) {

                        save2G3GSwitch(true);

                        // All three widgets start the same Services intent; the flag written just
                        // before is what differs between them.
                        Intent serviceIntent = new Intent(ActivityScheduleList.this, Services.class);
                        startService(serviceIntent);

                        logStore.insertLog(new LogEntry(getString(R.string.log_2g3g_switch_enabled),
                                getString(R.string.log_type_user), "-", getString(R.string.log_floating_widget), new Date()));


                    }else if (Build.VERSION.SDK_INT >= 23 &&
                            !hasOverlayPermission()){
                            // No flag is written here; after the permission screen returns,
                            // onActivityResult clears all widget flags, so the user taps again to
                            // enable.
                            requestOverlayPermission();
                    }
                }else{
                    Intent myIntent = new Intent(ActivityScheduleList.this, Services.class);
                    stopService(myIntent);

                    logStore.insertLog(new LogEntry(getString(R.string.log_2g3g_switch_disabled),
                            getString(R.string.log_type_user), "-", getString(R.string.log_floating_widget), new Date()));

                }

            }
        }
        // Same rules as the 2G/3G branch, but refused when the 2G/3G or wifi-mobile flag is set.
        if (v.getId() == popUpMobileDataButton.getId()) {

            Analytics.sendEvent("UX", "PopUpMobileDataOnOff", "PopUpDataOnOff");

            if(is2G3GEnabled()|| isWifiMobileSwitchEnabled()){

                Toast.makeText(getApplicationContext(), getApplicationContext()
                                .getString(R.string.activeWidgetWarning),
                        Toast.LENGTH_LONG).show();

                logStore.insertLog(new LogEntry(getString(R.string.log_internet_on_off_widget_failed_load),
                        getString(R.string.log_type_user), "-", getString(R.string.log_floating_widget), new Date()));

            }else{

                // Enabling needs the overlay condition and, from API 21, root detected and granted
                // by RootChecker.
                if(!isMobileDataSwitchEnabled()){

                    if ((hasOverlayPermission() ||
                            Build.VERSION.SDK_INT < 23)) {

                        // The mobile data and wifi-mobile widgets also need root on API
                        // 21 and above. Without it the tap does nothing, with no toast and no log
                        // entry.
                        if(Build.VERSION.SDK_INT < 21||
                                (Build.VERSION.SDK_INT >= 21 && RootChecker.rootDetected
                                        && RootChecker.rootGranted)) {
                            saveMobileNetworkSwitch(true);

                            Intent serviceIntent = new Intent(ActivityScheduleList.this, Services.class);
                            startService(serviceIntent);

                            logStore.insertLog(new LogEntry(getString(R.string.log_internet_on_off_widget_enabled),
                                    getString(R.string.log_type_user), "-", getString(R.string.log_floating_widget), new Date()));
                        }

                    } else if (Build.VERSION.SDK_INT >= 23 &&
                            !hasOverlayPermission()) {
                            requestOverlayPermission();
                    }
                }else{
                    Intent myIntent = new Intent(ActivityScheduleList.this, Services.class);
                    stopService(myIntent);

                    logStore.insertLog(new LogEntry(getString(R.string.log_internet_on_off_widget_disabled),
                            getString(R.string.log_type_user), "-", getString(R.string.log_floating_widget), new Date()));

                }
            }

        }

        // Mirrors the mobile data branch, refused while the mobile data or 2G/3G flag is set.
        if (v.getId() == popUpWifiMobileButton.getId()) {

            Analytics.sendEvent("UX", "PopUpWifiMobileSwitch", "PopUpWifiMobile");

            if(isMobileDataSwitchEnabled()|| is2G3GEnabled()){

                Toast.makeText(getApplicationContext(), getApplicationContext()
                                .getString(R.string.activeWidgetWarning),
                        Toast.LENGTH_LONG).show();

                logStore.insertLog(new LogEntry(getString(R.string.log_mobile_wifi_floating_failed),
                        getString(R.string.log_type_user), "-", getString(R.string.log_floating_widget), new Date()));

            }else{

                if(!isWifiMobileSwitchEnabled()){

                    if ((hasOverlayPermission() ||
                            Build.VERSION.SDK_INT < 23)) {

                        // Without root on API 21 and above this tap does nothing, as in the mobile
                        // data branch.
                        if(Build.VERSION.SDK_INT < 21||
                                (Build.VERSION.SDK_INT >= 21 && RootChecker.rootDetected
                                        && RootChecker.rootGranted)) {
                            saveWifiMobileSwitch(true);

                            Intent serviceIntent = new Intent(ActivityScheduleList.this, Services.class);
                            startService(serviceIntent);

                            logStore.insertLog(new LogEntry(getString(R.string.log_internet_wifi_floating_widget_enabled),
                                    getString(R.string.log_type_user), "-", getString(R.string.log_floating_widget), new Date()));
                        }

                    }else if (Build.VERSION.SDK_INT >= 23 &&
                            !hasOverlayPermission()) {
                        requestOverlayPermission();
                    }

                }else{
                    Intent myIntent = new Intent(ActivityScheduleList.this, Services.class);
                    stopService(myIntent);

                    logStore.insertLog(new LogEntry(getString(R.string.log_internet_wifi_floating_widget_disabled),
                            getString(R.string.log_type_user), "-", getString(R.string.log_floating_widget), new Date()));

                }
            }

        }

        // Builds the same how-to-use dialog as the options menu item, created anew on each tap.
        if (v.getId() == helpButton.getId()) {

            Analytics.sendEvent("UX", "HowToUseButton", "HTUOpen");

            final Dialog howToUseDialog = new Dialog(ActivityScheduleList.this);
            howToUseDialog.setContentView(R.layout.how_to_use_dialog);
            howToUseDialog.setTitle(getString(R.string.howToUse));
            howToUseDialog.getWindow().setBackgroundDrawableResource(R.color.background);
            Button okBtn = (Button) howToUseDialog.findViewById(R.id.okBtn);
            TextView howToUseTV = (TextView) howToUseDialog.findViewById(R.id.howToUseTV);

            howToUseTV.setMovementMethod(new ScrollingMovementMethod());
            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    howToUseDialog.dismiss();
                }
            });
            howToUseDialog.show();
        }

        // Below API 11 the preference-activity screen is opened, otherwise the fragment one; the
        // options menu uses 14 as its threshold instead.
        if (v.getId() == settingsButton.getId()) {

            Analytics.sendEvent("UX", "SettingsImageView", "SOpen");

            if (sdkVersion < 11) {
                startActivity(new Intent(this, SettingsActivityPA.class));
            } else {
                startActivity(new Intent(this, SettingsFragmentActivity.class));
            }

            // Makes the next back press go through handleSettingsBack.
            settingsOpened = true;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_list);

        // Look up the AdView as a resource and load a request.
        bannerAd = (AdView) this.findViewById(R.id.adViewBanner);
        // The emulator and the two listed device ids get test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("A54FFE1A99C233B1884869FC60E88869")
                .addTestDevice("8A3E28CC32DF63D726259C573DB3F588")
                .build();
        // A failure to load the ad is printed and ignored, so setup continues.
        try{
            bannerAd.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle getData = getIntent().getExtras();
        // A LAUNCH extra of "YES" restarts Services when any widget flag is on and overlays are
        // allowed; on API 23 and above without the permission, the permission screen is requested
        // instead. Without the extra or with no flag set, nothing starts here.
        if(getData != null && getData.getString("LAUNCH")!= null
                && getData.getString("LAUNCH").equals("YES")){
            if((isMobileDataSwitchEnabled()|| is2G3GEnabled()
                    || isWifiMobileSwitchEnabled())
                    && (hasOverlayPermission() ||
                    Build.VERSION.SDK_INT < 23)){
                startService(new Intent(ActivityScheduleList.this, Services.class));
            }else if(getData.getString("LAUNCH").equals("YES") &&
                    (isMobileDataSwitchEnabled()|| is2G3GEnabled()
                            || isWifiMobileSwitchEnabled()) &&
                    !hasOverlayPermission() && Build.VERSION.SDK_INT >= 23){
                requestOverlayPermission();

            }

        }

        // Initialized before any click handler can send an event.
        Analytics.initialize(this.getApplicationContext());

        checkNewFeatures();

        // Runs before setupScheduleView, which registers listeners on the views found here.
        bindViews();

        // Must run before setupScheduleView, which reads RootChecker.rootDetected and rootGranted.
        RootChecker.checkRoot();
        setupScheduleView();


    }


    /**
     * Releases the banner ad before the activity is torn down.
     */
    @Override
    public void onDestroy(){

        if(bannerAd != null) {
            bannerAd.destroy();
        }

        super.onDestroy();

    }

    /**
     * position indexes scheduleItems directly, which holds because the adapter was built from that
     * same list. The alarm code is sent as a string and the status as stored.
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        Intent openEditSchedule = new Intent(this, ScheduleActivity.class);
        openEditSchedule.putExtra("alarm_code", String.valueOf(
                ((ScheduleEntry) scheduleItems.get(position)).getAlarmCode()
        ));

        openEditSchedule.putExtra("alarm_status", ((ScheduleEntry) scheduleItems.get(position)).getStatus());

        this.startActivityForResult(openEditSchedule, Constants.scheduleRequestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Menu counterpart of the settings and help buttons, with the same analytics category but
     * different labels.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int itemId = item.getItemId();
        if (itemId == R.id.settingsmItem) {

            Analytics.sendEvent("UX", "Settings", "SOpen");

            if (sdkVersion < 14) {
                startActivity(new Intent(this, SettingsActivityPA.class));
            } else {
                startActivity(new Intent(this, SettingsFragmentActivity.class));
            }
            settingsOpened = true;

            return true;

        } else if (itemId == R.id.howToUsemItem) {

            Analytics.sendEvent("UX", "HowToUse", "HTUOpen");

            final Dialog howToUseDialog = new Dialog(ActivityScheduleList.this);
            howToUseDialog.setContentView(R.layout.how_to_use_dialog);
            howToUseDialog.setTitle(getString(R.string.howToUse));
            howToUseDialog.getWindow().setBackgroundDrawableResource(R.color.background);
            Button okBtn = (Button) howToUseDialog.findViewById(R.id.okBtn);
            TextView howToUseTV = (TextView) howToUseDialog.findViewById(R.id.howToUseTV);

            howToUseTV.setMovementMethod(new ScrollingMovementMethod());
            okBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    howToUseDialog.dismiss();
                }
            });
            howToUseDialog.show();

            return true;

        }

        return super.onOptionsItemSelected(item);

    }


    /**
     * Pauses the ad before the base class pause.
     */
    @Override
    public void onPause() {

        if(bannerAd != null) {
            bannerAd.pause();
        }

        super.onPause();

    }

    /**
     * Unlike onCreate, this starts Services for a LAUNCH=YES intent without checking widget flags
     * or overlay permission. It repeats on every resume, since getIntent keeps returning the
     * launching intent.
     */
    @Override
    public void onResume() {

        Bundle getData = getIntent().getExtras();

        if (getData != null && getData.getString("LAUNCH") != null
            && getData.getString("LAUNCH").equals("YES")) {
            startService(new Intent(ActivityScheduleList.this, Services.class));
        }

        super.onResume();

        // The ad is resumed after the base class resume, the reverse of the order in onPause.
        if(bannerAd != null) {
            bannerAd.resume();
        }

    }

}
