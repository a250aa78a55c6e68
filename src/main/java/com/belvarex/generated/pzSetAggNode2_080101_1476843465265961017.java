/*
 * Adds one report row's summary values into a tree of grouping pages held in a clipboard property.
 * invoke unpacks a nine-element argument array into pzSetAggNode208_01_01. When the aggregate is
 * empty, that method builds a single "total" grouping page. Otherwise it matches each existing
 * grouping page against the row's value for that grouping and rebuilds the matched page's values,
 * descending into child groupings through setAggNode. getFunctionAliasName, getPropPathInPage and
 * setAggNode reach functions outside this class through call sites that are linked on first use
 * and cached in Linkage's cells, and a failed link is cached so later calls rethrow it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class pzSetAggNode2_080101_1476843465265961017 extends pega_reporting_reportdata implements com.lanritec.belvarex.pub.runtime.Function
{

  private static final LogHelper oLog = new LogHelper(pega_reporting_reportdata.class);

  public pzSetAggNode2_080101_1476843465265961017()
  {
  }


  /**
   * Expects the nine arguments in the order of pzSetAggNode208_01_01's parameters; each is cast,
   * so a wrong type fails with ClassCastException, and the ninth is unboxed, so a null there fails
   * with NullPointerException. The call either throws or returns null.
   */
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    pzSetAggNode208_01_01 ((com.lanritec.belvarex.pub.clipboard.ClipboardProperty)aArgs[0],(java.lang.String[])aArgs[1],(java.lang.String[])aArgs[2],(int[])aArgs[3],(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[4],(java.lang.String[])aArgs[5],(java.lang.String[])aArgs[6],(java.lang.String)aArgs[7],(java.lang.Boolean) aArgs[8]);
    return null;
  }


  /**
   * The column arrays are parallel and indexed by column position: property, function, UI index,
   * data type and summary property for column i sit at index i in each. When bOther is true, each
   * value written is the row's number added to the value already stored at that position;
   * otherwise the row's string is stored as is.
   */
  public static final void pzSetAggNode208_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpAgg,java.lang.String[] arColumnProperties,java.lang.String[] arColumnFunctions,int[] arColumnIndex,com.lanritec.belvarex.pub.clipboard.ClipboardPage objResultsRowPage,java.lang.String[] arColumnDataTypes, java.lang.String[] arSummaryColumnProperties, String pyResultFieldName,boolean bOther)
  {
    int i;
    com.lanritec.belvarex.pub.runtime.PublicAPI tools = null;
    com.lanritec.belvarex.pub.context.PRThread thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
    // The PublicAPI is needed for creating and finding pages below, so a missing thread context or
    // API fails at once with PRRuntimeError before any page is touched.
    if (thisThread != null)
        tools = thisThread.getPublicAPI();
    if (tools == null) {
       throw new com.lanritec.belvarex.pub.PRRuntimeError("Can't get a PublicAPI reference in Rule-Utility-Function ReportData.pzSetAggNode2");
    }
    // Name of the displayed page; it prefixes every value's .pyPropertyReference and is looked up
    // again to resolve grouping names.
    String strClipboardPageName = tools.getPrimaryPage().getTopLevelPage().getString(".pzPageToDisplay");
    // An empty aggregate gets one grouping page captioned and referenced as "total", which later
    // rows match through the "total" test further down.
    if (cpAgg.size() == 0)
    {
    	
      com.lanritec.belvarex.pub.clipboard.ClipboardPage pgNode = tools.createPage("Embed-ReportResultGrouping", "");	
      // Detached right after creation so the page is reachable only through the aggregate it is
      // added to at the end.
      pgNode.removeFromClipboard();
      pgNode.putString(".pyFieldCaption", "total");
      pgNode.putString(".pyPropertyReference","total");
      
      
      // One-based position in the row's pyAverageCount and pyAverageSum lists, advanced only for
      // Avg columns: with functions Sum, Avg, Count, Avg, the two Avg columns read entries 1 and
      // 2.
      int iAverageIndex = 1;	
      int iSize = pgNode.getProperty(".pyValues").size();
      // Keep the current values so the row's values can be added to them
      double arValues[] = new double[Math.max(iSize, arColumnProperties.length)];
      // Stored values are read in list order, so they line up with columns by position; a blank
      // value counts as 0, and any other text must parse as a double or NumberFormatException is
      // thrown.
      if(bOther)
      {
    	  com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpValues = pgNode.getProperty(".pyValues");
   	  	  java.util.Iterator itr_values = cpValues.iterator();
 		  int iIndex = 0;
		  while(itr_values.hasNext())
		  {
			  com.lanritec.belvarex.pub.clipboard.ClipboardPage pgValue = ((com.lanritec.belvarex.pub.clipboard.ClipboardProperty)itr_values.next()).getPageValue();
			  String strValue = pgValue.getString(".pyValue");	
			  if(strValue.trim().length() == 0)
			  {
				  arValues[iIndex++] = 0;
			  }
			  else
			  {
				  arValues[iIndex++] = Double.parseDouble(strValue);
			  }			  
		  }
      }
      // The list is dropped before rebuilding because values are appended below; keeping it would
      // leave the old entries ahead of the new ones.
      pgNode.getProperty(".pyValues").removeFromClipboard();
      
      for ( i=0; i<arColumnProperties.length; i++)
	    {
    	  String strValue = objResultsRowPage.getString(arColumnProperties[i]);

    	  
    	  com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpValue1 = objResultsRowPage.getIfPresent(arColumnProperties[i]);
          if(cpValue1!=null){
        	  cpValue1.getReference();
          }
          // The match ignores case, so "avg" and "AVG" also take the average branch.
          if(arColumnFunctions[i].equalsIgnoreCase("Avg"))
          {
        	  com.lanritec.belvarex.pub.clipboard.ClipboardPage pgDNode = tools.createPage("Embed-ReportResultValues", "");
                pgDNode.removeFromClipboard();
                if(bOther)
                {
                	double dValue = 0;
                	
                	// Example: a stored "10" and a row value "2.5" give "12.5"; a blank row value
                	// adds 0.
                	dValue = ((strValue.trim().length() == 0) ? 0 : Double.parseDouble(strValue));
                	double dAddedValue = arValues[i] + dValue;
                	strValue = Double.toString(dAddedValue);
                	
                }
                pgDNode.putString(".pyValue", strValue);
                pgDNode.putString(".pzFunctionName", arColumnFunctions[i]);
                pgDNode.putString(".pzUIIndex", arColumnIndex[i]+"");
                pgDNode.putString(".pzDataType", arColumnDataTypes[i]);	                	
                
                // With displayed page RD, result field Rows and summary property Amount, the
                // reference is "RD.Rows.Amount".
                pgDNode.putString(".pyPropertyReference", strClipboardPageName+"."+pyResultFieldName+"."+arSummaryColumnProperties[i]);
                
                // Count and sum come from the row by the Avg ordinal, not by column index, so they
                // stay paired with the right Avg column when other functions sit between.
                strValue = objResultsRowPage.getString("pyAverageCount("+iAverageIndex+")");
                pgDNode.putString(".pyAverageCountValue", strValue);
                strValue = objResultsRowPage.getString("pyAverageSum("+iAverageIndex+")");
                pgDNode.putString(".pyAverageSumValue", strValue);
              
                iAverageIndex++;	        
                pgNode.getProperty(".pyValues").add(pgDNode);
          	
          }
          else
          {
        	  if(bOther)
              {
              	double dValue = 0;
              	
              	 dValue = ((strValue.trim().length() == 0) ? 0 : Double.parseDouble(strValue));
              	double dAddedValue = arValues[i] + dValue;
              	strValue = Double.toString(dAddedValue);
              	
              }
          	com.lanritec.belvarex.pub.clipboard.ClipboardPage pgDNode = tools.createPage("Embed-ReportResultValues", "");
            pgDNode.removeFromClipboard();
            pgDNode.putString(".pyValue", strValue);
            pgDNode.putString(".pzFunctionName", arColumnFunctions[i]);
            pgDNode.putString(".pzUIIndex", arColumnIndex[i]+"");
            pgDNode.putString(".pzDataType", arColumnDataTypes[i]);	 
            pgDNode.putString(".pyPropertyReference", strClipboardPageName+"."+pyResultFieldName+"."+arSummaryColumnProperties[i]);
            pgNode.getProperty(".pyValues").add(pgDNode);
          }
                
	    }
      // The total page is added only after all of its values are built.
      cpAgg.add(pgNode);
    }
    else {
		// Every grouping page is visited and none stops the loop, so each page that matches the
		// row is updated; getPageValue takes a one-based index, hence t + 1.
		for (int t = 0; t < cpAgg.size(); t++) 
		{
			com.lanritec.belvarex.pub.clipboard.ClipboardPage cpCurHorPage = cpAgg.getPageValue(t + 1);
			
			String strNodeName = cpCurHorPage.getString(".pyPropertyReference");			
			String strNodeValue = cpCurHorPage.getString(".pyFieldCaption");		
			
			com.lanritec.belvarex.pub.clipboard.ClipboardPage pgData = tools.findPage(strClipboardPageName);
			// A reference starting with "@@" is resolved as a function alias; any other is
			// resolved as a property path, and an empty result keeps the original reference.
			if(strNodeName.startsWith("@@"))
			{
				strNodeName = getFunctionAliasName(strNodeName,pgData);
			}
			else
			{
				String strNodeName1 = getPropPathInPage(strNodeName,pgData);
				if(!(strNodeName1.equals("")))
				{
					strNodeName = strNodeName1;
				}
			}
			// A missing or blank row value becomes "(empty)", so it matches a grouping captioned
			// "(empty)".
			String strCurRowValue = (objResultsRowPage.getStringIfPresent(strNodeName) != null ? objResultsRowPage.getStringIfPresent(strNodeName).trim() : "");
			if(strCurRowValue.equals("")){
				strCurRowValue = "(empty)";
			}
			
			// A page matches when its caption equals the row's value, or when both its caption and
			// its resolved name are "total".
			if (strNodeValue.equals(strCurRowValue) || (strNodeValue.equals("total") && strNodeName.equals("total"))) 
			{
				
				// Pages with child groupings pass the row down a level; only pages without
				// children have their values rebuilt here.
				if(cpCurHorPage.getProperty(".pyAggGrouping").size() > 0)
				{
					setAggNode(cpCurHorPage.getProperty(".pyAggGrouping"), arColumnProperties, arColumnFunctions, arColumnIndex, objResultsRowPage, arColumnDataTypes, arSummaryColumnProperties, pyResultFieldName, bOther);
				}
				else
				{
					int iSize = cpCurHorPage.getProperty(".pyValues").size();
		            // Sized to the stored value count and read by column i below, so stored values
		            // are expected in the same column order.
		            double arValues[] = new double[iSize];
		            if(bOther)
		            {
		            	com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpValues = cpCurHorPage.getProperty(".pyValues");
			   	  		java.util.Iterator itr_values = cpValues.iterator();
			 		  int iIndex = 0;
					  while(itr_values.hasNext())
					  {
						  com.lanritec.belvarex.pub.clipboard.ClipboardPage pgValue = ((com.lanritec.belvarex.pub.clipboard.ClipboardProperty)itr_values.next()).getPageValue();
						  String strValue = pgValue.getString(".pyValue");	
						  if(strValue.trim().length() == 0)
						  {
							  arValues[iIndex++] = 0;
						  }
						  else
						  {
							  arValues[iIndex++] = Double.parseDouble(strValue);
						  }			  
					  }
		            }
		            // Cleared before appending for the same reason as when the total page is
		            // built.
		            cpCurHorPage.getProperty(".pyValues").removeFromClipboard();
		            
		            
			      
			      // Restarts at 1 for each matched page, since the row's average lists are read
			      // from their first entry for every page.
			      int iAverageIndex = 1;
					
				      for ( i=0; i<arColumnProperties.length; i++)
				    {
				    	  String strValue = objResultsRowPage.getString(arColumnProperties[i]);

				    	  
				    	  com.lanritec.belvarex.pub.clipboard.ClipboardProperty cpValue1 = objResultsRowPage.getIfPresent(arColumnProperties[i]);
			              if(cpValue1!=null){
			            	  cpValue1.getReference();
			              }
			              if(arColumnFunctions[i].equalsIgnoreCase("Avg"))
			              {
			            	  com.lanritec.belvarex.pub.clipboard.ClipboardPage pgDNode = tools.createPage("Embed-ReportResultValues", "");
			            	  
			                    pgDNode.removeFromClipboard();
			                    if(bOther)
			                    {
			                    	double dValue = 0;
			                    	
			                    	dValue = ((strValue.trim().length() == 0) ? 0 : Double.parseDouble(strValue));
			                    	double dAddedValue = arValues[i] + dValue;
			                    	strValue = Double.toString(dAddedValue);
			                    	
			                    }
			                    pgDNode.putString(".pyValue", strValue);
			                    pgDNode.putString(".pzFunctionName", arColumnFunctions[i]);
			                    pgDNode.putString(".pzUIIndex", arColumnIndex[i]+"");
			                    
			                    strValue = objResultsRowPage.getString("pyAverageCount("+iAverageIndex+")");
			                    pgDNode.putString(".pyAverageCountValue", strValue);
			                    pgDNode.putString(".pzDataType", arColumnDataTypes[i]);		
			                    pgDNode.putString(".pyPropertyReference", strClipboardPageName+"."+pyResultFieldName+"."+arSummaryColumnProperties[i]);
			                    	                	
			                    strValue = 	objResultsRowPage.getString("pyAverageSum("+iAverageIndex+")");
			                    pgDNode.putString(".pyAverageSumValue", strValue);
			                     iAverageIndex++;				                    		
			                    cpCurHorPage.getProperty(".pyValues").add(pgDNode);
			            	
			              }
			              else
			              {
			            	  com.lanritec.belvarex.pub.clipboard.ClipboardPage pgDNode = tools.createPage("Embed-ReportResultValues", "");
			            	  
			                  pgDNode.removeFromClipboard();
			                  if(bOther)
				              {
				              	double dValue = 0;
				              	dValue = ((strValue.trim().length() == 0) ? 0 : Double.parseDouble(strValue));	
				              	double dAddedValue = arValues[i] + dValue;
				              	strValue = Double.toString(dAddedValue);
				              	
				              }
			                  pgDNode.putString(".pyValue", strValue);
			                  pgDNode.putString(".pzFunctionName", arColumnFunctions[i]);
			                  pgDNode.putString(".pzUIIndex", arColumnIndex[i]+"");
			                  
			                  pgDNode.putString(".pzDataType", arColumnDataTypes[i]);				               
			                  pgDNode.putString(".pyPropertyReference", strClipboardPageName+"."+pyResultFieldName+"."+arSummaryColumnProperties[i]);
			               	  cpCurHorPage.getProperty(".pyValues").add(pgDNode);
			              }
			                    
				    }
				}
				
			}
		}

	}

  }
  /**
   * Entries 4 and 2 are read by getRuleSetForUnqualifiedVersion, so their positions must stay
   * fixed.
   */
  private static final String[] pzMetadataString = { "pzSetAggNode2", "RULE-UTILITY-FUNCTION REPORTDATA PZSETAGGNODE2 #20180713T134330.293 GMT", "08-01-01", "20180713T134330.293 GMT", "Pega-Reporting", "Final" };
  /**
   * Returns the shared array itself, so changes made by a caller are seen by every later caller.
   */
  public final String[] pzGetMetaData()
    { return pzMetadataString;
  }
  /**
   * Builds a new two-element array from metadata entries 4 and 2, in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
    { return new String[] { pzMetadataString[4], pzMetadataString[2] }; }
  
  /**
   * Bootstrap handle for every call site in this class, cached in cell 1; a failed lookup is
   * turned into a LinkageError that Linkage.get rethrows on each later call.
   */
  static final private java.lang.invoke.MethodHandle linkHandle() {
    Linkage linked = (Linkage)Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkType()), null);
      } catch (java.lang.ReflectiveOperationException roe) {
        linked = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle)linked.get();
  }
  
  /**
   * Bootstrap signature: lookup, name, method type and trailing arguments, returning a CallSite.
   */
  static final private java.lang.invoke.MethodType linkType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, Object[].class });
  }
  
  static final private class Linkage {
  
    /**
     * Slot 0 holds the alias call site, 1 the bootstrap handle, 2 the property-path call site and
     * 3 the setAggNode call site.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray cells = new java.util.concurrent.atomic.AtomicReferenceArray(4);
  
    final private java.lang.Object value;
    final private LinkageError error;
  
    private Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
  
    /**
     * Throws any Throwable without declaring it, since the cast to T is unchecked; the
     * RuntimeException return type lets callers write "throw pass(e)" so the compiler sees the
     * path end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
      throw (T)x;
    }
  
    // Stores the first result for the cell; later callers get that stored result
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }
  
    /**
     * A cached failure is rethrown on every call, so a link that failed once is never retried.
     */
    Object get() {
      if (error != null) { throw error; } else { return value; }
    }
  
    /**
     * Runs the bootstrap with lookup, name, type and extra arguments; Errors pass through
     * unchanged and any other Throwable is wrapped in BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof java.lang.invoke.CallSite))
            { throw new ClassCastException(); }
        // Insists the target type equals the requested MethodType, so the invokeExact calls in the
        // callers cannot fail on a type mismatch.
        if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(args[2]))
            { throw new java.lang.invoke.WrongMethodTypeException(); }
        return made;
      } catch (Error e) { throw e;
      } catch (Throwable t) { throw new java.lang.BootstrapMethodError(t); }
    }
  
    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
     * result through an identity handle for the class in args[2], which checks the result against
     * that class.
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
            bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
            { throw new java.lang.BootstrapMethodError(); }
        return java.lang.invoke.MethodHandles.identity((Class)args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) { throw e;
      } catch (Throwable t) { throw new java.lang.BootstrapMethodError(t); }
    }
  
    // Maps a failed reflective lookup to the matching LinkageError
    static LinkageError failure(ReflectiveOperationException e) {
    	if (e.getCause() instanceof LinkageError)
    		return (LinkageError)e.getCause();
    	// Other reflective failures default to IncompatibleClassChangeError unless a more specific
    	// type matches below.
    	LinkageError error = new IncompatibleClassChangeError(e.getMessage());
    	if (e instanceof IllegalAccessException)
    		error = new IllegalAccessError(e.getMessage());
    	if (e instanceof NoSuchMethodException)
    		error = new NoSuchMethodError(e.getMessage());
    	if (e instanceof NoSuchFieldException)
    		error = new NoSuchFieldError(e.getMessage());
    	// The cause is the underlying cause when there is one, else the reflective exception
    	// itself.
    	error.initCause(e.getCause()!=null ? e.getCause() : e);
    	return error;
    }
  
  } // class Linkage
  
  /**
   * Links cell 0 once; the two trailing strings are passed to the bootstrap to identify the target
   * function.
   */
  static private java.lang.String getFunctionAliasName(java.lang.String propertyName, com.lanritec.belvarex.pub.clipboard.ClipboardPage page) {
  
    Linkage linked = (Linkage)Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "pzGetFunctionAliasName", stringPageType(), "pega_reporting_reportdata", "pzGetFunctionAliasName--(String,ClipboardPage)"), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
  
      // invokeExact needs the exact static types, so the String cast and the (String,
      // ClipboardPage) arguments must match stringPageType.
      return (java.lang.String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(propertyName, page);
  
    } catch (Throwable e) { throw Linkage.<RuntimeException>pass(e); }
  
  }
  
  /**
   * Shared by the alias and property-path sites, which both take a String and a ClipboardPage and
   * return a String.
   */
  static final private java.lang.invoke.MethodType stringPageType() {
    return java.lang.invoke.MethodType.methodType(String.class, new Class[] {String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class });
  }
  
  /**
   * Same linking and calling scheme as getFunctionAliasName, using cell 2.
   */
  static private java.lang.String getPropPathInPage(java.lang.String propertyName, com.lanritec.belvarex.pub.clipboard.ClipboardPage page) {
  
    Linkage linked = (Linkage)Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "pzgetPropPathInPage", stringPageType(), "pega_reporting_reportdata", "pzgetPropPathInPage--(String,ClipboardPage)"), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    try {
  
      return (java.lang.String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(propertyName, page);
  
    } catch (Throwable e) { throw Linkage.<RuntimeException>pass(e); }
  
  }
  
  /**
   * Linked once in cell 3; the statement-form invokeExact below matches the void return in
   * setAggNodeType.
   */
  static private void setAggNode(com.lanritec.belvarex.pub.clipboard.ClipboardProperty aggregate, java.lang.String[] columnProperties, java.lang.String[] columnFunctions, int[] columnIndex, com.lanritec.belvarex.pub.clipboard.ClipboardPage resultsRowPage, java.lang.String[] columnDataTypes, java.lang.String[] summaryColumnProperties, java.lang.String resultFieldName, boolean other) {
  
    Linkage linked = (Linkage)Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(linkHandle(), java.lang.invoke.MethodHandles.lookup(), "pzSetAggNode2", setAggNodeType(), "pega_reporting_reportdata", "pzSetAggNode2--(ClipboardPropertded3147f61327aaa0330954833be0816"), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
  
      ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(aggregate, columnProperties, columnFunctions, columnIndex, resultsRowPage, columnDataTypes, summaryColumnProperties, resultFieldName, other);
  
    } catch (Throwable e) { throw Linkage.<RuntimeException>pass(e); }
  
  }
  
  /**
   * Parameter order and types, including primitive boolean, must match the invokeExact arguments
   * in setAggNode exactly.
   */
  static final private java.lang.invoke.MethodType setAggNodeType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class[] {com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String[].class, String[].class, int[].class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, String[].class, String[].class, String.class, boolean.class });
  }

}
