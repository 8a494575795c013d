/*
 * Stores scheduled actions in one SQLite table through a single shared helper instance. Each row
 * holds an action code, an alarm code that also identifies its system alarm, a status, a repeat
 * interval in hours, and creation and execution times in epoch milliseconds. The readers map rows
 * to ScheduleEntry by column position. The read and write methods close the database before
 * returning, so every call reopens it through getWritableDatabase. ScheduleUtils uses
 * containsAlarmCode to pick an unused code, insert plus getLastId to learn a new row's id, and
 * deleteByAlarmCode to drop a row once its replacement is armed.
 */
package com.lanvinix.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanvinix.model.ScheduleEntry;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class ScheduleDatabase extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call; once it exists, later Context arguments are ignored.
     */
    private static ScheduleDatabase instance = null;
    /**
     * Column names used to build selection clauses and ContentValues; they must match the names
     * written in onCreate.
     */
    private final String idColumn = "schedule_id";
    private final String actionColumn = "action";
    private final String alarmCodeColumn = "schedule_alarm_code";
    private final String statusColumn = "schedule_status";
    private final String repeatIntervalColumn = "repeat_interval";
    private final String executionDateColumn = "schedule_execution_date";
    private final String dateColumn = "schedule_date";
    // Columns added to an existing table by addMissingColumns()
    private final String[] extraColumns = new String[]{};

    private ScheduleDatabase(Context context) {
        super(context, "internet_schedule", null, 1);
    }

    public static ScheduleDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ScheduleDatabase(context);
        }
        return instance;
    }

    /**
     * Returns null when no row has the code; if several rows share it, the loop keeps the last row
     * read.
     */
    public ScheduleEntry getByAlarmCode(Integer alarmCode) {
        ScheduleEntry scheduleEntry = null;
        String query = "SELECT  * FROM schedules WHERE "
                + alarmCodeColumn + " = " + alarmCode;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                scheduleEntry = new ScheduleEntry();
                // Positions follow onCreate's column order: 0 id, 1 action, 2 alarm code, 3
                // status, 4 repeat interval, 5 schedule_date, 6 execution date.
                scheduleEntry.setId(cursor.getLong(0));
                scheduleEntry.setAction(cursor.getInt(1));
                scheduleEntry.setAlarmCode(cursor.getInt(2));
                scheduleEntry.setStatus(cursor.getInt(3));
                scheduleEntry.setRepeatInterval(cursor.getInt(4));
                scheduleEntry.setDate(cursor.getLong(5));
                scheduleEntry.setExecutionDate(cursor.getLong(6));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return scheduleEntry;
    }

    /**
     * Adds each name in extraColumns to the existing table with no declared type. The first ALTER
     * that throws, for example for a column that already exists, stops the loop and is only
     * printed.
     */
    public void addMissingColumns() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            for (int i = 0; i < extraColumns.length; i++) {
                sqLiteDatabase.execSQL("ALTER TABLE schedules ADD COLUMN " + extraColumns[i] + " null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDatabase.close();
        }
    }

    /**
     * Writes every field except id, which SQLite assigns. It returns false only when insert
     * throws; insert returns -1 for most write failures instead, so true does not by itself show
     * that a row was added.
     */
    public boolean insert(ScheduleEntry scheduleEntry) {
        boolean status = true;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(actionColumn, scheduleEntry.getAction());
        values.put(statusColumn, scheduleEntry.getStatus());
        values.put(repeatIntervalColumn, scheduleEntry.getRepeatInterval());
        values.put(dateColumn, scheduleEntry.getDate());
        values.put(executionDateColumn, scheduleEntry.getExecutionDate());
        values.put(alarmCodeColumn, scheduleEntry.getAlarmCode());
        try {
            db.insert("schedules", null, values);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
            status = false;
        }
        return status;
    }

    /**
     * Matches on schedule_id, not the alarm code. An id with no matching row changes nothing and
     * still returns true.
     */
    public boolean updateStatus(Integer id, Integer status) {
        boolean returnValue = true;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(statusColumn, status);
            db.update("schedules", values, idColumn + " = " + id, null);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
            returnValue = false;
        }
        return returnValue;
    }


    /**
     * The code arrives as text and is bound as an argument. SQLite applies the INTEGER column's
     * affinity to it, so "42" matches a stored 42. The method returns true even when no row is
     * deleted.
     */
    public boolean deleteByAlarmCode(String alarmCode) {
        boolean status = true;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("schedules", alarmCodeColumn + " = ?", new String[]{alarmCode});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            db.close();
            status = false;
        }
        return status;
    }

    /**
     * Matches rows the same way as deleteByAlarmCode. A failed update is printed and returns false.
     */
    public boolean updateStatusByAlarmCode(String alarmCode, Integer status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(statusColumn, status);
        boolean state = true;
        try {
            // update returns a count rather than throwing when nothing matches, so an unknown code
            // still returns true.
            db.update("schedules", values, alarmCodeColumn + " = ?", new String[]{alarmCode});
        } catch (Exception e) {
            e.printStackTrace();
            state = false;
        } finally {
            db.close();
        }
        return state;
    }

    /**
     * Runs only when the database is first created. The version stays 1, so onUpgrade is never
     * invoked, and existing tables change only through addMissingColumns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE schedules ( schedule_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "action INTEGER, " +
                "schedule_alarm_code INTEGER," +
                "schedule_status INTEGER," +
                "repeat_interval INTEGER," +
                "schedule_date INTEGER," +
                "schedule_execution_date INTEGER" +
                ")");
        Log.i("SQLManager :::::::::::", "Tablo Kaydedildi  " + "CREATE TABLE schedules ( schedule_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "action INTEGER, " +
                "schedule_alarm_code INTEGER," +
                "schedule_status INTEGER," +
                "repeat_interval INTEGER," +
                "schedule_date INTEGER," +
                "schedule_execution_date INTEGER" +
                ")");
    }

    /**
     * Uses the same mapping as getByAlarmCode but keys on schedule_id. That primary key is unique,
     * so at most one row is read, and null is returned when none matches.
     */
    public ScheduleEntry getById(Integer id) {
        ScheduleEntry scheduleEntry = null;
        String query = "SELECT  * FROM schedules WHERE "
                + idColumn + " = " + id;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                scheduleEntry = new ScheduleEntry();
                scheduleEntry.setId(cursor.getLong(0));
                scheduleEntry.setAction(cursor.getInt(1));
                scheduleEntry.setAlarmCode(cursor.getInt(2));
                scheduleEntry.setStatus(cursor.getInt(3));
                scheduleEntry.setRepeatInterval(cursor.getInt(4));
                scheduleEntry.setDate(cursor.getLong(5));
                scheduleEntry.setExecutionDate(cursor.getLong(6));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return scheduleEntry;
    }


    /**
     * Each alarm code is read as text and parsed into an Integer, so containsAlarmCode can compare
     * values with List.contains, which relies on Integer.equals. A NULL code in a row would make
     * parseInt throw.
     */
    public List getAlarmCodes() {
        List records = new LinkedList();
        String query = "SELECT " + alarmCodeColumn + " FROM schedules";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                records.add(Integer.parseInt(cursor.getString(0)));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return records;
    }

    /**
     * The logging loop reads only the finished list and does not change the result. An empty table
     * returns an empty list.
     */
    public List getAll() {
        List records = new LinkedList();
        String query = "SELECT  * FROM schedules";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                ScheduleEntry scheduleEntry = new ScheduleEntry();
                scheduleEntry.setId(cursor.getLong(0));
                scheduleEntry.setAction(cursor.getInt(1));
                scheduleEntry.setAlarmCode(cursor.getInt(2));
                scheduleEntry.setStatus(cursor.getInt(3));
                scheduleEntry.setRepeatInterval(cursor.getInt(4));
                scheduleEntry.setDate(cursor.getLong(5));
                scheduleEntry.setExecutionDate(cursor.getLong(6));
                records.add(scheduleEntry);

            } while (cursor.moveToNext());
        }
        for (int i = 0; i < records.size(); i++) {
            Log.i("--", String.valueOf(((ScheduleEntry) records.get(i)).getId()));
            Log.i("--", String.valueOf(((ScheduleEntry) records.get(i)).getAction()));
            Log.i("--", String.valueOf(((ScheduleEntry) records.get(i)).getAlarmCode()));
            Log.i("--", String.valueOf(((ScheduleEntry) records.get(i)).getStatus()));
            Log.i("--", String.valueOf(((ScheduleEntry) records.get(i)).getDate()));
            Log.i("--", String.valueOf(((ScheduleEntry) records.get(i)).getExecutionDate()));
            Calendar cal = GregorianCalendar
                    .getInstance();
            cal.setTime(new Date(((ScheduleEntry) records.get(i)).getDate()));
            Log.i("", " " + cal.getTime());
            Log.i("---", " Schedule getScheduleAlarmCode Code : " + ((ScheduleEntry) records.get(i)).getAlarmCode());
            Log.i("---", " Schedule getScheduleExecutionDate Code : " + ((ScheduleEntry) records.get(i)).getExecutionDate());
        }
        cursor.close();
        db.close();
        return records;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Loads every alarm code on each call, so each retry in armAlarm's loop reads the whole table
     * again.
     */
    public boolean containsAlarmCode(Integer alarmCode) {
        return getAlarmCodes().contains(alarmCode);
    }

    /**
     * An aggregate without GROUP BY always yields exactly one row, so the loop runs once.
     * AUTOINCREMENT only assigns ids above all earlier ones, so right after an insert the maximum
     * is that row's id.
     */
    public Integer getLastId() {
        String selectQuery = "SELECT MAX(schedule_id) FROM schedules";
        Integer lastIndexId = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                lastIndexId = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        Log.i("", "Last Schedule Id : " + lastIndexId);
        cursor.close();
        db.close();

        return lastIndexId;
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws. This empty override lets a database file with
     * a higher version open without an exception.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
