/*
 * Stores log entries as rows of text columns in one SQLite table. insertLog writes a LogEntry's
 * fields and formats its date as text. getLogs reads every row back and parses that text into a
 * Date with the same pattern. The two patterns must stay identical, or parse throws ParseException
 * and getLogs returns nothing.
 */
package com.lanvinix.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvinix.model.LogEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

public class LogDatabase extends SQLiteOpenHelper {


    public LogDatabase(Context context){
        super(context,"activity_log",null,1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // log_id is assigned by SQLite on insert; insertLog never sets it.
        db.execSQL("CREATE TABLE logs ( log_id INTEGER PRIMARY KEY AUTOINCREMENT, log_text VARCHAR(255), log_tag VARCHAR(255), log_type VARCHAR(255), log_status VARCHAR(255), log_date VARCHAR(255) )");
    }

    public List getLogs() throws ParseException {
        List records = new LinkedList();
        String query = "SELECT  * FROM logs";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // An empty table skips the loop, and the method returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                LogEntry logEntry = new LogEntry();
                // Columns are read by position, so these indexes follow the column order in
                // onCreate: 0 id, 1 text, 2 tag, 3 type, 4 status, 5 date.
                logEntry.setId(Integer.parseInt(cursor.getString(0)));
                logEntry.setText(cursor.getString(1));
                logEntry.setTag(cursor.getString(2));
                logEntry.setType(cursor.getString(3));
                logEntry.setStatus(cursor.getString(4));
                logEntry.setDate(new SimpleDateFormat("dd-MM-yyy HH:mm:ss").parse(cursor.getString(5)));
                records.add(logEntry);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return records;
    }

    public void insertLog(LogEntry log){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("log_text",log.getText());
        values.put("log_tag",log.getTag());
        values.put("log_type",log.getType());
        values.put("log_status",log.getStatus());

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyy HH:mm:ss");
        values.put("log_date", dateFormat.format(log.getDate()));

        // SQLiteDatabase.insert reports a failed write by returning -1 rather than throwing, and
        // that result is discarded here.
        db.insert("logs", null, values);
        db.close();

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
