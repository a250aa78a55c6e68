/*
 * Looks up the stored length of the database column behind a property of a class. It returns -1
 * when the class name is null, the class has no definition, no column matches, or an exception is
 * thrown once the definition is found. The PublicAPI it needs comes from a call site that is
 * linked on first use. The result, or the linkage error, is cached in a shared two-slot array:
 * slot 0 holds the call site and slot 1 the bootstrap method handle.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * <p>Rule definition: RULE-UTILITY-FUNCTION:UTILITIES:PXGETCOLUMNSIZE--(STRING,STRING) (#20180713T131444.514 GMT)</p>
 */
public class pxGetColumnSize_080101__7181018482132891953 extends pega_rules_utilities implements Function
{

  private static final LogHelper oLog =
    new LogHelper(pega_rules_utilities.class);

  /**
   *
   *
   * @throws Exception
   */
    public Object invoke(Object[] aArgs) throws Exception
    {
        // The int result is boxed to Integer on return, and both arguments must be Strings or
        // null, or the casts throw ClassCastException.
        int pzReturnValue = pxGetColumnSize08_01_01((String)aArgs[0],
                                                    (String)aArgs[1]);

        return pzReturnValue;
    }

  /**
   * <p>Default implementation of function.</p>
   *
   * @param ClassName - String, the class name to query
   * @param PropertyName - String, the property name of which the length is requested

   *
   */
  public static final int pxGetColumnSize08_01_01(String ClassName, String PropertyName)
  {
    // The first call links the call site and caches it, and later calls reuse that site.
    PublicAPI tools = getPublicAPIForCall();




    // Every not-found or failed path leaves this value in place, so callers cannot tell the cases
    // apart.
    int lResult = -1; // by default -1

    if (ClassName != null)
    {

      ClassDefinition cd = null;


      // This lookup sits outside the try, so an exception here reaches the caller instead of
      // yielding -1.
      cd = tools.getDatabase().getClassDef(ClassName);


      if (cd != null) {

        try {

          DatabaseTable tbl = cd.getTable();


          String tblName = tbl.getTableName();
          String dbName = tbl.getDBName();



          SortedSet setColumns = tools.getDatabase().getColumnsForTable(dbName, tblName);
          Iterator itr = setColumns.iterator();




          while (  itr.hasNext() ) {

            Column aColumn = (Column)itr.next();




            // The match ignores case and the first match wins: "pyLabel" matches a column named
            // "PYLABEL". A null PropertyName throws here, is caught below, and gives -1.
            if ( PropertyName.equalsIgnoreCase(aColumn.getName()) ) {

              lResult = aColumn.getLength();

              break;

            }




          }



        } catch (Exception e) {

          // fall through

        }

      }

    }




    return(lResult);


  }


  private static final String[] pzMetadataString = {
    "pxGetColumnSize",
    "RULE-UTILITY-FUNCTION UTILITIES PXGETCOLUMNSIZE--(STRING,STRING) #20180713T131444.514 GMT",
    "08-01-01",
    "20180713T131444.514 GMT",
    "Pega-RULES",
    "Final"
  };

  /* (non-Javadoc)
   * @see Function#pzGetMetaData()
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /* (non-Javadoc)
   * @see Function#getRuleSetForUnqualifiedVersion()
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
  

  
  /**
   * Each cell holds either a linked value or the linkage error hit while making it, and slots 0
   * and 1 of the shared array are filled at most once.
   */
  private final static class LinkageCell
  {
    final static AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(2);
    
    final Object value;
    final LinkageError error;
    
    LinkageCell(
      Object value, 
      LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static LinkageCell keep(
      int cell, 
      Object value, 
      LinkageError error)
    {
      // compareAndSet from null keeps only the first cell stored, so threads that link at the same
      // time all read back the same winner.
      cells.compareAndSet(cell, null, new LinkageCell(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      // A recorded failure is thrown again on every later use rather than linking again.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(
      MethodHandle bootstrap, 
      Object ... arguments)
    {
      
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected MethodType, and the target must match it exactly because
        // callers use invokeExact on it.
        if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        // Errors pass through unchanged, and any other throwable is wrapped in
        // BootstrapMethodError.
        throw new BootstrapMethodError(thrown);
      }
    
    }
    
    static Object constant(
      MethodHandle bootstrap, 
      Object ... arguments)
    {
      
      try { 
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // Passing the result through identity of the class in arguments[2] casts it to that class.
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
      
    }
    
    static LinkageError failure(
      ReflectiveOperationException thrown)
    {
      // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
      // matching errors, and anything else becomes IncompatibleClassChangeError. A cause that is
      // already a LinkageError is returned as it is.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof java.lang.IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof java.lang.NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof java.lang.NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(
      Throwable thrown)
      throws T
    {
      // The unchecked generic cast lets checked throwables escape without being declared, and the
      // method never returns normally, so callers write "throw pass(...)".
      throw (T)thrown;
    }
  }


  private static PublicAPI getPublicAPIForCall()
  {
    
    LinkageCell linked = LinkageCell.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap gets the lookup, the name "getPublicAPI", the expected ()PublicAPI type
        // and two identifying strings.
        linked = LinkageCell.keep(0, LinkageCell.site(getFunctionLinkHandle(), MethodHandles.lookup(), "getPublicAPI", getPublicAPIType(), "pega_rules_utilities", "getPublicAPI--()"), null);
      }
      catch (LinkageError error) {
        linked = LinkageCell.keep(0, null, error);
      }
    }
    
    try {
      // invokeExact needs the exact ()PublicAPI type, which site() checked when linking.
      return (PublicAPI)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact();
    }
    catch (Throwable thrown) {
      throw LinkageCell.pass(thrown);
    }
  }
  

  private static MethodHandle getFunctionLinkHandle()
  {
    
    LinkageCell linked = LinkageCell.cells.get(1);
    if (linked == null) {
      try {
        // linkFunction is found with the standard bootstrap shape built by getFunctionLinkType.
        linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", getFunctionLinkType()), null);
      }
      catch (ReflectiveOperationException error) {
        linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
      }
      catch (LinkageError error) {
        linked = LinkageCell.keep(1, null, error);
      }
    }
    
    return (MethodHandle)linked.get();
  }
  

  private static MethodType getFunctionLinkType()
  {
    
    Class[] parameters = new Class[4];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = Object[].class;
    // The type is (Lookup, String, MethodType, Object[]) returning CallSite.
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  

  private static MethodType getPublicAPIType()
  {
    
    Class[] parameters = new Class[0];
    return MethodType.methodType(PublicAPI.class, parameters);
  }
  
}
