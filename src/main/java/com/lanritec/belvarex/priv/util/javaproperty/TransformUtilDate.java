package com.lanritec.belvarex.priv.util.javaproperty;

import com.lanritec.ibm.icu.util.TimeZone;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.JavaPropertyTransform;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.Date;

/**
 * Property transform singleton implementation.  For internal use only,
 * is not part of RAP-2-RAP.
 **/
public class TransformUtilDate implements JavaPropertyTransform
{
  // Logging
  private static final LogHelper oLog = new LogHelper(TransformUtilDate.class);

  // Borrowed copyright
  public static final String COPYRIGHT =  "Copyright (c) 2003  Acme Software Ltd.";

  // Revision history
  public static final String VERSION = ModuleVersion.register("$Id: TransformUtilDate.java 0 2019-10-10 14:59:52Z - $");

  
  ////////////////////////////////////////////////////////////////
  // Begin: methods implementing JavaPropertyTransform
  ////////////////////////////////////////////////////////////////

    /**
     * A transform method for converting the specified Java object into
     * a String that is in the locale- and platform- independent string
     * format that the rules engine uses for that Clipboard Property type.
     * <p>
     * <ul>
     *   <li> This method will <b>not</b> be invoked with a null Java
     *        property, or a String value that is returned by
     *        instanceToString(null, XXX).  If it returns null or "",
     *        a null or "" Java property will be used.</li>
     *   <li> This method may be invoked with a Java object that does
     *        not have the Java type expected by this transform, in
     *        which case it should throw an assertion.</li>
     * </ul>
     *
     * @param associatedProperty   The black-box property for which
     *        this method is converting a Java value into a String.
     *        The name of this property determines which transform
     *        method will be invoked.  Other properties of the
     *        property are typically ignored.
     *
     * @param sourceInstance   The value (if any) that the caller would
     *        like to use to initialize the property.
     *
     * @return   A non-null String that is in the correct locale- and
     *           platform- independent format for the property, or a
     *           ClipboardProperty initialized with one.
     *
     * @throws ClassCastException if the sourceInstance is of the wrong class
     */
    @Override
    public String instanceToString(ClipboardProperty associatedProperty,
                                   Object sourceInstance) {                                                                 

      
      // A non-Date argument fails here with ClassCastException.
      Date theInstance = (Date) sourceInstance;
      // if the date is null, then return an empty string. 
      if( theInstance == null )
      {
        return "";
      }
      String returnVal = null;


      // With no associated property the value is formatted as a date only.
      char type =
         associatedProperty == null ? 'D'
                                    : associatedProperty.getType();
      if (type == 'M')
      {
          // The 'M' (date-time) format includes milliseconds and a zone, e.g. 20190101T120000.000
          // GMT.
          returnVal = PRDateFormat.format(null, TimeZone.getDefault().getID(),
                                          "yyyyMMdd'T'HHmmss'.'SSS z", theInstance);
          
      }
      else if (type == 'D')
      {
          // a date is midnight GMT, as PRDateFormat parses it
          returnVal = PRDateFormat.format(null, "GMT",
                                          "yyyyMMdd", theInstance);                    
      }
      else if (type == 'C')
      {
          // The 'C' (time) format keeps only hours, minutes and seconds, e.g. 123000; the date
          // part is lost.
          returnVal = PRDateFormat.format(null, TimeZone.getDefault().getID(),
                                          "HHmmss", theInstance);                    
      }
      
      // any other type is formatted as a date
      else
      {
          // Unknown types fall back to the date-only format, so any time of day is dropped.
          returnVal = PRDateFormat.format(null, TimeZone.getDefault().getID(),
                                          "yyyyMMdd", theInstance);
      }
      
      // Compare the old method (PRStringFormat.dateToPega) with the new one above.
      if( oLog.isDebugEnabled() )
      {
        // Old and new results are logged at info level, but only while debug is enabled, for
        // side-by-side comparison.
        String oldReturnVal = PRStringFormat.dateToPega(type, theInstance);
    	oLog.info("Old conversioni *from* date: " + oldReturnVal);
    	oLog.info("New conversioni *from* date: " + returnVal);
      }
      
      return returnVal;
    }

  // ie, locale independent convert
    /**
     * A transform method for converting the specified String into a
     * Java object that is equivalent to the specified String where the
     * String is in the locale- and platform- independent string format
     * that the rules engine uses for that Clipboard Property type.  It may
     * return null.  It should not throw an exception if the String
     * does not meet the constraints specified in the Clipboard
     * Property, because the Product itself typically prevents this
     * method from being invoked with such Strings.
     *
     * @param associatedProperty   The property-value for which this
     *        method is converting a String into a Java value.  The name
     *        of this property determines which transform method will
     *        be invoked.  Other properties of the property are
     *        typically ignored.
     *
     * @param sourceString   The value (if any) that the caller would
     *        like to use for the returned Java object.
     *
     * @return   A Java object based on the String.
     */
    @Override
    public Object stringToInstance(ClipboardProperty associatedProperty,
                                   String sourceString) {
      Date returnVal = null;
      // Unlike instanceToString, a null associatedProperty is not handled and fails here.
      char type = associatedProperty.getType();
      if (type == 'M')
      {
        // Every parse uses the JVM default time zone, matching the zone used when formatting, so
        // values round-trip.
        returnVal = PRDateFormat.parseAsDateTime(null, TimeZone.getDefault().getID(), null, sourceString);
      }
      else if (type == 'D')
      {
        returnVal = PRDateFormat.parseAsDate(null, TimeZone.getDefault().getID(), null, sourceString);                    
      }
      else if (type == 'C')
      {
        returnVal = PRDateFormat.parseAsTime(null, TimeZone.getDefault().getID(), null, sourceString);                    
      }
      
      // any other type is parsed as a date
      else
      {
        returnVal = PRDateFormat.parseAsDate(null, TimeZone.getDefault().getID(), null, sourceString);
      }

      
      // Compare the old method (PRStringFormat.pegaToDate) with the new one above.
	  if( oLog.isDebugEnabled() )
	  {
        // If either conversion returns null, the toString calls below throw, but only with debug
        // logging on.
        Date oldReturnVal = PRStringFormat.pegaToDate(associatedProperty.getType(), sourceString, null);
	    oLog.info("Old conversioni *to* date: " + oldReturnVal.toString() );
	    oLog.info("New conversioni *to* date: " + returnVal.toString() );
	  }
	      
      return returnVal;                                
    }

  ////////////////////////////////////////////////////////////////
  // End: methods implementing JavaPropertyTransform
  ////////////////////////////////////////////////////////////////
}
