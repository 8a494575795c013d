/*
 * Schedules mobile internet to turn on or off at a chosen time of day and shows that schedule on
 * screen. It keeps hours, minutes, active, daily, repeat, pop-up and timer-ticking flags in the
 * "Settings" preferences file. onCreate loads the banner ad and may start Services. It then shows
 * a new-version dialog or runs VersionChecker, assigns views, checks root and calls
 * refreshAlarmState. refreshAlarmState reads the stored schedule, computes how long is left,
 * starts countdown timers and updates the buttons and labels. The click-listener classes get this
 * activity and share its fields (calendar, pickedHour, quickTimerCode, the timers). Every view
 * field they and refreshAlarmState use must be assigned before refreshAlarmState runs.
 */
package com.lanvinix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvinix.core.Analytics;
import com.lanvinix.core.Constants;
import com.lanvinix.core.LogDatabase;
import com.lanvinix.core.RootChecker;
import com.lanvinix.java.VersionChecker;
import com.lanvinix.services.Services;
import com.lanvinix.toggleIt.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class BaseActivity extends Activity {

	/********************************************************
	 * Field Definition
	 *********************************************************/
	private TimePickerDialog.OnTimeSetListener timeSetListener = new BaseTimeSetListener(BaseActivity.this);
	// Set by checkNewFeatures from the installed package's versionName; stays null if that lookup
	// throws.
	private String appVersion;
	private AdView bannerAd;
	// Assigned during field initialisation so the LogDatabase helper below can be built with this
	// activity as its context.
	Context context = this;
	ImageView settingsImage,popUpWifiMobileImage,popUpMobileDataImage,popUp2G3GImage,helpImage;
	TextView turnOffStatusText,turnOnStatusText,headerText,explanationText;
	Button turnOffButton,turnOnButton;
	ImageView turnOffImage,turnOnImage;
	AlarmManager alarmManager;
	// Captured once when the activity is constructed; onBackPressed and the settings menu choose
	// their behaviour from it.
	int sdkVersion = Build.VERSION.SDK_INT;
	// returnFromSettings is set only when settings are opened from the options menu and is read by
	// onBackPressed; all three start false.
	boolean turnOnActive,turnOffActive,returnFromSettings = false;
	// Shared scratch calendar, overwritten by refreshAlarmState, both reset calendar methods and
	// applyQuickTimer, so it holds whatever the last of these built.
	Calendar calendar;

	/** CountDownTimer Variables **/
	long turnOnTimeMillis,turnOffTimeMillis;
	// Non-null only after refreshAlarmState has started a timer in this activity instance; onStop
	// and the inactive branch cancel it but leave the reference set.
	private CountDownTimer turnOnCountdown = null;
	private CountDownTimer turnOffCountdown = null;
	CheckBox turnOnRepeatBox,turnOffRepeatBox;
	// Built as "HH:mm", so buttons show 24-hour times even though the time picker opens in 12-hour
	// mode.
	SimpleDateFormat timeFormat;
	String formattedTime;
	// 999 moves the picked time 10 minutes ahead and 998 moves it 20 minutes ahead; any other
	// value leaves pickedHour, pickedMinute and pickedSecond unchanged.
	int quickTimerCode;
	// Seed values for the TimePickerDialog built in onCreateDialog; applyQuickTimer fills them.
	int pickedHour,pickedMinute,pickedSecond;

	/**LogDatabase Variable**/
	LogDatabase helper = new LogDatabase(context);
	
	/*******************************************************
	 * Method Definition : Shared Preferences
	 *******************************************************/
	public void setTurnOnMinute(int turnOnMinute) {
		// Mode 0 is Context.MODE_PRIVATE; apply() updates the in-memory map at once and writes to
		// disk in the background, so a getter called right after sees the new value.
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("turn_on_minute", turnOnMinute);
		editor.apply();
	}
	
	// Stores the version string that checkNewFeatures compares against the installed versionName
	// on the next launch.
	public void setNewFeaturesVersion(String currentVersion) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("new_features", currentVersion);
		editor.apply();
	}
	
	// The key must match the one read by isRepeatDailyTurnOn; the same holds for every setter and
	// getter pair in this group.
	public void setRepeatDailyTurnOn(boolean repeat) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("chc_repeat_daily_ton_i", repeat);
		editor.apply();			
	}
	
	public void setTurnOnHour(int turnOnHour) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("turn_on_hour", turnOnHour);
		editor.apply();		
	}
	
	public void setRepeatDailyTurnOff(boolean repeat) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("chc_repeat_daily_toff_i", repeat);
		editor.apply();			
	}
	
	public void setTurnOffMinute(int turnOffMinute) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("turn_off_minute", turnOffMinute);
		editor.apply();		
	}
	
	public void setTurnOnInternetDaily(boolean turnOnInternetDaily) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("turn_on_internet_daily",turnOnInternetDaily);
		editor.apply();		
	}
	
	public void setTurnOffHour(int turnOffHour) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("turn_off_hour", turnOffHour);
		editor.apply();		
	}
	
	public void setPopUp2g3g(boolean popUp2g3g) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pop_up_2g_3g", popUp2g3g);
		editor.apply();		
	}
	
	public void setPopUpMobileNetworkOnOff(boolean popUpMobileNetworkOnOff) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pop_up_mobile_network_on_off",popUpMobileNetworkOnOff);
		editor.apply();		
	}
		
	// Reads the flag that guards against starting a second turn-on countdown; it is false when the
	// key was never written.
	public boolean isTurnOnTimerTicking() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("turn_on_timer_ticking", false);		
	}
	
	public void setPopUpWifiMobileSwitch(boolean popUpWifiMobileSwitch) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pop_up_wifi_mobile_switch", popUpWifiMobileSwitch);
		editor.apply();									
	}
	
	public boolean isTurnOffTimerTicking() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("turn_off_timer_ticking",false);					
	}
	
	public void setTurnOffInternetDaily(boolean turnOffInternetDaily) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("turn_off_internet_daily", turnOffInternetDaily);
		editor.apply();		
	}
	
	// Defaults to false, so with fresh preferences refreshAlarmState takes the inactive branch for
	// turn-on.
	public boolean isTurnOnInternetActive() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("turn_on_internet_is_active", false);				
	}
	
	public void setTurnOnTimerTicking(boolean isTurnOnTimerTicking) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("turn_on_timer_ticking", isTurnOnTimerTicking);
		editor.apply();					
	}
	
	public boolean isTurnOffInternetActive() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("turn_off_internet_is_active", false);							
	}
	
	// Defaults to 0; with the hour also defaulting to 0, an unset schedule means midnight.
	public int getTurnOnMinute() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getInt("turn_on_minute", 0);		
	}
	
	public void setTurnOffTimerTicking(boolean isTurnOffTimerTicking) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("turn_off_timer_ticking", isTurnOffTimerTicking);
		editor.apply();						
	}
	
	public int getTurnOnHour() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getInt("turn_on_hour", 0);			
	}
	
	public void setTurnOnInternetActive(boolean isTurnOnInternetActive) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("turn_on_internet_is_active", isTurnOnInternetActive);
		editor.apply();						
	}
	
	public int getTurnOffMinute() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getInt("turn_off_minute", 0);								
	}
	
	public void setTurnOffInternetActive(boolean isTurnOffInternetActive) {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("turn_off_internet_is_active", isTurnOffInternetActive);
		editor.apply();									
	}
	
	public int getTurnOffHour() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getInt("turn_off_hour", 0);									
	}
	
	public boolean isTurnOnInternetDaily() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("turn_on_internet_daily", false);										
	}
	
	public boolean isTurnOffInternetDaily() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("turn_off_internet_daily", false);										
	}
	
	public boolean isPopUp2g3g() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("pop_up_2g_3g", false);										
	}
	
	public boolean isPopUpMobileNetworkOnOff() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("pop_up_mobile_network_on_off", false);										
	}
	
	public boolean isPopUpWifiMobileSwitch() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("pop_up_wifi_mobile_switch", false);																	
	}
	
	public boolean isRepeatDailyTurnOn() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("chc_repeat_daily_ton_i", false);																			
	}
	
	public boolean isRepeatDailyTurnOff() {
		SharedPreferences settings = getSharedPreferences("Settings", 0);
        return settings.getBoolean("chc_repeat_daily_toff_i", false);																					
	}

	/*********************************************************
	 *  Method Definition : Other Methods
	 *********************************************************/
	@Override
	public void onBackPressed() {
		// A back press just after opening settings from the menu is routed to handleBackPress
		// instead of the default close.
		if (returnFromSettings) {
			handleBackPress();
		} else {
			super.onBackPressed();
		}
	}
	
	private void handleBackPress() {
		// On API 11 and above only clear the flag, otherwise finish the activity
		if (sdkVersion >= 11) {
			returnFromSettings = false;
		} else {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the window title.
		setContentView(R.layout.activity_schedule_list);
		
		// AdMob banner
		AdRequest adRequest;
		// The AdView is looked up in the layout set above; later lifecycle methods check it for
		// null before use.
		bannerAd = (AdView) findViewById(R.id.adViewBanner);
		// The emulator and the listed device IDs are marked as test devices, so those devices get
		// test ads.
		adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("A54FFE1A99C233B1884869FC60E88869")
				.addTestDevice("8A3E28CC32DF63D726259C573DB3F588")
				.build();
		// Any exception from loading the ad is only printed, so the activity keeps starting
		// without a banner.
		try {
			bannerAd.loadAd(adRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        //Do not start service if no accessibility and other AutoInternet features are enabled.	    
        Bundle bundle = getIntent().getExtras();
        // The null checks come before equals so a missing extra cannot throw. The service starts
        // when the intent's "LAUNCH" extra is "YES" or when any of the three pop-up preferences is
        // on.
        if ((bundle != null && bundle.getString("LAUNCH") != null && bundle.getString("LAUNCH").equals("YES")) ||
        	isPopUpMobileNetworkOnOff() || isPopUp2g3g() || isPopUpWifiMobileSwitch()) {
        	Intent service = new Intent(this,Services.class);
        	startService(service);
        }
        Analytics.initialize(getApplicationContext()); // Analytics
        // Either shows the new-features dialog or runs VersionChecker, never both.
        checkNewFeatures(); // New Version Dialog
		// Must run before refreshAlarmState and the listener setup, which dereference these view
		// fields.
		initImageViews();
		// Runs before refreshAlarmState, which reads RootChecker.rootDetected to decide whether to
		// hide the scheduling controls.
		RootChecker.checkRoot(); //Root Check
		refreshAlarmState(); //Alarm Refresh
	
		// Listeners
		turnOnButton.setOnClickListener(new ShowTurnOnTimeDialogClickListener(BaseActivity.this));
		// Each listener gets this activity so it can read and change the shared fields and call
		// refreshAlarmState and the preference methods.
		turnOffButton.setOnClickListener(new ShowTurnOffTimeDialogClickListener(BaseActivity.this));					
		turnOnImage.setOnClickListener(new AutoInternetOnClickListener(BaseActivity.this));
		turnOffImage.setOnClickListener(new AutoInternetOffClickListener(BaseActivity.this));		
		settingsImage.setOnClickListener(new OpenSettingsClickListener(BaseActivity.this));	
		helpImage.setOnClickListener(new HowToUseClickListener(BaseActivity.this));
		popUp2G3GImage.setOnClickListener(new Popup2G3GClickListener(BaseActivity.this));
		popUpMobileDataImage.setOnClickListener(new PopupMobileDataClickListener(BaseActivity.this));
		popUpWifiMobileImage.setOnClickListener(new PopupWifiMobileClickListener(BaseActivity.this));

	}
	
	protected void initImageViews() {
		helpImage = (ImageView)findViewById(R.id.imageViewHelp);
		settingsImage = (ImageView)findViewById(R.id.imageViewSettings);
	}
	
	@SuppressLint("DefaultLocale")
	protected void refreshAlarmState() {
		// Stored in the field for use outside this method.
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		turnOnActive = isTurnOnInternetActive();
		turnOffActive = isTurnOffInternetActive();
		
		// On API 21 and above without root, the scheduling controls are hidden and an explanation
		// is shown. The rest of the method still runs and updates the hidden views.
		if (Constants.apiLevel >= 21 && !RootChecker.rootDetected) {
			popUpMobileDataImage.setVisibility(View.INVISIBLE);
			popUpWifiMobileImage.setVisibility(View.INVISIBLE);
			turnOffButton.setVisibility(View.INVISIBLE);
			turnOnButton.setVisibility(View.INVISIBLE);
			headerText.setVisibility(View.INVISIBLE);
			explanationText.setText(getString(R.string.lollipopExplanation));
			// setPadding takes raw pixels, so the gap is 10 px whatever the screen density.
			explanationText.setPadding(10, 10, 10, 10);
			turnOffStatusText.setVisibility(View.INVISIBLE);
			turnOnStatusText.setVisibility(View.INVISIBLE);
			turnOffRepeatBox.setVisibility(View.INVISIBLE);
			turnOnRepeatBox.setVisibility(View.INVISIBLE);
			turnOffImage.setVisibility(View.INVISIBLE);
			turnOnImage.setVisibility(View.INVISIBLE);
		}
		
		Log.i("toggleIt", "Turn On is Active : " + turnOnActive);
		Log.i("toggleIt", "Turn Off is Active : " + turnOffActive);
		int hrsVal;
		int minsVal;
		long timeSetInMillisTurnOn, currentTimeInMillis;
		long timeSetInMillisTurnOff;
		long timeLeftTurnOn, timeLeftTurnOff;
		// The stored active flag, not a running timer, decides which branch runs, so the screen
		// reflects the saved schedule after a restart.
		if (turnOnActive) {
			hrsVal = getTurnOnHour();
			minsVal = getTurnOnMinute();

			calendar = Calendar.getInstance();
			// Builds today's date at the stored hour and minute with seconds 0. This six-argument
			// set keeps the current millisecond field, so the target carries up to 999 ms of the
			// present second.
			calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),hrsVal, minsVal, 0);
			timeSetInMillisTurnOn = calendar.getTimeInMillis();
			currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
			timeLeftTurnOn = timeSetInMillisTurnOn - currentTimeInMillis;
			// Adds one day when the target passed more than a second ago, or when it is daily and
			// passed at all. Example: now 22:30, stored 07:00, left = -55,800,000 ms, plus
			// 86,400,000 = 30,600,000 ms (8.5 h). Non-daily at -500 ms stays negative, so no timer
			// starts.
			if (timeLeftTurnOn < -1000 || (isTurnOnInternetDaily() && timeLeftTurnOn <= 0)) {
					timeLeftTurnOn = AlarmManager.INTERVAL_DAY + timeLeftTurnOn;
			}
			Log.i("toggleIt", "Time in millis left Turn On : " + timeLeftTurnOn);
			Log.i("toggleIt", "restoreTurnOnInternetDaily : " + isTurnOnInternetDaily());
			
			//If timeLeft > 1 millisecond and isTicking = false
			if (timeLeftTurnOn > 1 && !isTurnOnTimerTicking()) {
				Log.i("toggleIt", "Turn Off Activate");	
				setTurnOnTimerTicking(true);
				turnOnCountdown = new TurnOnCountdownTimer (BaseActivity.this,timeLeftTurnOn, 1000).start();
			}
            if (isRepeatDailyTurnOn()) {
            	turnOnRepeatBox.setChecked(true);
            }
			// While active, the repeat box and time button are disabled so the schedule can't be
			// edited until it is stopped.
			turnOnStatusText.setTextColor(Color.parseColor("#04B404"));
			turnOnStatusText.setText(getString(R.string.alarmIsActive));
			turnOnRepeatBox.setEnabled(false);
			turnOnButton.setEnabled(false);
			// Rebuilds the shared calendar from the stored hour and minute for the button label.
			// It stays on today's date, which does not matter because only HH:mm is shown.
			resetTurnOnCalendar();
			timeFormat = new SimpleDateFormat("HH:mm");
			formattedTime = timeFormat.format(calendar.getTime());
			turnOnButton.setText(formattedTime);
			// The drawable is resolved by name at runtime from this package's resources.
			turnOnImage.setImageResource(getApplicationContext().getResources().getIdentifier("@drawable/stop_button", null, getApplicationContext().getPackageName()));
		} else {			
			// Only a timer this instance started can be cancelled here, so the ticking flag is
			// cleared only in that case.
			if (turnOnCountdown != null) {
				turnOnCountdown.cancel();
				setTurnOnTimerTicking(false);
				Log.i("toggleIt", "Canceled Turn On");
			}
			turnOnStatusText.setText("");
			turnOnRepeatBox.setEnabled(true);
			turnOnButton.setEnabled(true);
			turnOnImage.setImageResource(getApplicationContext().getResources().getIdentifier("@drawable/play_button", null, getApplicationContext().getPackageName()));																														
		}

		// Mirrors the turn-on branch with the turn-off preferences, timer and views.
		if (turnOffActive) {
			hrsVal = getTurnOffHour();
			minsVal = getTurnOffMinute();

			calendar = Calendar.getInstance();
			calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),hrsVal, minsVal, 0);
			timeSetInMillisTurnOff = calendar.getTimeInMillis();
			currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
			timeLeftTurnOff = timeSetInMillisTurnOff - currentTimeInMillis;
			// Same roll-forward rule as turn-on: past by more than a second, or daily and not in
			// the future, adds 86,400,000 ms.
			if (timeLeftTurnOff < -1000 || (isTurnOffInternetDaily() && timeLeftTurnOff <= 0)) {
					timeLeftTurnOff = AlarmManager.INTERVAL_DAY + timeLeftTurnOff;
			}
			Log.i("toggleIt", "Time in millis left Turn Off : " + timeLeftTurnOff);
			Log.i("toggleIt", "restoreTurnOffInternetDaily : " + isTurnOffInternetDaily());
			// The ticking flag is set before the timer starts, as in the turn-on branch.
			if (timeLeftTurnOff > 1 && !isTurnOffTimerTicking()) {
				Log.i("toggleIt", "Turn Off Activate");
				setTurnOffTimerTicking(true);
				turnOffCountdown = new TurnOffCountdownTimer (BaseActivity.this,timeLeftTurnOff, 1000).start();
			}
            if (isRepeatDailyTurnOff()) {
            	turnOffRepeatBox.setChecked(true);
            }
			turnOffStatusText.setTextColor(Color.parseColor("#04B404"));
			turnOffStatusText.setText(getString(R.string.alarmIsActive));
			turnOffRepeatBox.setEnabled(false);
			turnOffButton.setEnabled(false);
			turnOffImage.setImageResource(getApplicationContext().getResources().getIdentifier("@drawable/stop_button", null, getApplicationContext().getPackageName()));
			// Overwrites the calendar with today at the stored turn-off hour and minute, used only
			// for the HH:mm label.
			resetTurnOffCalendar();
			timeFormat = new SimpleDateFormat("HH:mm");
			formattedTime = timeFormat.format(calendar.getTime());
			turnOffButton.setText(formattedTime);										
		} else  {			
			// As with turn-on, the flag is cleared only when this instance holds a timer to
			// cancel.
			if (turnOffCountdown != null) {
				turnOffCountdown.cancel();
				setTurnOffTimerTicking(false);
				Log.i("toggleIt", "Canceled Turn Off");
			}
			turnOffStatusText.setText("");
			turnOffRepeatBox.setEnabled(true);
			turnOffButton.setEnabled(true);
			turnOffImage.setImageResource(getApplicationContext().getResources().getIdentifier("@drawable/play_button", null, getApplicationContext().getPackageName()));											
		}
	}
	
	// Replaces the shared calendar with today at the stored turn-on hour and minute, seconds 0. It
	// never rolls to tomorrow, even if that time has passed.
	public void resetTurnOnCalendar() {
		calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE), getTurnOnHour(),
				getTurnOnMinute(), 0);		
	}
	
	// Same as resetTurnOnCalendar but with the turn-off hour and minute; it also overwrites the
	// shared calendar.
	public void resetTurnOffCalendar() {
		calendar = Calendar.getInstance();
		calendar.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE), getTurnOffHour(),
				getTurnOffMinute(), 0);				
	}
	
	
	// Only hour, minute and second are kept, so a date roll is lost. Example: code 999 at 23:55:12
	// gives 00:05:12 for the picker. The calendar field is reset even when the code matches
	// neither case.
	@SuppressLint("SimpleDateFormat")
	public void applyQuickTimer() {		
		calendar = Calendar.getInstance();
		if (quickTimerCode == 999) {
			calendar.add(Calendar.MINUTE, 10);
			pickedHour = calendar.get(Calendar.HOUR_OF_DAY);
			pickedMinute = calendar.get(Calendar.MINUTE);
			pickedSecond = calendar.get(Calendar.SECOND);
		} else if (quickTimerCode == 998) {
			calendar.add(Calendar.MINUTE, 20);
			pickedHour = calendar.get(Calendar.HOUR_OF_DAY);
			pickedMinute = calendar.get(Calendar.MINUTE);
			pickedSecond = calendar.get(Calendar.SECOND);
		}
	}
	
	// Shows the new-features dialog when the stored version differs from the installed one, then
	// records the installed one.
	public void checkNewFeatures() {
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			// On failure appVersion stays null, which never equals the stored string, so the
			// dialog is shown.
			e1.printStackTrace();
		}

		SharedPreferences settings = getSharedPreferences("Settings", 0);
		String curAppVersion = settings.getString("new_features", "");
		if (curAppVersion != null && !curAppVersion.equals(appVersion)) {
			// With readAgain true, defaults from R.xml.preferences are read again but only fill
			// keys without a value. They go to the default preferences file, not "Settings".
			PreferenceManager.setDefaultValues(BaseActivity.this,R.xml.preferences, true);
			Dialog dialog = new Dialog(BaseActivity.this);
			dialog.setContentView(R.layout.new_features);
			dialog.setTitle(getString(R.string.newFeaturesTV));
			Button okBtn = (Button) dialog.findViewById(R.id.okNewFeaturesBtn);
			TextView textView = (TextView) dialog.findViewById(R.id.newFeaturesTV);
			textView.setMovementMethod(new ScrollingMovementMethod());
			okBtn.setOnClickListener(new DismissDialogClickListener(BaseActivity.this,dialog));
			dialog.show();
			// Saved when the dialog is shown, so a later launch of the same version goes to the
			// VersionChecker branch.
			setNewFeaturesVersion(appVersion);
		} else {
			// Runs only when the version is unchanged, so a fresh version shows its dialog without
			// a version check on that launch.
			new VersionChecker(BaseActivity.this).execute("");
		}
	}
	
	// Returning true makes the inflated menu visible.
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem items) {		
		switch (items.getItemId()) {
		case R.id.settingsmItem:
			Analytics.sendEvent("UX", "Settings", "SOpen");
			// Below API 14 the preference-activity screen is used; otherwise the fragment-based
			// one.
			if (sdkVersion < 14) { //Old Settings Page
				Intent intent = new Intent(BaseActivity.this,SettingsActivityPA.class);
				startActivity(intent);
			} else { //Modern Settings Page
				Intent intent = new Intent(BaseActivity.this,SettingsFragmentActivity.class);
				startActivity(intent);	
			}
			// Set after starting settings so the next back press in this activity goes through
			// handleBackPress.
			returnFromSettings = true;
			return true;
		case R.id.howToUsemItem:
			Analytics.sendEvent("UX", "HowToUse", "HTUOpen");
			Dialog dialog = new Dialog(BaseActivity.this);
			dialog.setContentView(R.layout.how_to_use_dialog);
			dialog.setTitle(getString(R.string.howToUse));
			Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
			TextView textView = (TextView) dialog.findViewById(R.id.howToUseTV);
			textView.setMovementMethod(new ScrollingMovementMethod());
			okBtn.setOnClickListener(new DismissDialogClickListener(BaseActivity.this,dialog));
			dialog.show();
			return true;
		}
		// Unhandled items go to the framework, which returns false for them.
		return super.onOptionsItemSelected(items);
	}
	
	public void onStart() {
        super.onStart();
	}

	// Cancels running timers and clears their ticking flags. refreshAlarmState can then start new
	// ones, with time left recomputed from the stored hour and minute.
	public void onStop() {
        super.onStop();
        if (turnOnCountdown != null) {
			turnOnCountdown.cancel();
			setTurnOnTimerTicking(false);
        }
        if (turnOffCountdown != null) {
			turnOffCountdown.cancel();
			setTurnOffTimerTicking(false);
        }
	}

	public void onPause() {
		// The banner is paused before super.onPause, and only if it was found in the layout.
		if (bannerAd != null) {
			bannerAd.pause();
		}
	    super.onPause();
	}
	
	@Override
	public void onResume() {
        // Uses the intent that started the activity. Unlike onCreate, only the "LAUNCH" extra is
        // checked here, not the pop-up preferences.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("LAUNCH") != null && bundle.getString("LAUNCH").equals("YES")) {
        	Intent service = new Intent(this,Services.class);
        	startService(service);
        }
		super.onResume();
		// The banner resumes after super.onResume, and only if it exists.
		if (bannerAd != null) {
			bannerAd.resume();
		}
	}

	// Ids 999 and 998 build the same 12-hour TimePickerDialog seeded with pickedHour and
	// pickedMinute. Any other id returns null.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 999:
			dialog = new TimePickerDialog(BaseActivity.this, timeSetListener,pickedHour, pickedMinute, false);
			break;
		case 998:
			dialog = new TimePickerDialog(BaseActivity.this, timeSetListener,pickedHour, pickedMinute, false);
			break;			
		}
		return dialog;
	}
	
    // The banner is destroyed before super.onDestroy, and only if it was found.
    public void onDestroy() { 
    	if (bannerAd != null) {
			bannerAd.destroy();
    	}
        super.onDestroy();      
    }
}
