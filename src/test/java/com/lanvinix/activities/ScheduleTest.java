/*
 * Robolectric tests drive the schedule list and the add/edit screen the way a user would, then
 * check what ends up in ScheduleDatabase and which alarms the shadow AlarmManager holds. Helpers
 * either arm entries directly through ScheduleUtils.armAlarm or walk the real button, picker and
 * dialog flow. The alarm tests fire the stored PendingIntent and check the resulting toggle
 * requests, notification, log line and final status. Each test reads state through AppTestBase
 * helpers such as app(), alarms(), idle(), svcRequests() and lastLog(), and compares database rows
 * with alarms in the order they were created.
 */
package com.lanvinix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvinix.AppTestBase;
import com.lanvinix.core.Constants;
import com.lanvinix.core.ScheduleDatabase;
import com.lanvinix.core.ScheduleUtils;
import com.lanvinix.model.ScheduleEntry;
import com.lanvinix.toggleIt.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dalvik.system.CloseGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduleTest extends AppTestBase {

    /**
     * Builds a fresh list activity through the full create/start/resume lifecycle. Tests call it
     * again after arming, so the new instance loads rows stored since the last launch.
     */
    private static ActivityScheduleList launchList() {
        return Robolectric.buildActivity(ActivityScheduleList.class).setup().get();
    }

    /**
     * Reads every stored row from the shared database singleton. The tests treat this order as
     * insertion order, so index 0 is the first schedule armed.
     */
    private static List<ScheduleEntry> rows() {
        return ScheduleDatabase.getInstance(app()).getAll();
    }

    /**
     * Returns the current local time moved by whole hours; for example, hoursFromNow(24) is this
     * minute tomorrow. The seconds are kept, which is why callers compare dates at minute
     * granularity.
     */
    private static GregorianCalendar hoursFromNow(int hours) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar;
    }

    /**
     * Stores and arms an entry without the UI, then returns the last row read back rather than the
     * passed entry, so the caller gets the id and alarm code the database assigned. It relies on
     * the new row being last in getAll().
     */
    private static ScheduleEntry arm(int action, int repeatHours, Calendar when) {
        ScheduleEntry entry = new ScheduleEntry();
        entry.setAction(action);
        entry.setRepeatInterval(repeatHours);
        ScheduleUtils.armAlarm(entry, when, app());
        List<ScheduleEntry> rows = rows();
        return rows.get(rows.size() - 1);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the add screen from the list's button, as the user does. */
    private static ScheduleActivity openNewSchedule(ActivityScheduleList list) {
        list.findViewById(R.id.add_schedule_button).performClick();
        // The add button must start the screen for a result. The captured intent is replayed into
        // a new ScheduleActivity, so the screen receives exactly what the list sent.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ScheduleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
    }

    /** Chooses the action, the date and time through their pickers, and the repeat hours. */
    private static void choose(ScheduleActivity screen, int action, Calendar when, String repeatHours) {
        ((Spinner) screen.findViewById(R.id.scheduleActionSpinner)).setSelection(action);
        // Each picker is opened by clicking its text field and fetched with getLatestDialog, so
        // idle() must run first to let the dialog show. The time dialog then replaces the date
        // dialog as the latest one.
        screen.findViewById(R.id.scheduleDateText).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.scheduleTimeText).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling here lets the time dialog's result reach the screen before the repeat text is
        // set.
        idle();
        ((EditText) screen.findViewById(R.id.scheduleRepeatText)).setText(repeatHours);
    }

    /**
     * Returns the drawable resource the status icon was created from, so tests can tell the future
     * and past icons apart.
     */
    private static int statusIcon(ScheduleActivity screen) {
        ImageView icon = screen.findViewById(R.id.scheduleStatusIcon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Recovers the Intent wrapped in an alarm's PendingIntent so its extras can be compared with
     * the stored row.
     */
    private static Intent alarmIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void listShowsStoredSchedulesOrTheEmptyText() {
        ActivityScheduleList list = launchList();
        ListView listView = list.findViewById(R.id.list);
        TextView empty = list.findViewById(android.R.id.empty);
        // With no rows the list has no items, and the empty view shows the info text.
        assertEquals(0, listView.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(text(R.string.schedule_info_text), empty.getText().toString());

        GregorianCalendar when = hoursFromNow(2);
        arm(Constants.turnOnAction, 6, when);
        // A new launch is needed because the first instance loaded its rows before arm() stored
        // one.
        listView = launchList().findViewById(R.id.list);
        assertEquals(1, listView.getCount());
        // Inflates row 0 directly through the adapter with no recycled view, so the row texts can
        // be read without laying out the ListView.
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Turn mobile data on", rowText(row, R.id.scheduleRowAction));
        assertEquals(ScheduleUtils.formatDateTime(when.getTimeInMillis(), app()), rowText(row, R.id.scheduleRowTime));
        assertEquals("Every 6 hours", rowText(row, R.id.scheduleRowRepeat));
        assertEquals("Scheduled", rowText(row, R.id.scheduleRowStatus));
    }

    @Test
    public void aRefusedRootPromptHidesTheSchedulesAndSaysWhy() throws Exception {
        // Creating the file named by SU_DENIED_FILE before launch puts the list in its refused
        // state. The test then expects the list and add button to be invisible and the explanation
        // to appear in the empty view.
        new File(System.getenv("SU_DENIED_FILE")).createNewFile();
        ActivityScheduleList list = launchList();
        assertEquals(View.INVISIBLE, list.findViewById(R.id.list).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.add_schedule_button).getVisibility());
        assertEquals(text(R.string.lollipopExplanation), ((TextView) list.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void addingSchedulesStoresAndArmsThemAndRefusesAPastMoment() {
        ActivityScheduleList list = launchList();
        GregorianCalendar tomorrow = hoursFromNow(24);
        ScheduleActivity screen = openNewSchedule(list);
        // A repeat of "0" makes a one-time schedule, and a moment 24 hours ahead shows the future
        // icon before saving.
        choose(screen, Constants.turnOnAction, tomorrow, "0");
        assertEquals(R.drawable.schedule_future, statusIcon(screen));
        screen.findViewById(R.id.scheduleSaveButton).performClick();
        // A valid save finishes the screen and hands RESULT_OK back to the list.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        GregorianCalendar later = hoursFromNow(30);
        screen = openNewSchedule(list);
        choose(screen, Constants.turnOffAction, later, "6");
        screen.findViewById(R.id.scheduleSaveButton).performClick();

        List<ScheduleEntry> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(Constants.turnOnAction, (int) rows.get(0).getAction());
        assertEquals(0, (int) rows.get(0).getRepeatInterval());
        // Execution dates are compared in whole minutes (millis / 60000) because the pickers set
        // only the hour and minute, while hoursFromNow keeps the current seconds.
        assertEquals(tomorrow.getTimeInMillis() / 60000, rows.get(0).getExecutionDate() / 60000);
        assertEquals(Constants.turnOffAction, (int) rows.get(1).getAction());
        assertEquals(6, (int) rows.get(1).getRepeatInterval());
        for (ScheduleEntry row : rows) {
            assertEquals(Constants.STATUS_SCHEDULED, (int) row.getStatus());
        }
        // Alarms are matched to rows by index, so the shadow's list must hold them in the order
        // they were armed.
        List<ScheduledAlarm> armed = alarms().getScheduledAlarms();
        assertEquals(2, armed.size());
        for (int i = 0; i < 2; i++) {
            ScheduledAlarm alarm = armed.get(i);
            ScheduleEntry row = rows.get(i);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals((long) row.getExecutionDate(), alarm.triggerAtTime);
            Intent intent = alarmIntent(alarm);
            // Every schedule alarm carries the same id extra, 9000, plus the row's alarm code,
            // action and id.
            assertEquals(9000, intent.getIntExtra("id", -1));
            assertEquals((int) row.getAlarmCode(), intent.getIntExtra("intent_id", -1));
            assertEquals((int) row.getAction(), intent.getIntExtra("schedule_action", -1));
            // The schedule_id extra is read as an int and widened to long for comparison with the
            // stored id.
            assertEquals((long) row.getId(), intent.getIntExtra("schedule_id", -1));
        }

        // Today at 00:00 is already past, so this choice must be rejected: the past icon shows, a
        // toast appears, the screen stays open and no third row is stored.
        GregorianCalendar midnight = new GregorianCalendar();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        screen = openNewSchedule(list);
        choose(screen, Constants.turnOnAction, midnight, "0");
        assertEquals(R.drawable.schedule_past, statusIcon(screen));
        screen.findViewById(R.id.scheduleSaveButton).performClick();
        assertEquals(text(R.string.schedule_in_past), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(2, rows().size());
    }

    @Test
    public void choosingAnAlarmCodeLeavesNoCursorOpen() {
        // Turns on CloseGuard reporting and collects the allocation site of every unclosed
        // resource reported while an entry is armed. The previous reporter is restored in finally
        // so later tests see the default.
        List<Throwable> leaks = new ArrayList<Throwable>();
        CloseGuard.Reporter reporter = CloseGuard.getReporter();
        CloseGuard.setEnabled(true);
        CloseGuard.setReporter((message, allocationSite) -> leaks.add(allocationSite));
        try {
            arm(Constants.turnOnAction, 0, hoursFromNow(1));
            // Several rounds of garbage collection and finalization give unreferenced cursors a
            // chance to be finalized, which is when CloseGuard reports them.
            for (int i = 0; i < 5; i++) {
                System.gc();
                System.runFinalization();
            }
        } finally {
            CloseGuard.setEnabled(false);
            CloseGuard.setReporter(reporter);
        }
        // A report fails the test only if a frame of its allocation stack is in ScheduleDatabase.
        // Reports with no allocation site are skipped.
        for (Throwable leak : leaks) {
            for (StackTraceElement frame : leak == null ? new StackTraceElement[0] : leak.getStackTrace()) {
                assertNotEquals(ScheduleDatabase.class.getName(), frame.getClassName());
            }
        }
    }

    @Test
    public void openingAStoredScheduleAndDeletingItRemovesRowAndAlarm() {
        arm(Constants.turnOffAction, 0, hoursFromNow(5));
        ActivityScheduleList list = launchList();
        ListView listView = list.findViewById(R.id.list);
        // Clicking row 0 must start the edit screen for a result, using the schedule request code.
        shadowOf(listView).performItemClick(0);
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Constants.scheduleRequestCode, opened.requestCode);

        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class, opened.intent).setup().get();
        assertEquals(Constants.turnOffAction, ((Spinner) screen.findViewById(R.id.scheduleActionSpinner)).getSelectedItemPosition());
        assertEquals("Scheduled", ((TextView) screen.findViewById(R.id.scheduleStatusText)).getText().toString());
        screen.findViewById(R.id.scheduleDeleteButton).performClick();

        assertTrue(screen.isFinishing());
        assertTrue(rows().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Delivering the result to the list makes it reload, after which the same ListView shows
        // no rows.
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(0, listView.getCount());
    }

    @Test
    public void savingAStoredScheduleReplacesItsRowAndAlarm() {
        ScheduleEntry stored = arm(Constants.turnOnAction, 0, hoursFromNow(5));
        // Opens the edit screen directly, passing the stored alarm code as a string along with its
        // status.
        Intent open = new Intent(app(), ScheduleActivity.class)
                .putExtra("alarm_code", String.valueOf(stored.getAlarmCode()))
                .putExtra("alarm_status", stored.getStatus());
        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class, open).setup().get();
        ((EditText) screen.findViewById(R.id.scheduleRepeatText)).setText("12");
        screen.findViewById(R.id.scheduleSaveButton).performClick();

        List<ScheduleEntry> rows = rows();
        assertEquals(1, rows.size());
        assertEquals(12, (int) rows.get(0).getRepeatInterval());
        assertEquals(stored.getExecutionDate(), rows.get(0).getExecutionDate());
        // Saving an existing schedule keeps its date but replaces the row under a new alarm code.
        // Only one alarm remains, and it points at that new code.
        assertNotEquals(stored.getAlarmCode(), rows.get(0).getAlarmCode());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals((int) rows.get(0).getAlarmCode(), alarmIntent(alarms().getNextScheduledAlarm()).getIntExtra("intent_id", -1));
    }

    @Test
    public void backWithUnsavedChangesAsksFirst() {
        // Leaving an untouched new screen finishes it at once, with no question asked.
        ScheduleActivity untouched = openNewSchedule(launchList());
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());

        ScheduleActivity screen = openNewSchedule(launchList());
        ((EditText) screen.findViewById(R.id.scheduleRepeatText)).setText("4");
        screen.onBackPressed();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.schedule_discard_question), shadowOf(question).getMessage().toString());
        // The negative button dismisses the question and keeps the screen open with the edit
        // intact.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(question.isShowing());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // Confirming discards the edit: the screen finishes with result code 0 (RESULT_CANCELED)
        // and nothing is stored.
        assertEquals(0, shadowOf(screen).getResultCode());
        assertTrue(rows().isEmpty());
    }

    /**
     * Sends the alarm's PendingIntent as the system would at trigger time, then idles so the
     * receiver and any work it posts finish before the assertions.
     */
    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        idle();
    }

    @Test
    public void aFiringTurnOnScheduleEnablesDataNotifiesLogsAndIsDone() throws Exception {
        // Data starts off, so the turn-on action has work to do.
        setNetworks(false, false);
        ScheduleEntry row = arm(Constants.turnOnAction, 0, hoursFromNow(1));
        fire(alarms().getNextScheduledAlarm());

        // Firing should produce exactly one enable request, the data-on notification under id
        // 1337, the one-time success log line and a done status on the row.
        assertEquals(List.of("enable"), svcRequests());
        assertEquals(text(R.string.MobileInternetTurnedOnNotificationContent),
                shadowOf(notifications()).getNotification(1337).extras.getCharSequence("android.text").toString());
        assertEquals(text(R.string.log_one_time_auto_mobile_data_on_success), lastLog());
        assertEquals(Constants.statusDone, (int) ScheduleDatabase.getInstance(app()).getById(row.getId().intValue()).getStatus());
    }

    @Test
    public void aTurnOnScheduleWithDataAlreadyOnFails() throws Exception {
        // With data already on, the turn-on action sends no request and marks the row as failed
        // instead.
        setNetworks(true, false);
        ScheduleEntry row = arm(Constants.turnOnAction, 0, hoursFromNow(1));
        fire(alarms().getNextScheduledAlarm());

        assertTrue(svcRequests().isEmpty());
        assertEquals(text(R.string.log_one_time_auto_mobile_data_on_failed), lastLog());
        assertEquals(Constants.statusTurnOnFailed, (int) ScheduleDatabase.getInstance(app()).getById(row.getId().intValue()).getStatus());
    }

    @Test
    public void aRepeatingScheduleIsArmedAgainAsANewRow() throws Exception {
        setNetworks(true, false);
        // This is a 3-hour repeat. After firing, the row under the old alarm code is gone, and a
        // single new scheduled row stands 3 hours from now, armed under its own code.
        ScheduleEntry row = arm(Constants.turnOffAction, 3, hoursFromNow(1));
        ScheduledAlarm first = alarms().getNextScheduledAlarm();
        fire(first);

        assertEquals(List.of("disable"), svcRequests());
        assertNull(ScheduleDatabase.getInstance(app()).getByAlarmCode(row.getAlarmCode()));
        List<ScheduleEntry> rows = rows();
        assertEquals(1, rows.size());
        assertEquals(3, (int) rows.get(0).getRepeatInterval());
        assertEquals(Constants.STATUS_SCHEDULED, (int) rows.get(0).getStatus());
        // Dates are compared in minutes, on the basis that firing happens within the same minute
        // as arming.
        assertEquals(hoursFromNow(3).getTimeInMillis() / 60000, rows.get(0).getExecutionDate() / 60000);
        ScheduledAlarm next = alarms().getNextScheduledAlarm();
        assertEquals((long) rows.get(0).getExecutionDate(), next.triggerAtTime);
        assertEquals((int) rows.get(0).getAlarmCode(), alarmIntent(next).getIntExtra("intent_id", -1));
    }

    @Test
    public void anAlarmForADeletedScheduleDoesNothing() throws Exception {
        setNetworks(false, false);
        ScheduleEntry row = arm(Constants.turnOnAction, 0, hoursFromNow(1));
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The row is deleted while its alarm is still armed, so when the alarm fires the receiver
        // must neither toggle data nor write a log line.
        ScheduleDatabase.getInstance(app()).deleteByAlarmCode(String.valueOf(row.getAlarmCode()));
        fire(alarm);

        assertTrue(svcRequests().isEmpty());
        assertTrue(logTexts().isEmpty());
    }
}
