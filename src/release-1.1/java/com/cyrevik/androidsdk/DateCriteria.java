/*
 * Holds a service's date window as parsed by BeaconConfig: start and end dates as raw strings,
 * start and end minutes, and one weekday flag per JSON entry. Nothing here evaluates them.
 */
package com.cyrevik.androidsdk;

public class DateCriteria {
    private String endDate;
    /**
     * Minutes are stored as given, with no range check.
     */
    private int startMinute;
    private int endMinute;
    private boolean[] weekdays;
    private String startDate;

    final BeaconConfig owner;

    public DateCriteria(BeaconConfig owner) {

        this.owner = owner;
    }



    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public boolean[] getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(boolean[] weekdays) {
        this.weekdays = weekdays;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
}
