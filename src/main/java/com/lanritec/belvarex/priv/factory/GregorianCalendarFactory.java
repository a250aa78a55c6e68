/*
 * Pools ICU GregorianCalendar instances through one private AbstractObjectFactory holding up to 50
 * calendars. Both acquire methods clear the calendar and set it to the current time, one after
 * first setting the caller's time zone. release hands the calendar back, and clearObject clears it
 * and resets it to the default time zone.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.ibm.icu.util.GregorianCalendar;
import com.lanritec.ibm.icu.util.TimeZone;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

// Pooled object factory for GregorianCalendar instances.
public class GregorianCalendarFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: GregorianCalendarFactory.java 0 2019-10-10 14:59:45Z - $");
  
  private static final LogHelper oLog = new LogHelper(GregorianCalendarFactory.class);

  // Maximum number of pooled calendar instances.
  private static final int FACTORY_MAX = 50;

  private static final GregorianCalendarFactory gFactory = new GregorianCalendarFactory();

  ////////////////////////////////////////////////////////////////////////
  //////   Constructor, AbstractObjectFactory overrides
  ////////////////////////////////////////////////////////////////////////
  private GregorianCalendarFactory() {
    super("GregorianCalendar", FACTORY_MAX, oLog);
  }

  
  public static GregorianCalendar acquire(TimeZone aTZ)
  { GregorianCalendar sb;
  	sb = (GregorianCalendar) gFactory.acquireObject();
  	sb.clear();
  	// The zone is set before the time, so the calendar fields for the current instant are computed
  	// in aTZ.
  	sb.setTimeZone(aTZ);
  	sb.setTimeInMillis(System.currentTimeMillis());
    return sb;
  }//acquire

  public static GregorianCalendar acquire()
  { GregorianCalendar sb;
  	sb = (GregorianCalendar) gFactory.acquireObject();
  	// No zone is set here, so the calendar keeps whatever zone the instance has: the default for a
  	// new one, and the default again after clearObject.
  	sb.clear();
  	sb.setTimeInMillis(System.currentTimeMillis());
    return sb;
  }//acquire

  public static void release(GregorianCalendar sb)
  {
    gFactory.releaseObject(sb);
  }//release

   
  ////////////////////////////////////////////////////////////////////////
  //////   AbstractObjectFactory overrides
  ////////////////////////////////////////////////////////////////////////
  @Override protected Object newProduct() {
    return new GregorianCalendar();
  }
  @Override protected void clearObject(Object sb) {
  	((GregorianCalendar)sb).clear();
  	((GregorianCalendar)sb).setTimeZone(TimeZone.getDefault());
  }
}
