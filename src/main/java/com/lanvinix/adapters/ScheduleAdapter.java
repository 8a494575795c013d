/*
 * Fills one schedule_row view per ScheduleEntry and reuses recycled rows. The action and status
 * numbers index the schedule_actions and schedule_statuses string arrays. The execution date is
 * formatted by ScheduleUtils.formatDateTime. A repeat interval of 0 reads as once, and any other
 * value goes into the schedule_repeats text.
 */
package com.lanvinix.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvinix.core.ScheduleUtils;
import com.lanvinix.model.ScheduleEntry;
import com.lanvinix.toggleIt.R;

import java.util.List;

/**
 * One row a schedule: its action, when it runs, whether it repeats and its status.
 */
public class ScheduleAdapter extends ArrayAdapter<ScheduleEntry> {

    private final Activity activity;

    /**
     * The list is raw-typed: it must hold only ScheduleEntry objects, or getView fails with
     * ClassCastException when it reads the item.
     */
    public ScheduleAdapter(Activity activity, List scheduleEntries) {
        super(activity, R.layout.schedule_row, scheduleEntries);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row already has the layout; only a null one is inflated, with attachToRoot
        // false so the list adds the row itself.
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.schedule_row, parent, false);
        }
        // An action or status outside its array's range throws ArrayIndexOutOfBoundsException
        // below; for example, status 4 needs five entries in schedule_statuses.
        ScheduleEntry entry = getItem(position);
        Resources resources = activity.getResources();

        ((TextView) row.findViewById(R.id.scheduleRowAction)).setText(
                resources.getStringArray(R.array.schedule_actions)[entry.getAction()]);
        ((TextView) row.findViewById(R.id.scheduleRowTime)).setText(
                ScheduleUtils.formatDateTime(entry.getExecutionDate(), activity));
        ((TextView) row.findViewById(R.id.scheduleRowRepeat)).setText(entry.getRepeatInterval() == 0
                ? resources.getString(R.string.schedule_once)
                : resources.getString(R.string.schedule_repeats, entry.getRepeatInterval()));
        ((TextView) row.findViewById(R.id.scheduleRowStatus)).setText(
                resources.getStringArray(R.array.schedule_statuses)[entry.getStatus()]);
        return row;
    }
}
