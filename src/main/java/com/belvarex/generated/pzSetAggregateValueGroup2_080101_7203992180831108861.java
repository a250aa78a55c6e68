/*
 * Computes one aggregate cell of a grouped report and writes it back onto the value page it is
 * given. When the parent page lists child groups under .pyAggGrouping, it visits each child's
 * value page at the same position and gets an aggregate, sum and count triple for it through a
 * linked call. It then folds those triples into a min, a max, an average, or a plain total for any
 * other function. Otherwise it treats the page as a leaf and normalises the stored value. Numbers
 * are formatted with a US-locale pattern taken from the precisionPattern parameter and written to
 * .pyValue, .pyAverageSumValue and .pyAverageCountValue, while the unformatted triple is returned.
 * Linkage caches the lazily bound call sites for the nested aggregation and for date differences
 * in four slots, keeping the first result or failure per slot.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class pzSetAggregateValueGroup2_080101_7203992180831108861 extends pega_reporting_reportdata
      implements Function {

  private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

  @Override
  public Object invoke(Object[] aArgs) throws Exception {
    // Only the first argument is used, and it must be a ClipboardPage; any other type fails with a
    // ClassCastException before aggregation starts.
    String[] pzReturnValue =
        pzSetAggregateValueGroup208_01_01(
            ((ClipboardPage) aArgs[0]));
    return pzReturnValue;
  }

  /**
   * Returns {aggregate, sum, count} as unformatted strings so a parent level can parse and combine
   * them, while the formatted forms are written onto pgValues itself.
   */
  public static final String[] pzSetAggregateValueGroup208_01_01(ClipboardPage pgValues) {
        PublicAPI tools = null;
        PRThread thisThread = ThreadContainer.get();
        if (thisThread != null) {
            tools = thisThread.getPublicAPI();
        }
        // This pattern governs every number written back below: the value, the sum and the count
        // properties.
        String precisionPattern = tools.getParamValue("precisionPattern");
        DecimalFormat objDecimalFormater = new DecimalFormat(precisionPattern);
        // For Group 2
        // Index of Parent
        int iSubIndex = pgValues.getParentProperty().indexOf();
          
        // Aggregate value
        double dAggValue = 0;
        
        // HERE are variables for supporting AVERAGE
        double dSum = 0;
        double dCount = 0; 
        
        // Return values
        String [] strReturn = new String[3];
        strReturn[0] = ""; // Aggregate
        strReturn[1] = ""; // Sum
        strReturn[2] = ""; // Count
    
        // more string for supporting AVERAGE
        String strAggValue = "";
        String strAggCount = "";
        String strAggSum   = "";
        String strTemp     = "";

    // The sibling index read above selects, in each child group, the value page at the same
    // position as this one; a missing or empty .pyAggGrouping on the parent page makes this page a
    // leaf.
    ClipboardProperty  cpGrouping = pgValues.getParentPage().getIfPresent(".pyAggGrouping");

    // The formatter actually used is this US-locale one with the same pattern, so the decimal
    // separator is '.' whatever the default locale; for example, with pattern #,##0.00 the value
    // 1234.5 is written as 1,234.50.
    objDecimalFormater = (DecimalFormat) NumberFormat.getInstance (Locale.US);
    objDecimalFormater.applyPattern(precisionPattern);
    if (cpGrouping != null && cpGrouping.size() > 0) {
      // This is not a leaf node, we need depth first traversal
      try
      {
            // Initialize to 0 so that sum and average can be done correcly
            dAggValue = 0;
            dSum = 0;
            dCount = 0;
        
        int iChildCount = cpGrouping.size();
        for (int i=0; i<iChildCount; i++){
          // Child groups are read with 1-based indexes, so i+1 maps loop position 0 to the first
          // page of the grouping list.
          ClipboardPage pgCurGroup = cpGrouping.getPageValue(i+1); 
          // Drill down to the matching value of the child group
          ClipboardPage pgChildValue = pgCurGroup.getProperty(".pyValues").getPageValue(iSubIndex);

          // Three return values from the last level
          String [] strReturnValues = setAggregateValueGroup2(pgChildValue);
          // Index 0 is the child's aggregate, 1 its running sum and 2 its count; the sum and count
          // only matter for Avg.
          String strChildValue = strReturnValues[0];
          String strChildSum   = strReturnValues[1];
          String strChildCount = strReturnValues[2];

          // Reset for each child so that, in the totalling branch, a child value that fails to
          // parse adds 0 rather than the previous child's number.
          double dChildValue = 0; 
          double dChildSum = 0;
          double dChildCount = 0;
          
          // Function name and data type come from this cell's own page, so every child is combined
          // the same way.
          String strFunction = pgValues.getString(".pzFunctionName");
          String strDataType = pgValues.getString(".pzDataType");
          
          // Check for MIN and MAX separately
          if (strFunction.equalsIgnoreCase("Min") || strFunction.equalsIgnoreCase("Max")) {
              if (strDataType.equalsIgnoreCase("numeric") || strDataType.equalsIgnoreCase("decimal")){
                  // do numeric
                  try {
                      // For numeric Min and Max a blank child counts as 0, so children 5, blank
                      // and 3 give a Min of 0, not 3.
                      if (strChildValue.trim().equals("")){
                          strChildValue = "0";
                      }
                      dChildValue = Double.parseDouble(strChildValue);
                      if (strFunction.equalsIgnoreCase("Min")){
                          // The first child seeds the result so Min is not pinned to the initial
                          // zero; later children replace it only when smaller.
                          if (i == 0){
                              dAggValue = dChildValue;
                          } else if (dChildValue < dAggValue){
                              dAggValue = dChildValue; 
                          }
                      } else if (strFunction.equalsIgnoreCase("Max")){
                          if (i == 0){
                              dAggValue = dChildValue; 
                          } else if (dChildValue > dAggValue){
                              dAggValue = dChildValue; 
                          }
                      }
                      // If parsing throws, this line is skipped and strTemp keeps the previous
                      // formatted result.
                      strTemp = objDecimalFormater.format(dAggValue);
                
                  }catch(NumberFormatException nfe){
                  }
              } else if (strDataType.equalsIgnoreCase("date") || strDataType.equalsIgnoreCase("datetime") ){
                  // do date
                    if (strAggValue.trim().equals("")){
                          // Until the aggregate is non-blank each child is taken as it is; after
                          // that, blank children are skipped.
                          strAggValue = strChildValue;  
                    } else {
                        if(!strChildValue.trim().equals("")){
                            double dTimeDifference = 0;
                            if (strDataType.equalsIgnoreCase("date")) {
                                // Dates have no time part, so compare them at midnight GMT
                                String strAggTemp1 = strAggValue + "T000000.000 GMT+00:00";
                                String strChildTemp1 = strChildValue + "T000000.000 GMT+00:00";
                                // Only the sign of the difference, requested in unit "S", decides
                                // whether the child replaces the aggregate.
                                dTimeDifference = dateTimeDifferenceOfDates(strAggTemp1, strChildTemp1, "S");
                            } else {
                                dTimeDifference = dateTimeDifference(strAggValue, strChildValue, "S");
                            }
                            // A negative difference replaces the aggregate for Min and a positive
                            // one for Max; a zero difference keeps the earlier value.
                            if (strFunction.equalsIgnoreCase("Min") && dTimeDifference < 0){
                                strAggValue = strChildValue;  
                            }
                            if (strFunction.equalsIgnoreCase("Max") && dTimeDifference > 0){
                                strAggValue = strChildValue;  
                            }
                        }
                    }
                    strTemp = strAggValue;
              } else {
                  // do String, starting from the first child value
                  if (strAggValue.trim().equals("")){
                        strAggValue = strChildValue;  
                  } else {
                        if(!strChildValue.trim().equals("")){
                            // String Min and Max use case-sensitive lexicographic order, so for
                            // Min "Banana" beats "apple" because 'B' sorts before 'a'.
                            int iDifference = strChildValue.compareTo(strAggValue);
                            if (strFunction.equalsIgnoreCase("Min") && iDifference < 0){
                                strAggValue = strChildValue;  
                            }
                            if (strFunction.equalsIgnoreCase("Max") && iDifference > 0){
                                strAggValue = strChildValue;  
                          }
                      }
                  }
                  strTemp = strAggValue;
              }
          }
          
        // Any function other than Min, Max and Avg adds up the child aggregates; for example,
        // children "2.5", blank and "4" give 6.5, then formatted with the pattern.
        if (!strFunction.equalsIgnoreCase("Min") && !strFunction.equalsIgnoreCase("Max") && !strFunction.equalsIgnoreCase("Avg")){
             // All other cases except AVERAGE
          try
            {
            // Summary string
                if (strChildValue.trim().equals("")){
                    strChildValue = "0";
                }
                dChildValue = Double.parseDouble(strChildValue);
            }catch(NumberFormatException nfe){
            }
            dAggValue = dAggValue + dChildValue; 
            strTemp = objDecimalFormater.format(dAggValue);
        } else if (strFunction.equalsIgnoreCase("Avg")){
             // Write the code here for Average purposes

             if (strChildCount.equals("")) strChildCount = "0";
             // Avg combines children by their sums and counts, not by their averages: sums 10 over
             // 2 rows and 5 over 3 rows give 15/5 = 3, not the mean of 5 and 1.67. An unparseable
             // sum or count here is not caught and leaves this method.
             dChildCount = Double.parseDouble(strChildCount);

             if (strChildSum.equals("")) strChildSum = "0";
             dChildSum = Double.parseDouble(strChildSum);

            dCount = dCount + dChildCount;
            dSum = dSum + dChildSum;
            // Divide only after the last child, and only if there is a count
            if (i == iChildCount - 1) { 
                
                // Before the last child, and when nothing was counted, dAggValue stays 0, so a
                // formatted zero is what strTemp holds.
                if (dCount != 0) {
                    dAggValue = dSum/dCount;  
                }
                
            }
            
            // Set strTemp for average
            strTemp = objDecimalFormater.format(dAggValue);
        }
    } //end Child Loop    
       
      } catch (ClassCastException e)
      {
        // Keep the values gathered so far
      }
      // Final set of value
      pgValues.getProperty(".pyValue").setValue(strTemp);
        
      if (!strAggSum.equals("")) {
            strTemp = strAggSum;
      } else {
            // Outside Avg this branch never changes dSum or dCount, so the sum and count
            // properties receive a formatted zero.
            strTemp = objDecimalFormater.format(dSum);
      }
      pgValues.getProperty(".pyAverageSumValue").setValue(strTemp);

      if (!strAggCount.equals("")) {
            strTemp = strAggCount;
      } else {
          strTemp = objDecimalFormater.format(dCount);
      }
      pgValues.getProperty(".pyAverageCountValue").setValue(strTemp);
    } else{
      // We are at leaf node, we need a natural termination (for basic data type) or 
      // Side-Calculation (for complex data type) schmes
      String strValue = pgValues.getProperty(".pyValue").getStringValue();
      // At a leaf the page's own .pyValue is the data, normalised in place according to its data
      // type.
      String strDataType = pgValues.getString(".pzDataType");
      String strCount = "";
      String strSum = "";
      try
      {
          // Format decimal and numeric fields
          strTemp = strValue;
            if (strDataType.equalsIgnoreCase("numeric") || strDataType.equalsIgnoreCase("decimal")){
                // For numeric and decimal leaves a blank value becomes 0 and the value is
                // rewritten in display format; other types write back the raw text unchanged.
                if (strValue.equals("")) strValue = "0";
                  dAggValue = Double.parseDouble(strValue);
                  strTemp = objDecimalFormater.format(dAggValue);
            } else {
                // Non-numeric leaves return their raw text as the aggregate, which the parent then
                // compares as text or as a date.
                strAggValue = strValue;
            }
          // Set the value over here
          // Base case : If we went in sub-page and here we are at leaf node for basic data types
          pgValues.getProperty(".pyValue").setValue(strTemp);
          // another situation when aggregate function is average ... we have to return juist not strings
          // but double values of sum and count 
          String strFunction = pgValues.getString(".pzFunctionName");
            // For Avg the leaf already holds its sum and count; each is normalised, blank meaning
            // 0, and rewritten in display format, while the unformatted doubles go into the
            // returned triple.
            if (strFunction.equalsIgnoreCase("Avg")){
                strCount = pgValues.getString(".pyAverageCountValue");
                if (strCount.equals("")) strCount = "0";
                dCount = Double.parseDouble(strCount);
                
                strTemp = objDecimalFormater.format(dCount);
                pgValues.getProperty(".pyAverageCountValue").setValue(strTemp);
                
                strSum = pgValues.getString(".pyAverageSumValue");
                if (strSum.equals("")) strSum = "0";
                dSum = Double.parseDouble(strSum);
                strTemp = objDecimalFormater.format(dSum);
                pgValues.getProperty(".pyAverageSumValue").setValue(strTemp);
            }
          
      }catch(NumberFormatException nfe){
          // Return the raw values as they are
          strReturn[0] = strValue;
          // A numeric parse failure leaves .pyValue untouched, since the write comes after the
          // parse; a failure on the Avg sum comes after the value and count were already
          // rewritten.
          strReturn[1] = strSum;
          strReturn[2] = strCount;
          return strReturn;
      }
    
    
    }
    
    // Numeric aggregates travel only in dAggValue and are returned via Double.toString, so 1234.5
    // becomes "1234.5" rather than "1,234.50"; an aggregate of exactly 0 returns "", which the
    // parent reads as 0 again.
    if (strAggValue.trim().equals("") && dAggValue != 0)
          strAggValue = Double.toString(dAggValue);
        
    strReturn[0] = strAggValue;
    // Sum and count are returned unformatted, so a count of 5 becomes "5.0", and the parent's
    // Double.parseDouble reads them back without grouping separators.
    strReturn[1] = Double.toString(dSum);
    strReturn[2] = Double.toString(dCount);
        
    return strReturn;
  }

  /**
   * pzGetMetaData hands out this array itself, and the ruleset lookup picks two of its entries.
   */
  private static final String[] pzMetadataString = new String[] { "pzSetAggregateValueGroup2",
    "RULE-UTILITY-FUNCTION REPORTDATA PZSETAGGREGATEVALUEGROUP2 #20180713T134330.314 GMT",
    "08-01-01",
    "20180713T134330.314 GMT",
    "Pega-Reporting",
    "Final" };

  @Override
  public final String[] pzGetMetaData() {
    return (pzMetadataString);
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    // Returns a new two-element array holding the fifth and then the third metadata entry.
    return (new String[] { pzMetadataString[4], pzMetadataString[2] });
  }

  /**
   * Binds on first use to the function named pzSetAggregateValueGroup2 through the shared
   * bootstrap handle and caches the call site in slot 0, so later calls skip linking.
   */
  private static String[] setAggregateValueGroup2(ClipboardPage arg0) {
    // Once a slot holds a stored failure, get() below rethrows it, so no second linking attempt is
    // made.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(
          0,
          Linkage.site(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "pzSetAggregateValueGroup2",
            setAggregateValueGroup2Type(),
            "pega_reporting_reportdata",
            "pzSetAggregateValueGroup2--(ClipboardPage)"),
          null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call's static types to match the target exactly, which is why the
      // result is cast to String[] and why site() checks the target type.
      return (String[])((CallSite)linked.get()).getTarget().invokeExact(arg0);
    } catch (final Throwable t_0) {
      // pass rethrows the original throwable unchecked, so exceptions from the called function
      // reach this method's caller unwrapped.
      throw Linkage.pass(t_0);
    }
  }

  /**
   * Looks up the static linkFunction method once and shares it through slot 1 as the bootstrap for
   * every call site in this class.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(
          1,
          java.lang.invoke.MethodHandles
                      .lookup()
                      .findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()),
          null);
      } catch (final java.lang.ReflectiveOperationException exception) {
        // Reflective lookup failures are turned into a matching LinkageError so they can be cached
        // and rethrown like any other linkage failure.
        linked = Linkage.keep(1, null, Linkage.failure(exception));
      } catch (final LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType linkFunctionType() {
    return MethodType.methodType(CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
  }

  private static MethodType setAggregateValueGroup2Type() {
    return MethodType.methodType(String[].class, ClipboardPage.class);
  }

  /**
   * Same linking as the aggregate call, but for the date difference function; the date and
   * datetime paths use separate slots 2 and 3, so each binds on its own first use.
   */
  private static double dateTimeDifferenceOfDates(String arg0, String arg1, String arg2) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(
          2,
          Linkage.site(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "DateTimeDifference",
            dateTimeDifferenceType(),
            "pega_rules_datetime",
            "DateTimeDifference--(String,String,String)"),
          null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      // The (double) cast fixes the primitive return type that invokeExact must match.
      return (double)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    } catch (final Throwable t_0) {
      throw Linkage.pass(t_0);
    }
  }

  private static MethodType dateTimeDifferenceType() {
    return MethodType.methodType(double.class, String.class, String.class, String.class);
  }

  private static double dateTimeDifference(String arg0, String arg1, String arg2) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(
          3,
          Linkage.site(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "DateTimeDifference",
            dateTimeDifferenceType(),
            "pega_rules_datetime",
            "DateTimeDifference--(String,String,String)"),
          null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (double)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    } catch (final Throwable t_0) {
      throw Linkage.pass(t_0);
    }
  }

  /**
   * Holds either a linked value or the error that linking raised; cells has one slot per call
   * target, and once set a slot is never replaced.
   */
  private static final class Linkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      // Only the first compareAndSet fills a slot; a thread that loses the race gets the winner's
      // stored Linkage, so all threads share one result per slot.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A stored error is rethrown on each use, so one failed link makes every later call fail
        // the same way.
        throw error;
      }
      return value;
    }

    static Object site(final MethodHandle bootstrap, final Object ... arguments) {
      try {
        final Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The arguments reach the bootstrap as lookup, name, call type and extra strings, so
        // arguments[2] is the MethodType the target must have.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable t) {
        // Errors pass through unchanged, while other throwables are wrapped in
        // BootstrapMethodError, as the JVM does for invokedynamic bootstrap failures.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object ... arguments) {
      try {
        // Requires a bootstrap whose first of at least two parameters is a Lookup; its result goes
        // through an identity handle of the class in arguments[2], so it is cast or unboxed to
        // that type.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2])
                                             .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(final java.lang.ReflectiveOperationException exception) {
      // A LinkageError cause is returned as is; otherwise IllegalAccessException gives
      // IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
      // gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // The recorded cause is the exception's own cause when present, else the exception itself.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      // The cast to T is erased, so any throwable, checked or not, is thrown without being
      // declared; the RuntimeException return type only lets callers write throw pass(t), and
      // nothing is ever returned.
      throw (T)t;
    }
  }
}
