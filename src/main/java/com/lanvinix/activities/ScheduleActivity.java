/*
 * Edits one schedule: onCreate fills the action spinner, date, time and repeat interval from the
 * entry named by the alarm_code extra, or from the current moment for a new one, and snapshots
 * these values. The date and time picker fragments change the moment through the static calendar
 * and views. Save refuses a moment that is not ahead, cancels and deletes any stored entry, then
 * hands a new entry and the calendar to ScheduleUtils.armAlarm. Delete only cancels and removes.
 * Both end with RESULT_OK, and back compares the current values with the snapshot before it
 * leaves.
 */
package com.lanvinix.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvinix.core.ScheduleDatabase;
import com.lanvinix.core.ScheduleUtils;
import com.lanvinix.model.ScheduleEntry;
import com.lanvinix.receivers.AlarmReceiver;
import com.lanvinix.toggleIt.R;

import java.text.DateFormat;
import java.util.GregorianCalendar;

/**
 * Adds a schedule, or shows a stored one (extra alarm_code) to save again or delete. The date and
 * time pickers write into the statics below.
 */
public class ScheduleActivity extends Activity implements View.OnClickListener {

	/**
	 * Static, so code outside the instance can read and write them without a reference to the
	 * activity; each onCreate overwrites them with the newest screen's objects.
	 */
	static GregorianCalendar selectedCalendar;
	static TextView dateInfoView, timeInfoView;
	static DateFormat dateFormat, timeFormat;
	static ImageView statusIcon;

	private Spinner actionSpinner;
	private EditText repeatIntervalText;
	private ScheduleDatabase scheduleStore;
	/** Null for a new schedule. */
	private ScheduleEntry storedEntry;
	/** The values as opened, to tell whether back loses changes. */
	private String openedValues;

	/**
	 * The icon depends only on selectedCalendar: a moment ScheduleUtils.isInFuture accepts shows
	 * schedule_future, any other shows schedule_past. It needs statusIcon, which onCreate assigns
	 * first.
	 */
	static void refreshStatusIcon() {
		statusIcon.setImageResource(ScheduleUtils.isInFuture(selectedCalendar)
				? R.drawable.schedule_future : R.drawable.schedule_past);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);

		actionSpinner = (Spinner) findViewById(R.id.scheduleActionSpinner);
		dateInfoView = (TextView) findViewById(R.id.scheduleDateText);
		timeInfoView = (TextView) findViewById(R.id.scheduleTimeText);
		statusIcon = (ImageView) findViewById(R.id.scheduleStatusIcon);
		repeatIntervalText = (EditText) findViewById(R.id.scheduleRepeatText);
		// The spinner positions are those of R.array.schedule_actions, the same array
		// ScheduleAdapter indexes with an entry's action.
		actionSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.schedule_actions,
				android.R.layout.simple_spinner_item));
		dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		// A new schedule starts at the moment the screen opens; a stored one overwrites this
		// below.
		selectedCalendar = new GregorianCalendar();
		scheduleStore = ScheduleDatabase.getInstance(this);

		// An absent or empty extra means a new schedule; any other text must parse as an integer,
		// or Integer.valueOf throws NumberFormatException.
		String alarmCode = getIntent().getStringExtra("alarm_code");
		if (alarmCode != null && !alarmCode.isEmpty()) {
			storedEntry = scheduleStore.getByAlarmCode(Integer.valueOf(alarmCode));
		}
		// storedEntry stays null without an extra, and also when getByAlarmCode returns null.
		if (storedEntry != null) {
			// The stored action becomes the spinner position, so action codes must equal positions
			// in schedule_actions (Constants: turn off 0, turn on 1).
			actionSpinner.setSelection(storedEntry.getAction());
			selectedCalendar.setTimeInMillis(storedEntry.getExecutionDate());
			repeatIntervalText.setText(String.valueOf(storedEntry.getRepeatInterval()));
			((TextView) findViewById(R.id.scheduleStatusText)).setText(
					getResources().getStringArray(R.array.schedule_statuses)[storedEntry.getStatus()]);
		} else {
			// A new schedule has nothing to delete; hiding the button keeps removeStoredEntry from
			// running with a null storedEntry.
			findViewById(R.id.scheduleDeleteButton).setVisibility(View.GONE);
		}
		dateInfoView.setText(dateFormat.format(selectedCalendar.getTime()));
		timeInfoView.setText(timeFormat.format(selectedCalendar.getTime()));
		refreshStatusIcon();
		// Taken after every field is filled, so an entry that is opened and left unchanged goes
		// back without the discard question.
		openedValues = currentValues();

		dateInfoView.setOnClickListener(this);
		timeInfoView.setOnClickListener(this);
		findViewById(R.id.scheduleSaveButton).setOnClickListener(this);
		findViewById(R.id.scheduleDeleteButton).setOnClickListener(this);
	}

	/**
	 * Joins the three editable values with spaces. Example: action 1, time 5000 ms, repeat "24"
	 * gives "1 5000 24"; a change to any of them changes the string.
	 */
	private String currentValues() {
		return actionSpinner.getSelectedItemPosition() + " " + selectedCalendar.getTimeInMillis()
				+ " " + repeatIntervalText.getText();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.scheduleDateText) {
			new ScheduleDatePickerFragment().show(getFragmentManager(), "date");
		} else if (v.getId() == R.id.scheduleTimeText) {
			new ScheduleTimePickerFragment().show(getFragmentManager(), "time");
		} else if (v.getId() == R.id.scheduleSaveButton) {
			save();
		} else if (v.getId() == R.id.scheduleDeleteButton) {
			// Delete cancels the alarm and removes the row, then reports RESULT_OK so the list
			// started under Constants.scheduleRequestCode reloads.
			removeStoredEntry();
			finishWithResult(RESULT_OK);
		}
	}

	// A moment that is not in the future is refused. Saving a stored schedule replaces it.
	private void save() {
		// Checked before anything else, so a refused save leaves the stored schedule, its alarm
		// and the screen untouched.
		if (!ScheduleUtils.isInFuture(selectedCalendar)) {
			Toast.makeText(this, R.string.schedule_in_past, Toast.LENGTH_LONG).show();
			return;
		}
		// Replacing means cancel and delete first; this method sets no alarm code on the new
		// entry, so the stored code is not carried over here.
		if (storedEntry != null) {
			removeStoredEntry();
		}
		String hours = repeatIntervalText.getText().toString();
		ScheduleEntry entry = new ScheduleEntry();
		entry.setAction(actionSpinner.getSelectedItemPosition());
		// An empty field means 0, which ScheduleAdapter shows as once; other text must parse as an
		// int, or parseInt throws NumberFormatException. Example: "24" stores 24.
		entry.setRepeatInterval(hours.isEmpty() ? 0 : Integer.parseInt(hours));
		// The action and interval are set here; the moment goes to armAlarm separately as the
		// calendar.
		ScheduleUtils.armAlarm(entry, selectedCalendar, this);
		finishWithResult(RESULT_OK);
	}

	// The PendingIntent matches the one ScheduleUtils armed: same receiver, request code = alarm code.
	private void removeStoredEntry() {
		((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(this,
				storedEntry.getAlarmCode(), new Intent(this, AlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT));
		// Runs only with storedEntry set: the delete button is hidden for new schedules, and save
		// calls this only when an entry exists.
		scheduleStore.deleteByAlarmCode(String.valueOf(storedEntry.getAlarmCode()));
	}

	/**
	 * The result is set before finish so the caller's onActivityResult receives it.
	 */
	void finishWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Unchanged values leave at once; otherwise the yes/no dialog decides, through listeners
		// that are given this activity.
		if (currentValues().equals(openedValues)) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.schedule_discard_question)
					.setPositiveButton(R.string.yes, new ScheduleResetClickListener(this))
					.setNegativeButton(R.string.no, new ScheduleDismissClickListener(this))
					.show();
		}
	}
}
