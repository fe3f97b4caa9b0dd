/*
 * Holds one weekday's on/off flag and its start and end time, each time field at -1 until set.
 */
package com.valdaZa.goblockkingdomCAR.model;

/**
 * Opening hours of one weekday; -1 in a time field means unset.
 */
public class WorkingHour {

    public boolean enabled;
    public int startHour = -1;
    public int startMinute = -1;
    public int endHour = -1;
    public int endMinute = -1;
}
