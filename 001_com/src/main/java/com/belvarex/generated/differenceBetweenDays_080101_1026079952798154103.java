/*
 * Computes the signed whole-day difference between two date strings, either through a named
 * business calendar or as a plain day count in GMT. invoke unpacks the positional arguments into
 * differenceBetweenDays08_01_01, which parses both dates, with an empty string meaning now. It
 * rejects input it cannot parse, then takes one of two branches. The business-calendar branch
 * reaches the calendar cache and the fallback day count through lazily linked call sites. Each
 * outcome, success or linkage error, is stored once in the shared Linkage.cells array and reused
 * by every later call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.businessCalendar.BusinessCalendar;
import com.lanritec.belvarex.priv.businessCalendar.CalendarUtility;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Date;

public class differenceBetweenDays_080101_1026079952798154103 extends pega_rules_businesscalendar implements com.lanritec.belvarex.pub.runtime.Function {
/**
 * 
 * Returns the difference between two dates, in days.
 * @param firstDate
 *   One of the two YYYYMMDD dates from which the difference is to be calculated
 *   - **Type:** String
 
 * @param secondDate
 *   One of the two YYYYMMDD dates from which the difference is to be calculated
 *   - **Type:** String
 
 * @param useBusinessCalendar
 *   Specifies whether to use a business calendar
 *   - **Type:** Boolean
 
 * @param calendarName
 *   The name of the business calendar
 *   - **Type:** String
 

*/



	private static final LogHelper oLog = new LogHelper(pega_rules_businesscalendar.class);

	

/**
 * Arguments are read by position and cast, so a wrong type throws ClassCastException and a null
 * third argument throws NullPointerException when it is unboxed to boolean.
 */
public Object invoke(Object[] aArgs) throws Exception{

	 

java.lang.Integer pzReturnValue = differenceBetweenDays08_01_01 ( (java.lang.String)aArgs[0],(java.lang.String)aArgs[1],(java.lang.Boolean)aArgs[2],(java.lang.String)aArgs[3]);

    

	return (Object) pzReturnValue;

}



  /**
   * Only the empty string is special-cased, so a null firstDate, secondDate or, on the calendar
   * branch, calendarName throws NullPointerException at its equals call.
   */
  public static final int differenceBetweenDays08_01_01(java.lang.String firstDate,java.lang.String secondDate,boolean useBusinessCalendar,java.lang.String calendarName){


    DateTimeUtils dtu = com.lanritec.belvarex.pub.context.ThreadContainer.get().getDateTimeUtils();	
    Date objFirstDate = null;
    Date objSecondDate = null;
    
    // An empty string stands for the current instant at the moment of the call.
    if (firstDate.equals("")) {
    	objFirstDate = new Date();
    } else {
      		objFirstDate = dtu.parseDateTimeString(firstDate);		  	
    }

    if (secondDate.equals("")) {
    	objSecondDate = new Date();
    } else {
      		objSecondDate = dtu.parseDateTimeString(secondDate);		  	
    }


    // Both dates are checked before the message is built, so one exception reports either or both
    // failures; two unparsable inputs give a message naming both.
    if ( objFirstDate == null || objSecondDate == null ) {


    	String message = new String();
    	if (objFirstDate == null)
    		message += " The first date "+firstDate+" could not be parsed";
    	if (objSecondDate == null)
    		message += " The second date "+secondDate+" could not be parsed";

    	throw new PRRuntimeException(message);

    }

          

    if (useBusinessCalendar) {

      // Only an empty name is replaced with "Default"; any other name reaches the cache lookup
      // unchanged.
      if (calendarName.equals(""))
        calendarName = "Default";


      // This is the business calendar version of this function. 

      
      CalendarUtility calUtil = CalendarUtility.getInstance();      

      
      BusinessCalendar businessCal = null;                 
      // autoCreate is false, so a name with no cached calendar creates nothing and leads to the
      // null branch below.
      businessCal=linkCheckCalendarCache(calendarName,false);
      
      if (businessCal == null) {


        oLog.fatal(" The business calendar object could not be found ");

        // The fallback re-enters differenceBetweenDays through call-site slot 3 with the original
        // strings, the business calendar off and an empty name. The result therefore comes from
        // the GMT branch, and empty inputs are read again as the current instant.
        return linkDifferenceBetweenDaysFallback(firstDate,secondDate,false,""); // revert to using UTC rather than the business calendar

      }
      

      try {

    	   return calUtil.differenceBetweenDays(objFirstDate, objSecondDate, businessCal); 

      }
      catch (Exception e) {  


        // Any exception from the calendar computation is logged at fatal level and replaced by the
        // same GMT calculation, reached through slot 2, instead of propagating.
        oLog.fatal(e.getMessage());
        
               
        return linkDifferenceBetweenDays(firstDate,secondDate,false,""); // revert to using UTC rather than the business calendar

      }




    } else {



      // This is the UTC version of this function.
      // Actual calculation of number of days is done in UTC time zone.


      Date startDate = null;
      Date endDate = null;
      boolean bNegative = false;

      // Date.equals compares exact milliseconds, so only identical instants short-circuit to 0;
      // different times on the same day still take the difference path.
      if (!objFirstDate.equals(objSecondDate)) {
      
      	// The earlier date always becomes startDate, and bNegative records that the first argument
      	// was the earlier one. If dateTimeDifference yields 3 for the ordered pair, a firstDate
      	// before secondDate returns -3 and the reverse returns 3.
      	if (objFirstDate.before(objSecondDate)) {
      		startDate=objFirstDate;
      		endDate=objSecondDate;
      		bNegative=true;
      	} else {
      		endDate=objFirstDate;
      		startDate=objSecondDate;
      	}


        String strPegaStartDate = dtu.formatDateStamp(startDate);
        String strPegaEndDate = dtu.formatDateStamp(endDate);

        // Each Date is reduced to its formatted stamp and given the same midnight GMT time, so
        // both strings passed to dateTimeDifference share one time of day.
        strPegaStartDate += "T000000.000 GMT";
        strPegaEndDate += "T000000.000 GMT";

        // "D" asks for the difference in days, returned as a double.
        double dblDiff = dtu.dateTimeDifference(strPegaStartDate, strPegaEndDate, "D");

        // The cast truncates toward zero, so 2.9 becomes 2, not 3.
        int diff = (int)dblDiff;      
        if (bNegative)
        	diff = -(diff);      	

      	return diff;
      }
    	else {
    		return 0;
    	}


    }

}

	


/**
 * getRuleSetForUnqualifiedVersion reads indexes 4 and 2 of this array.
 */
private static final String[] pzMetadataString = {
						"differenceBetweenDays",
				"RULE-UTILITY-FUNCTION BUSINESSCALENDAR DIFFERENCEBETWEENDAYS #20180713T131432.771 GMT",
				"08-01-01",
				"20180713T131432.771 GMT",
				"Pega-RULES",
				"Final"
			  };

/**
 * Returns the same array instance on every call, not a copy.
 */
public final String[] pzGetMetaData() {
	return pzMetadataString;
}

/**
 * Builds a new two-element array on each call, with the entry at index 4 followed by the entry at
 * index 2.
 */
public static String [] getRuleSetForUnqualifiedVersion(){
	return new String[] { pzMetadataString[4], pzMetadataString[2] };
}


/**
 * Slot 0 holds the call site for the calendar cache lookup. The first caller asks the bootstrap
 * handle to build it, and a LinkageError from that attempt is stored so every later call rethrows
 * the same error instead of retrying.
 */
private static BusinessCalendar linkCheckCalendarCache(java.lang.String calendarName,boolean autoCreate){
  Linkage linkage = Linkage.cells.get(0);
  if ( linkage == null )
    try {
      linkage=Linkage.keep(0,Linkage.site(linkHandle(),java.lang.invoke.MethodHandles.lookup(),"checkCalendarCache",checkCalendarCacheType(),"pega_rules_businesscalendar","checkCalendarCache--(String,boolean)"),null);
    } catch (LinkageError e) {
      linkage=Linkage.keep(0,null,e);
    }
  try {
    // invokeExact needs the static types to match checkCalendarCacheType exactly, hence the cast
    // to BusinessCalendar and the String and primitive boolean arguments. Linkage.pass rethrows
    // whatever the target throws without wrapping it.
    return (BusinessCalendar)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(calendarName,autoCreate);
  } catch (java.lang.Throwable t) {
    throw Linkage.pass(t);
  }
}

/**
 * Slot 1 caches the bootstrap handle, the static linkFunction method of
 * IdyLibraryCallLinkageHandler. A reflective lookup failure is turned by Linkage.failure into the
 * matching LinkageError and stored like any other outcome.
 */
private static java.lang.invoke.MethodHandle linkHandle(){
  Linkage linkage = Linkage.cells.get(1);
  if ( linkage == null )
    try {
      linkage=Linkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),null);
    } catch (ReflectiveOperationException e) {
      linkage=Linkage.keep(1,null,Linkage.failure(e));
    } catch (LinkageError e) {
      linkage=Linkage.keep(1,null,e);
    }
  return (java.lang.invoke.MethodHandle)linkage.get();
}

/**
 * Bootstrap shape: a Lookup, a name, a MethodType and trailing Object[] arguments, returning a
 * CallSite. Linkage.site passes its arguments in this order.
 */
private static java.lang.invoke.MethodType linkFunctionType(){
  return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,java.lang.invoke.MethodHandles.Lookup.class,java.lang.String.class,java.lang.invoke.MethodType.class,java.lang.Object[].class);
}

private static java.lang.invoke.MethodType checkCalendarCacheType(){
  return java.lang.invoke.MethodType.methodType(BusinessCalendar.class,java.lang.String.class,boolean.class);
}

/**
 * Slot 2 links differenceBetweenDays with differenceBetweenDaysType and is the route taken after
 * the business-calendar computation throws.
 */
private static int linkDifferenceBetweenDays(java.lang.String firstDate,java.lang.String secondDate,boolean useBusinessCalendar,java.lang.String calendarName){
  Linkage linkage = Linkage.cells.get(2);
  if ( linkage == null )
    try {
      linkage=Linkage.keep(2,Linkage.site(linkHandle(),java.lang.invoke.MethodHandles.lookup(),"differenceBetweenDays",differenceBetweenDaysType(),"pega_rules_businesscalendar","differenceBetweenDays--(String,String,boolean,String)"),null);
    } catch (LinkageError e) {
      linkage=Linkage.keep(2,null,e);
    }
  try {
    return (int)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(firstDate,secondDate,useBusinessCalendar,calendarName);
  } catch (java.lang.Throwable t) {
    throw Linkage.pass(t);
  }
}

private static java.lang.invoke.MethodType differenceBetweenDaysType(){
  return java.lang.invoke.MethodType.methodType(int.class,java.lang.String.class,java.lang.String.class,boolean.class,java.lang.String.class);
}

/**
 * Same linkage as linkDifferenceBetweenDays but in its own slot 3, used when the calendar lookup
 * returns null, so each route links and caches its call site separately.
 */
private static int linkDifferenceBetweenDaysFallback(java.lang.String firstDate,java.lang.String secondDate,boolean useBusinessCalendar,java.lang.String calendarName){
  Linkage linkage = Linkage.cells.get(3);
  if ( linkage == null )
    try {
      linkage=Linkage.keep(3,Linkage.site(linkHandle(),java.lang.invoke.MethodHandles.lookup(),"differenceBetweenDays",differenceBetweenDaysType(),"pega_rules_businesscalendar","differenceBetweenDays--(String,String,boolean,String)"),null);
    } catch (LinkageError e) {
      linkage=Linkage.keep(3,null,e);
    }
  try {
    return (int)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(firstDate,secondDate,useBusinessCalendar,calendarName);
  } catch (java.lang.Throwable t) {
    throw Linkage.pass(t);
  }
}

/**
 * Holds one linking outcome: either a value, or the LinkageError raised while producing it.
 */
private static final class Linkage {
  /**
   * Four slots: 0 for the calendar-cache site, 1 for the bootstrap handle, 2 and 3 for the two
   * differenceBetweenDays sites.
   */
  static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells;
  final java.lang.Object value;
  final LinkageError error;
  Linkage(java.lang.Object value,LinkageError error){
    this.value=value;
    this.error=error;
  }
  static Linkage keep(int i,java.lang.Object value,LinkageError error){
    // compareAndSet writes only into an empty slot. When threads race, the first outcome wins and
    // each caller reads back that stored Linkage, not its own.
    Linkage.cells.compareAndSet(i,null,new Linkage(value,error));
    return (Linkage)Linkage.cells.get(i);
  }
  /**
   * Rethrows the stored error on every call, so a failed link fails the same way each time.
   */
  java.lang.Object get(){
    if ( this.error != null )
      throw this.error;
    return this.value;
  }
  /**
   * Invokes the bootstrap and checks that it produced a CallSite whose target type equals
   * arguments[2], the requested MethodType. Errors propagate unchanged, and any other throwable is
   * wrapped in BootstrapMethodError.
   */
  static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... arguments){
    try {
      java.lang.Object made=bootstrap.invokeWithArguments(arguments);
      if ( !(made instanceof java.lang.invoke.CallSite) )
        throw new ClassCastException();
      if ( !((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2]) )
        throw new java.lang.invoke.WrongMethodTypeException();
      return made;
    } catch (java.lang.Error e) {
      throw e;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
  }
  /**
   * Requires a bootstrap taking at least two parameters with a Lookup first. It invokes the
   * bootstrap and passes the result through an identity handle for the class at arguments[2],
   * which converts or rejects it for that type.
   */
  static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,java.lang.Object... arguments){
    try {
      if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class )
        throw new java.lang.BootstrapMethodError();
      return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch (java.lang.Error e) {
      throw e;
    } catch (java.lang.Throwable t) {
      throw new java.lang.BootstrapMethodError(t);
    }
  }
  /**
   * Maps a reflective exception to its linkage counterpart: IllegalAccessException to
   * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
   * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already a
   * LinkageError is returned as is.
   */
  static LinkageError failure(ReflectiveOperationException e){
    if ( e.getCause() instanceof LinkageError )
      return (LinkageError)e.getCause();
    LinkageError error=new java.lang.IncompatibleClassChangeError(e.getMessage());
    if ( e instanceof java.lang.IllegalAccessException )
      error=new java.lang.IllegalAccessError(e.getMessage());
    if ( e instanceof java.lang.NoSuchMethodException )
      error=new java.lang.NoSuchMethodError(e.getMessage());
    if ( e instanceof java.lang.NoSuchFieldException )
      error=new java.lang.NoSuchFieldError(e.getMessage());
    // The original cause, or the exception itself when it has none, is kept as the cause.
    error.initCause(e.getCause()==null?e:e.getCause());
    return error;
  }
  /**
   * Throws t unwrapped; the unchecked cast lets checked throwables through without a throws
   * clause. The RuntimeException return type only lets callers write throw Linkage.pass(t), since
   * the method never returns normally.
   */
  @java.lang.SuppressWarnings({"unchecked","rawtypes"})
  static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
    throw (T)t;
  }
  static {
    cells=new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(4);
  }
}

}
