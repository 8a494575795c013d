/*
 * Mutable value object for one schedule row. ScheduleDatabase readers fill it, and
 * ScheduleUtils.armAlarm builds one before inserting it.
 */
package com.lanvinix.model;

public class ScheduleEntry {
    /**
     * Package-private boxed fields, so a value that is never set stays null; id is assigned by
     * SQLite.
     */
    Long id;
    /**
     * Creation time and planned execution time, both epoch milliseconds from
     * System.currentTimeMillis and Calendar.getTimeInMillis in armAlarm.
     */
    Long date;
    Long executionDate;
    Integer action;
    /**
     * Hours added to the current time when scheduleAlarm arms the next run.
     */
    Integer repeatInterval;
    Integer alarmCode;
    Integer status;

    public Integer getStatus() {
        return status;
    }
    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setId(Long id){
        this.id = id;
    }
    public Long getId() {
        return id;
    }
    public void setAction(Integer actionCode) {
        this.action = actionCode;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Long getDate() {
        return date;
    }
    public void setRepeatInterval(Integer repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public void setExecutionDate(Long executionDate) {
        this.executionDate = executionDate;
    }

    public Long getExecutionDate() {
        return executionDate;
    }

    public void setAlarmCode(Integer alarmCode) {
        this.alarmCode = alarmCode;
    }

    public Integer getAction() {
        return action;
    }

    public Integer getRepeatInterval(){
        return repeatInterval;
    }

    public Integer getAlarmCode() {
        return alarmCode;
    }
}
