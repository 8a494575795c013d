/*
 * Holds one log record. LogDatabase fills it from rows and reads it for inserts; the date is kept
 * as a Date and the other fields as strings.
 */
package com.lanvinix.model;

import java.util.Date;

public class LogEntry {
    /**
     * Set only from the database key; the class has no getter for it.
     */
    private Integer id;
    private String text, type,status,tag;
    private Date date;

    public String getStatus() {
        return status;
    }

    public void setId(Integer id){
        this.id = id;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public LogEntry() {
    }

    /**
     * This constructor leaves id null, because the key comes from the database.
     */
    public LogEntry(String text, String type, String status, String tag, Date date) {
        this.text = text;
        this.type = type;
        this.date=date;
        this.status = status;
        this.tag = tag;
    }
    public void setDate(Date date) {
        this.date = date;
    }
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
