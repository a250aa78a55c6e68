package com.lanritec.belvarex.priv.factory;

import com.lanritec.ibm.icu.util.GregorianCalendar;
import com.lanritec.ibm.icu.util.TimeZone;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * GregorianCalendarFactory is just the familiar recycling factory pattern
 * but applied to doled-out GregorianCalendar objects.
 *
 */
public class GregorianCalendarFactory
extends AbstractObjectFactory
{

	/**
	 * class identity
	 */
	private static final String VERSION = ModuleVersion.register("$Id: GregorianCalendarFactory.java 109403 2014-10-17 08:57:31Z cwhite $");
	private static final LogHelper oLog = new LogHelper(GregorianCalendarFactory.class);

	/** 
	 * pool size of this factory
	 */
	private static final int FACTORY_MAX = 50;
	
	private static final TimeZone DEFAULT_TIMEZONE = TimeZone.getDefault();

	private static final GregorianCalendarFactory gFactory = new GregorianCalendarFactory(); 
	
	private GregorianCalendarFactory()
	{
		super("GregorianCalendar", FACTORY_MAX, oLog);
	}

	public static GregorianCalendar acquire(TimeZone aTZ)
	{
		GregorianCalendar sb = (GregorianCalendar)gFactory.acquireObject();
        // clear() leaves the time zone set, so it must be set before the time is taken.
        sb.clear(); // clear fields (this however, doesn't clear the TimeZone..!)
        sb.setTimeZone(aTZ);
        // The time is set after the zone so the calendar fields are computed in that zone.
        sb.setTimeInMillis(System.currentTimeMillis()); // arrive at current time, as per new TimeZone
		return sb;
	}
    
    // acquires a GregorianCalendar with the default timezone
    public static GregorianCalendar acquire()
    {
        GregorianCalendar sb = (GregorianCalendar)gFactory.acquireObject();
        // Relies on clearObject having reset released calendars to the default zone.
        sb.clear(); // clear fields. assuming default Timezone
        sb.setTimeInMillis(System.currentTimeMillis()); // arrive at current time
        return sb;
    }

	public static void release(GregorianCalendar sb)
	{
		gFactory.releaseObject(sb);
	}

	@Override
	protected Object newProduct()
	{
		return new GregorianCalendar();
	}
	
	@Override
	protected void clearObject(Object sb)
	{
		((GregorianCalendar)sb).clear();
		((GregorianCalendar)sb).setTimeZone(DEFAULT_TIMEZONE);
	}

}
