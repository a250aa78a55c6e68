/*
 * Computes a report aggregate (Min, Max, Avg, or a running sum for any other function name) for a
 * values page and writes it to .pyValue, .pyAverageSumValue and .pyAverageCountValue. When the
 * parent page has .pyGrouping entries, it recurses through callAggregate into the same-position
 * entry of each group's .pyValues and combines the children's results. Without grouping, it only
 * normalises the page's own value. Each call returns a three-slot array of value, sum and count
 * for its caller to combine. The calls to itself and to DateTimeDifference go through call sites
 * that are linked on first use and cached in Linkage cells, all built from the bootstrap handle in
 * cell 1.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Utility Function for setting the aggregated values
 */

public class pzSetAggregateValue2_080101_825139257094350502 extends pega_reporting_reportdata implements com.lanritec.belvarex.pub.runtime.Function
{

  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_reporting_reportdata.class);

  /**
   * Casts the first argument to a ClipboardPage and hands back the String[] result as a plain
   * Object.
   */
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception {

  String[] pzReturnValue = pzSetAggregateValue208_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0]);

  return pzReturnValue;

  }

  public static final String[] pzSetAggregateValue208_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgValues){
	com.lanritec.belvarex.pub.runtime.PublicAPI tools = null;
	com.lanritec.belvarex.pub.context.PRThread thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
	if (thisThread != null){			
		tools = thisThread.getPublicAPI();
	}
	// Reads the precision pattern from the current thread's public API; the same pattern formats
	// every value written to the page.
	String precisionPattern = tools.getParamValue("precisionPattern");
	java.text.DecimalFormat objDecimalFormater = new java.text.DecimalFormat(precisionPattern);
	
  // Position of pgValues inside its parent list property; the entry at this same position is taken
  // from each group's .pyValues.
  int iSubIndex = pgValues.getParentProperty().indexOf();

  double dAggValue = 0.00;

  double dSum = 0.00; 

  double dCount = 0.00;

  // Slots hold the aggregated value, the sum and the count, in that order, as the caller reads
  // them back.
  String[] strReturn = new String[3];
  
  strReturn[0] = "";
  strReturn[1] = "";
  strReturn[2] = "";

  String strAggValue = "";
  
  String strAggCount = "";

  String strAggSum = "";

  String strTemp = "";	

  com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpGrouping = pgValues.getParentPage().getIfPresent(".pyGrouping");


  // Replaces the formatter with a US-locale instance and reapplies the pattern, so the decimal
  // separator is a period whatever the JVM's default locale.
  objDecimalFormater = (java.text.DecimalFormat) java.text.NumberFormat.getInstance(java.util.Locale. US);

  objDecimalFormater.applyPattern(precisionPattern);

  // Check if the grouping exists, if exists, get its [ .pyValues(i) ].pyValues(.pyValue)
  // if does not exist, then get it from .pyValues(.pyValue)
  
  if( cpGrouping != null && cpGrouping.size() > 0 ) {
  // Get the values from the groups
  // if it is an aggregate function , then we have to apply again
  // if it is a computation function, then we have to picks up the .pyGrouping(i)pyValues(.pyValue) as well
  
   
  
  try{ 
  dAggValue = 0.00;
	
  dSum = 0.00; 

  dCount = 0.00;

  String strChildValue = "";

  String strChildCount = "";
  
  String strChildSum = "";
  
  // Groups are read with getPageValue(i+1), so the list is indexed from 1 to iChildCount.
  int iChildCount = cpGrouping.size();

  
  for(int i = 0; i < iChildCount; i++)
  {

       ClipboardPage pgCurGroup = cpGrouping.getPageValue(i+1);
  	   
  	   ClipboardPage pgChildValue = pgCurGroup.getProperty(".pyValues").getPageValue(iSubIndex);
  	   
  	   // Recursive step: the child returns its own [value, sum, count], which are combined below.
  	   String[] strReturnValues = (String[]) callAggregate(pgChildValue);

       strChildValue = strReturnValues[0];

       strChildSum = strReturnValues[1];

       strChildCount = strReturnValues[2];

       
       double dChildValue = 0.00;

       double dChildSum = 0.00;

       double dChildCount = 0.00;

  
  	   String strFunction = pgValues.getString(".pzFunctionName");
  	   
  	   String strDataType = pgValues.getString(".pzDataType");

  	   
       // For numeric Min/Max, an empty child counts as 0. For example, Min over children "5", "",
       // "3" gives 5, then 0, then stays 0.
       if( strFunction.equalsIgnoreCase("Min") || strFunction.equalsIgnoreCase("Max")){
  	  	    if (strDataType.equalsIgnoreCase("numeric") || strDataType.equalsIgnoreCase("decimal")){
				try{
		       		if (strChildValue.trim().equals("")){
		       			strChildValue = "0";
		       		}
		       		
		       		dChildValue = Double.parseDouble( strChildValue );
			   
		       		if( strFunction.equalsIgnoreCase("Min")){
					   // The first group seeds the result. strTemp is reformatted on every pass,
					   // so after the loop it holds the final result.
					   if( i ==0 ) 
						  dAggValue = dChildValue;
					   else if( dChildValue < dAggValue )
						  dAggValue = dChildValue;
					   
		       		}else if( strFunction.equalsIgnoreCase("Max"))
		       		{
					   if( i ==0 ) 
						  dAggValue = dChildValue;
					   else if( dChildValue > dAggValue )
						  dAggValue = dChildValue;	      					   	
		       		}
		       		
		       		strTemp = objDecimalFormater.format(dAggValue);
				}catch( NumberFormatException  e ){
				}
		   } else if(strDataType.equalsIgnoreCase("date") || strDataType.equalsIgnoreCase("datetime")){
		   	    // For dates, the first non-empty child seeds the result and later empty children
		   	    // are skipped.
		   	    if( strAggValue.trim().equals("")){
		   	    	strAggValue = strChildValue;	
				} else if(!strChildValue.trim().equals("")){
					
					double dTimeDifference = 0.00;
					
					if (strDataType.equalsIgnoreCase("date")){
						// DateTimeDifference needs time part to be calculated properly. So, if we have only date then concatenate it with 000000.000 GMT +00:00 
						String strAggTemp1 = strAggValue + "T000000.000 GMT+00:00";

						String strChildTemp1 = strChildValue + "T000000.000 GMT+00:00";					
						
						// Dates gain a midnight GMT time part so they can be compared in seconds
						// ("S"). A negative difference lets the child win for Min, and a positive
						// one lets it win for Max.
						dTimeDifference = DateTimeDifferenceForDate(strAggTemp1,strChildTemp1,"S");						
					} else {
						dTimeDifference = DateTimeDifference(strAggValue,strChildValue,"S");
					}
		   	    	   
					if( strFunction.equalsIgnoreCase("Min") && dTimeDifference < 0.00 ){
						strAggValue = strChildValue;
					}
		   			if( strFunction.equalsIgnoreCase("Max") && dTimeDifference > 0.00 ){
						strAggValue = strChildValue;
					}
				}   
		   		
	   			// Once the max/min is found set the value in strTemp and set it into the .pyValue property on the page. 
		   		strTemp = strAggValue;
		   } else {
		   	    if( strAggValue.trim().equals("")){
		   	    	strAggValue = strChildValue;	
				} else if(!strChildValue.trim().equals("")){
		   	    	   // Plain lexicographic comparison. For example, Max of "9" and "10" keeps
		   	    	   // "9" because '9' sorts after '1'.
		   	    	   int iDifference = strChildValue.compareTo(strAggValue);

					   if( strFunction.equalsIgnoreCase("Min") && iDifference < 0 ){
						   strAggValue = strChildValue;
					   }
					   
					   if( strFunction.equalsIgnoreCase("Max") && iDifference > 0 ){
			      		   strAggValue = strChildValue;
					   }
				}   
				// Once the max/min is found set the value in strTemp and set it into the .pyValue property on the page. 
	  	  		strTemp = strAggValue;
		   }
      }
	  
      // Functions other than Min, Max and Avg add up child values. A child that fails to parse
      // adds 0, so "2", "abc", "3" sum to 5.
      if( strFunction.equalsIgnoreCase("Min") || strFunction.equalsIgnoreCase("Max") || strFunction.equalsIgnoreCase("Avg")){
      }else{
	      try{
		       if (strChildValue.trim().equals("")){
		       	   strChildValue = "0";
		       }
	       			dChildValue = Double.parseDouble( strChildValue );
	      }catch( NumberFormatException  e ){
	      }
  	  
	      dAggValue+=dChildValue;
  	
	  	  strTemp = objDecimalFormater.format(dAggValue);
      }
  	  // Avg pools the children's sums and counts and divides once on the last group, giving a
  	  // weighted mean. Sums 10 and 20 with counts 2 and 3 give 30/5 = 6, not the mean of 5 and
  	  // 6.67. A non-numeric sum or count throws NumberFormatException here.
  	  if( strFunction.equalsIgnoreCase("Avg")){

          if (strChildCount.equals("")){
              strChildCount = "0";
          }
          
          dChildCount = Double.parseDouble( strChildCount );

          if (strChildSum.equals("")){
              strChildSum = "0";
          }
          
          dChildSum = Double.parseDouble( strChildSum );
      	
          dCount+=dChildCount;
        
          dSum+=dChildSum;

          if( i == iChildCount-1 && dCount != 0.00 )
    	      dAggValue = dSum/dCount;
          
      	  strTemp = objDecimalFormater.format(dAggValue);
      }
 }
 }catch( ClassCastException  e ){  // if the classcastexception is thrown, keep the values aggregated so far
 }
	  // Written after the loop, or after a ClassCastException cut it short, with whatever strTemp
	  // held last.
	  pgValues.getProperty(".pyValue").setValue(strTemp);


	  if(!strAggSum.equals(""))
	         strTemp = strAggSum;	
	  else{
		strTemp = objDecimalFormater.format(dSum);
	  }
	  // For functions other than Avg, dSum and dCount stay 0, so these properties receive the
	  // formatted zero.
	  pgValues.getProperty(".pyAverageSumValue").setValue(strTemp);

	  if(!strAggCount.equals(""))
          strTemp = strAggCount;
	  else {
	  	strTemp = objDecimalFormater.format(dCount);
	  }
	  pgValues.getProperty(".pyAverageCountValue").setValue(strTemp);

	  
  }else{
  	// There is no grouping 	
      String strValue = pgValues.getProperty(".pyValue").getStringValue();
      
  	  // Leaf case: no groups to combine, so the page's own value is formatted and returned.
  	  String strDataType = pgValues.getString(".pzDataType");
  	  
  	  String strCount = "";
  	  
  	  String strSum = "";

  	  try{
		   strTemp = strValue;
		   // Numeric values (empty taken as 0) are reformatted with the pattern. Any other type is
		   // written back unchanged and returned as strAggValue.
		   if(strDataType.equalsIgnoreCase("numeric") || strDataType.equalsIgnoreCase("decimal")){
		       	 if (strValue.equals(""))
			     	 strValue = "0";

				 dAggValue = Double.parseDouble(strValue);
				 
				 strTemp = objDecimalFormater.format(dAggValue);
		        }else {
		        	strAggValue = strValue;
		        }
				pgValues.getProperty(".pyValue").setValue(strTemp);
				String strFunction = pgValues.getString(".pzFunctionName");
				// An Avg leaf reformats its stored count and sum in place. They become dCount and
				// dSum in the returned array, which the parent pools.
				if( strFunction.equalsIgnoreCase("Avg")){
					strCount = pgValues.getString(".pyAverageCountValue");

					if (strCount.equals("")){
					  	strCount = "0";
					}

					dCount = Double.parseDouble(strCount);

					strTemp = objDecimalFormater.format(dCount);					 
				    pgValues.getProperty(".pyAverageCountValue").setValue(strTemp);

					strSum = pgValues.getString(".pyAverageSumValue");

					if (strSum.equals("")){
					  	strSum = "0";
					}

					
				    dSum = Double.parseDouble(strSum);
				    
				    strTemp = objDecimalFormater.format(dSum);
					pgValues.getProperty(".pyAverageSumValue").setValue(strTemp);

				}	      
			  	
  	 } catch (java.lang.NumberFormatException e2 ){
  		   // The data in .pyValue is containing non-numeric data even when the datatype is numeric, so just store it as S oppose N.
  		   strReturn[0] = strValue;
  		   // On a parse failure the raw value is returned together with whatever sum or count was
  		   // read before the failure, possibly empty strings, and the page keeps any properties
  		   // not yet rewritten.
  		   strReturn[1] = strSum;
  		   strReturn[2] = strCount;
  		   return strReturn;
  	 }}
  
  // Numeric paths leave strAggValue empty, so the number is returned through Double.toString (6
  // becomes "6.0"). A numeric result of exactly 0 is returned as an empty string.
  if (strAggValue.trim().equals("") && dAggValue !=0 )
	  strAggValue = Double.toString(dAggValue);

  strReturn[0] = strAggValue;	
  // Sum and count are returned unformatted so the parent can parse them with Double.parseDouble.
  strReturn[1] = Double.toString(dSum);
  strReturn[2] = Double.toString(dCount);
		   		
  return strReturn;

  }

  private static final String[] pzMetadataString = new String[] {"pzSetAggregateValue2", "RULE-UTILITY-FUNCTION REPORTDATA PZSETAGGREGATEVALUE2 #20180713T134330.307 GMT", "08-01-01", "20180713T134330.307 GMT", "Pega-Reporting", "Final"};

  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  public static String[]  getRuleSetForUnqualifiedVersion(){
	// Takes metadata elements 4 and 2, in that order.
	return	new String[] {pzMetadataString[4],pzMetadataString[2]};
  }

  // Recursive call of this function through the library linkage, bound lazily in cell 0
  private static String[] callAggregate(com.lanritec.belvarex.pub.clipboard.ClipboardPage page) {
      // The site is linked on first use. If two threads race, keep stores only the first result. A
      // stored LinkageError is rethrown on every later call, so linking is not retried.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
          try {
              linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzSetAggregateValue2", aggregateType(), "pega_reporting_reportdata", "pzSetAggregateValue2--(ClipboardPage)"), null);
          } catch (LinkageError linkageError) {
              linked = Linkage.keep(0, null, linkageError);
          }
      }
      try {
          // invokeExact needs the exact type (ClipboardPage)String[]; Linkage.site has already
          // checked that the target matches aggregateType.
          return (String[]) ((CallSite) linked.get()).getTarget().invokeExact(page);
      } catch (Throwable thrown) {
          // Exceptions from the callee propagate unchanged, checked ones included. The throw
          // statement is there only because pass always throws.
          throw Linkage.pass(thrown);
      }
  }

  // Bootstrap method of the library call linkage, resolved once in cell 1
  private static MethodHandle bootstrapHandle(){
      // One bootstrap handle is shared by all three call sites.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
          try {
              // linkFunction must be static and match linkageType exactly, or findStatic fails.
              linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkageType()), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
              // Reflective failures are turned into the matching LinkageError so they can be
              // cached like any other link error.
              linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError linkageError) {
              linked = Linkage.keep(1, null, linkageError);
          }
      }
      return (MethodHandle) linked.get();
  }
  
  private static MethodType linkageType(){
      return MethodType.methodType(CallSite.class , MethodHandles.Lookup.class , java.lang.String.class , MethodType.class , java.lang.Object[].class);
  }
  
  private static MethodType aggregateType(){
      return MethodType.methodType(java.lang.String[].class , com.lanritec.belvarex.pub.clipboard.ClipboardPage.class);
  }

  private static double DateTimeDifferenceForDate(java.lang.String first, java.lang.String second, java.lang.String unit) {
      // Uses its own cell, separate from DateTimeDifference, even though both link the same
      // function with the same signature.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
          try {
              linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "DateTimeDifference", dateTimeDifferenceType(), "pega_rules_datetime", "DateTimeDifference--(String,String,String)"), null);
          } catch (LinkageError linkageError) {
              linked = Linkage.keep(2, null, linkageError);
          }
      }
      try {
          // The cast to double matches the site's return type, which invokeExact requires.
          return (double) ((CallSite) linked.get()).getTarget().invokeExact(first, second, unit);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }
  
  private static MethodType dateTimeDifferenceType(){
      return MethodType.methodType(Double.TYPE , java.lang.String.class , java.lang.String.class , java.lang.String.class);
  }
  
  private static double DateTimeDifference(java.lang.String first, java.lang.String second, java.lang.String unit) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
          try {
              linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "DateTimeDifference", dateTimeDifferenceType(), "pega_rules_datetime", "DateTimeDifference--(String,String,String)"), null);
          } catch (LinkageError linkageError) {
              linked = Linkage.keep(3, null, linkageError);
          }
      }
      try {
          return (double) ((CallSite) linked.get()).getTarget().invokeExact(first, second, unit);
      } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
      }
  }

  // Holds each lazily linked call site or handle, or the error raised while linking it
  private static final class Linkage {
      /**
       * Cell 0 holds the recursive site, cell 1 the bootstrap handle, and cells 2 and 3 the two
       * date-difference sites.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      // The first stored result wins; later ones are discarded
      static Linkage keep(int cell, Object value, LinkageError error) {
          // Returning the stored entry rather than the new one makes every racing thread use the
          // same winner.
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return cells.get(cell);
      }

      Object get() {
          if (error != null) {
              // A cached link error is thrown again on each use.
              throw error;
          }
          return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
              Object made = bootstrap.invokeWithArguments(arguments);
              // The bootstrap must return a CallSite whose target type equals the requested
              // MethodType (arguments[2]). Failures are wrapped in BootstrapMethodError, while
              // Errors pass through as they are.
              if (!(made instanceof CallSite)) {
                  throw new ClassCastException();
              }
              if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
              }
              return made;
          } catch (Error error) {
              throw error;
          } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
          }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
              if (bootstrap.type().parameterCount() < 2
                      || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
              }
              return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error error) {
              throw error;
          } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
          }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
          // A LinkageError cause is reused directly. Otherwise the exception is mapped to the
          // specific error subclass, falling back to IncompatibleClassChangeError, with the
          // original cause attached.
          if (thrown.getCause() instanceof LinkageError) {
              return (LinkageError) thrown.getCause();
          }
          LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
          if (thrown instanceof IllegalAccessException) {
              error = new IllegalAccessError(thrown.getMessage());
          }
          if (thrown instanceof NoSuchMethodException) {
              error = new NoSuchMethodError(thrown.getMessage());
          }
          if (thrown instanceof NoSuchFieldException) {
              error = new NoSuchFieldError(thrown.getMessage());
          }
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
      }

      // Rethrows any throwable without declaring it
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          // Because of erasure this cast does nothing at runtime. T is inferred as unchecked at
          // each call site, so checked exceptions leave without a throws clause.
          throw (T) thrown;
      }
  }
}
