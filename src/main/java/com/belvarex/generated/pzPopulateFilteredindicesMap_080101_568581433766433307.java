/*
 * Works out which rows of a page list or page group pass a set of column filters and returns their
 * indices as strings. The criteria page's pyColumnFilterCriteria entries name the columns, and
 * selectedValuesMap supplies the set of chosen values for each criterion subscript. A row is kept
 * only if, for every matchSelected criterion with a column name, its value in that column is in
 * the chosen set. selectedValuesMap reaches pzPopulateSelectedValues through a CallSite from
 * IdyLibraryCallLinkageHandler.linkFunction, and Linkage caches that CallSite and the bootstrap
 * handle, or the error from building them, for all threads.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzPopulateFilteredindicesMap_080101_568581433766433307 extends pega_uiengine_uiengine implements com.lanritec.belvarex.pub.runtime.Function{
       
        private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_uiengine.class);
/**
 * aArgs[0] must be the criteria page and aArgs[1] the property name; the returned set is passed
 * back to the caller unchanged.
 */
public Object invoke(Object[] aArgs) throws Exception { Set pzReturnValue = pzPopulateFilteredindicesMap08_01_01((ClipboardPage)aArgs[0],(String)aArgs[1]);  return pzReturnValue; }
public static final Set pzPopulateFilteredindicesMap08_01_01( final ClipboardPage gFCritPage  ,  final String PageListProperty ) {

     /*The below code is written for caching unique values of column in set*/

      //Key is the column subscript in the input page.So if columns A,B and C need to be filtered the keys would 0,1 and 2
      Map selUniqMap = new HashMap();
      Set filteredIndicesSet = new HashSet();
      PublicAPI tools = null;
      // The PublicAPI comes from the PRThread bound to the calling thread, and it is what resolves
      // PageListProperty to a clipboard property below.
      PRThread thisThread = ThreadContainer.get();
        if (thisThread != null)  
        {
            tools = thisThread.getPublicAPI();
        }
        if (gFCritPage != null){
            // The empty map created above is replaced by the linked pzPopulateSelectedValues
            // result, whose keys are matched against each criterion's pxSubscript further down.
            selUniqMap = selectedValuesMap(gFCritPage);
            //the property passed may be a List or a Group
            ClipboardProperty dataSrc = tools.getProperty(PageListProperty);
            //Looping through list of pages like pyWorkPage.XYZ
            Iterator rowItr = dataSrc.iterator();
            Iterator colItr = null;
            while (rowItr.hasNext()) {
                ClipboardProperty rowPage = (ClipboardProperty)rowItr.next();
                //looping each column.Assuming each index here represents a column.
                colItr =gFCritPage.getProperty("pyColumnFilterCriteria").iterator();
                // Starts true, so a row with no applicable matchSelected criterion (or an empty
                // criteria list) is always kept.
                boolean isValueMatched = true;
                //Checking how the index is represented in the PageListProperty
                String rowIndex = "";
                // List rows are keyed by their position from indexOf, group rows by their
                // pxSubscript value; the returned set uses whichever form the source property has.
                if(dataSrc.isList()){
                  rowIndex = rowPage.indexOf()+"";
                }else if(dataSrc.isGroup()){
                  rowIndex = rowPage.getStringValue("pxSubscript");
                }
                while (colItr.hasNext()) {
                    ClipboardProperty curCol = (ClipboardProperty)colItr.next();
                    String filterType = curCol.getStringValue("pyFilterCriteriaType");
                    String colName = curCol.getStringValue("pyColumnName").trim();
                    String curColSub = curCol.getStringValue("pxSubscript");
                    //only columns with filter type matchSelected and a column name are checked
                    if (filterType.equals("matchSelected")&&!"".equals(colName)){
                        // The set is looked up by the criterion's own subscript, not the column
                        // name, so the criteria entries and the selected-values map must share
                        // subscripts.
                        Set selectedUniqValues =(Set)selUniqMap.get(curColSub);                       
                        //If the value in the selected row col is not in selected set, mark as not matched
                        if(!selectedUniqValues.contains(rowPage.getStringValue(colName))){
                          isValueMatched = false;
                          break;
                        }
                    }
                }
                if (isValueMatched){
                  // A HashSet keeps one copy of each index, and its iteration order does not
                  // follow row order.
                  filteredIndicesSet.add(rowIndex);
                }
            }
            return filteredIndicesSet;
        }        
        // With a null criteria page, no filtering is done and the result is an empty set.
        return filteredIndicesSet;
    } //pzPopulateFilteredindicesMap08_01_01


private static final String pzMetadataString[] = {
 "pzPopulateFilteredindicesMap",
 "RULE-UTILITY-FUNCTION UIENGINE PZPOPULATEFILTEREDINDICESMAP #20180713T133348.333 GMT",
 "08-01-01",
 "20180713T133348.333 GMT",
 "Pega-UIEngine",
 "Yes"};

public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

   
    		   public static String[] getRuleSetForUnqualifiedVersion(){
    		        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    		   } 
    	    

	        // Calls pega_uiengine_uiengine.pzPopulateSelectedValues through the library call bootstrap, linked once
	        private static Map selectedValuesMap (ClipboardPage critPage) {
	            // Cell 0 caches the CallSite. After the first call stores it (or its error), later
	            // calls skip linking entirely.
	            Linkage linked = Linkage.cells.get(0);
	            if (linked == null) {
	                try {
	                    linked = Linkage.keep(0,
	                            Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzPopulateSelectedValues", selectedValuesType(),
	                                    "pega_uiengine_uiengine", "pzPopulateSelectedValues--(ClipboardPage)"), null);
	                } catch (LinkageError error) {
	                    // A LinkageError here includes one rethrown by linkFunctionHandle, so a
	                    // failed bootstrap lookup is also stored in cell 0 and rethrown by every
	                    // later call.
	                    linked = Linkage.keep(0, null, error);
	                }
	            }
	            try {
	                // invokeExact needs the static call type (ClipboardPage)Map to match the
	                // target exactly; the (Map) cast supplies that return type, and Linkage.site
	                // has already checked the target's type against it.
	                return (Map) ((CallSite) linked.get()).getTarget().invokeExact(critPage);
	            } catch (Throwable thrown) {
	                // Any exception from pzPopulateSelectedValues leaves unchanged and unwrapped
	                // through pass, even checked ones this method does not declare.
	                throw Linkage.pass(thrown);
	            }
	        }

	        private static MethodHandle linkFunctionHandle() {
	            // Cell 1 caches the handle for the static linkFunction method, looked up once with
	            // the type built by bootstrapType.
	            Linkage linked = Linkage.cells.get(1);
	            if (linked == null) {
	                try {
	                    linked = Linkage.keep(1,
	                            MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()),
	                            null);
	                } catch (ReflectiveOperationException error) {
	                    // Reflective lookup failures are turned into the matching LinkageError by
	                    // failure, so that they can be stored and rethrown like other linking
	                    // errors.
	                    linked = Linkage.keep(1, null, Linkage.failure(error));
	                } catch (LinkageError error) {
	                    linked = Linkage.keep(1, null, error);
	                }
	            }
	            return (MethodHandle) linked.get();
	        }

	        private static MethodType bootstrapType() {
	            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
	            return MethodType.methodType(CallSite.class, parameters);
	        }

	        private static MethodType selectedValuesType() {
	            Class<?>[] parameters = {ClipboardPage.class};
	            return MethodType.methodType(Map.class, parameters);
	        }

	        // Holds a linked value or the error raised while linking it, one cell per call site
	        private static final class Linkage {
	            /**
	             * Two slots: 0 for the pzPopulateSelectedValues CallSite, 1 for the bootstrap
	             * method handle.
	             */
	            static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
	            final Object value;
	            final LinkageError error;

	            Linkage(Object value, LinkageError error) {
	                this.value = value;
	                this.error = error;
	            }

	            static Linkage keep(int cell, Object value, LinkageError error) {
	                // Only the first stored Linkage wins. Threads racing to link all read back the
	                // same cell value, so each cell is filled once and never changes.
	                cells.compareAndSet(cell, null, new Linkage(value, error));
	                return cells.get(cell);
	            }

	            Object get() {
	                if (error != null) {
	                    // A stored failure is thrown again on each access, so later calls fail
	                    // with the same error instead of retrying the link.
	                    throw error;
	                }
	                return value;
	            }

	            static Object site(MethodHandle bootstrap, Object... arguments) {
	                try {
	                    // arguments holds, in order, the Lookup, the method name, the expected
	                    // MethodType and any extra values, matching the parameters bootstrapType
	                    // declares.
	                    Object made = bootstrap.invokeWithArguments(arguments);
	                    if (!(made instanceof CallSite)) {
	                        throw new ClassCastException();
	                    }
	                    // arguments[2] is the requested MethodType, so a CallSite whose target has
	                    // any other type is rejected before it is cached.
	                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
	                        throw new WrongMethodTypeException();
	                    }
	                    return made;
	                } catch (Error error) {
	                    throw error;
	                } catch (Throwable thrown) {
	                    // Errors, including BootstrapMethodError and other LinkageErrors, pass
	                    // through as they are. Anything else, including the ClassCastException and
	                    // WrongMethodTypeException raised above, is wrapped in
	                    // BootstrapMethodError, which keep can store.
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
	                // A cause that is already a LinkageError is returned as is; otherwise the
	                // exception type picks the error subclass, with IncompatibleClassChangeError
	                // as the fallback.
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
	                // The cause is the original exception's own cause when there is one, else that
	                // exception.
	                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
	                return error;
	            }

	            // Rethrows any throwable without declaring it
	            static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
	                // T is erased, so the cast does nothing at run time and the original throwable
	                // leaves as it is; the RuntimeException return type only lets callers write
	                // throw pass(...).
	                throw (T) thrown;
	            }
	        }
	
	}
