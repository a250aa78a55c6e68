package com.lanritec.belvarex.priv.businessCalendar;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * Defines model of PegaCalendar
 * 
 * This is the inner most work schedule in the model hierarchy. It defines a 
 * schedule of working hours by day of week.
 * 
 */
public class PegaCalendar
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PegaCalendar.java,v 1.9 2006/05/09 19:09:22 bjones Exp $");

    private ArrayList timeSchedule = new ArrayList();

    public PegaCalendar()
    {
        // Slot 0 holds null so that WeekDay 1 (Sunday) through 7 (Saturday) can index directly.
        timeSchedule.add(0, null);
    }

    /**
     * Inserts at WeekDay and shifts any later entries up. Days should be added in ascending order
     * from 1, or indexes will not match weekdays.
     */
    public void addWorkingHours(int WeekDay, String startTime, String endTime, boolean isWorking)
    {
        timeSchedule.add(WeekDay, new PegaHours(startTime, endTime, isWorking));
    }

    public String getStartTime(int WeekDay)
    {
        return ((PegaHours) timeSchedule.get(WeekDay)).getStartTime();
    }

    public String getEndTime(int WeekDay)
    {
        return ((PegaHours) timeSchedule.get(WeekDay)).getEndTime();
    }

    public boolean getIsWorking(int WeekDay)
    {
        return ((PegaHours) timeSchedule.get(WeekDay)).getIsWorking();
    }
    
    /**
     * Times are "HHmm" or "HHmmss". A 4-character time gets "00" seconds appended. Any other
     * length gives 0.0, and seconds are ignored.
     */
    public double getHours(int WeekDay)
    {
    	String startTime = getStartTime(WeekDay); 
    	String endTime = getEndTime(WeekDay);
    	double hours = 0.0;
		
    	if (startTime.length() == 4)
    	{
    		startTime = startTime + "00";
    	}
    	if (endTime.length() == 4)
    	{
    		endTime = endTime + "00";
    	}
    	
		if (startTime.length() == 6 && endTime.length() == 6)
		{
			String startHour = startTime.substring(0,2);
			String startMin = startTime.substring(2,4);
			String endHour = endTime.substring(0,2);
			String endMin = endTime.substring(2,4);
			int intStartHour = Integer.parseInt(startHour);
			int intStartMin = Integer.parseInt(startMin);
			int intEndHour = Integer.parseInt(endHour);
			int intEndMin = Integer.parseInt(endMin);
			
			// Get the difference between the endtime and the starttime
			int hourDifference = Math.abs(intStartHour - intEndHour);
			// The hour part is absolute but the minute part is signed. For 0900 to 1730 this is 8
			// + 30/60 = 8.5. For 0930 to 1700 it is 8 - 30/60 = 7.5.
			int minDifference = -(intStartMin - intEndMin);
			double convFactor = 60.0;
			double minDiff = ((double)minDifference)/convFactor;
			hours = ((double)hourDifference)+minDiff;
			return(hours);
		}
    	return(hours);		
    }
	
    /**
    * Returns the working hours for a particular day of the week.  This function returns 
    * a whole number of hours, no minutes.
    *
    * @param WeekDay same as the day of the week , WeekDay=1 (Sunday) WeekDay=7(Saturday) etc.
    * @return working hours
    */
	public int getWorkingHours(int WeekDay)
	{
		String startTime = getStartTime(WeekDay);
		String endTime = getEndTime(WeekDay);
		int hours = 0;
		
		if (startTime.length() == 4)
		{
			startTime = startTime + "00";
		}
		if (endTime.length() == 4)
		{
			endTime = endTime + "00";
		}
		
		if (startTime.length() == 6 && endTime.length() == 6)
		{
			String startHour = startTime.substring(0,2);
			String endHour = endTime.substring(0,2);
			int intStartHour = Integer.parseInt(startHour);
			int intEndHour = Integer.parseInt(endHour);
			
			// Get the difference between the endtime and the starttime
			hours = Math.abs (intEndHour - intStartHour);
			return(hours);
		}
		return(hours);
	}
 
    /**
    * Returns the working minutes for a particular day of the week.  This function returns 
    * a whole number of minutes, no seconds.
    *
    * @param WeekDay same as the day of the week , WeekDay=1 (Sunday) WeekDay=7(Saturday) etc.
    * @return working minutes
    */
    public int getWorkingMinutes(int WeekDay)
    {
		String startTime = getStartTime(WeekDay);
		String endTime = getEndTime(WeekDay);
		int minutes = 0;
		
		if (startTime.length() == 4)
		{
			startTime = startTime + "00";
		}
		if (endTime.length() == 4)
		{
			endTime = endTime + "00";
		}
		
		if (startTime.length() == 6 && endTime.length() == 6)
		{
			String startHour = startTime.substring(0,2);
			String startMin = startTime.substring(2,4);
			String endHour = endTime.substring(0,2);
			String endMin = endTime.substring(2,4);
			int intStartHour = Integer.parseInt(startHour);
			int intStartMin = Integer.parseInt(startMin);
			int intEndHour = Integer.parseInt(endHour);
			int intEndMin = Integer.parseInt(endMin);
			
			// Get the difference between the endtime and the starttime
			minutes = Math.abs ( (intEndHour - intStartHour)*60 + (intEndMin - intStartMin) );
			return(minutes);
		}
		return(minutes);
    }
    
    /**
     * Returns the working seconds for a particular day of the week.
     *
     * @param WeekDay same as the day of the week , WeekDay=1 (Sunday) WeekDay=7(Saturday) etc.
     * @return working seconds
     */
    public int getWorkingSeconds(int WeekDay)
    {
		String startTime = getStartTime(WeekDay);
		String endTime = getEndTime(WeekDay);
		int seconds = 0;
		
		if (startTime.length() == 4)
		{
			startTime = startTime + "00";
		}
		if (endTime.length() == 4)
		{
			endTime = endTime + "00";
		}
		
		if (startTime.length() == 6 && endTime.length() == 6)
		{
			String startHour = startTime.substring(0,2);
			String startMin = startTime.substring(2,4);
			String startSec = startTime.substring(4,6);
			String endHour = endTime.substring(0,2);
			String endMin = endTime.substring(2,4);
			String endSec = endTime.substring(4,6);
			int intStartHour = Integer.parseInt(startHour);
			int intStartMin = Integer.parseInt(startMin);
			int intStartSec = Integer.parseInt(startSec);
			int intEndHour = Integer.parseInt(endHour);
			int intEndMin = Integer.parseInt(endMin);
			int intEndSec = Integer.parseInt(endSec);
			
			// Get the difference between the endtime and the starttime
			seconds = Math.abs ( (intEndHour - intStartHour)*60*60 + 
			(intEndMin - intStartMin)*60 + (intEndSec - intStartSec) );
			return(seconds);
		}
		return(seconds);
    }

    /**
     * Days 1 to 7 must all be filled, or the lookup fails with an exception from the list or a
     * NullPointerException on the slot-0 placeholder.
     */
    public String toString()
    {
       String strCalendar= "Working hours for SUNDAY="+getHours(1) +
		" Starttime="+getStartTime(1) + " Endtime="+getEndTime(1)+
		" Working hours for MONDAY="+getHours(2) +
		" Starttime="+getStartTime(2) + " Endtime="+getEndTime(2)+
		" Working hours for TUESDAY="+getHours(3) +
		" Starttime="+getStartTime(3) + " Endtime="+getEndTime(3)+
		" Working hours for WEDNESDAY="+getHours(4) +
		" Starttime="+getStartTime(4) + " Endtime="+getEndTime(4)+
		" Working hours for THURSDAY="+getHours(5) +
		" Starttime="+getStartTime(5) + " Endtime="+getEndTime(5)+
		" Working hours for FRIDAY="+getHours(6) +
		" Starttime="+getStartTime(6) + " Endtime="+getEndTime(6)+
		" Working hours for SATURDAY="+getHours(7) +
		" Starttime="+getStartTime(7) + " Endtime="+getEndTime(7);
    	
    	return strCalendar;
    }
}
