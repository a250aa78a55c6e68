package com.lanritec.belvarex.generation.internal.library;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.external.assembly.PRCodeConstants;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.generation.external.library.ILibraryRuntime;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.generation.internal.compiler.PRCompilerPoolImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.priv.util.KeybasedLock;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.FunctionInvocationException;
import com.lanritec.belvarex.pub.runtime.LibraryFunctionNotFoundException;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Core implementation of the Standard Library Utility runtime service.
 * 
 */
public class LibraryRuntime implements ILibraryRuntime {
  private final static String COPYRIGHT = "Copyright (c) 2011  Example Vendor Corp.";
  private final static String VERSION = ModuleVersion.register("$Id: LibraryRuntime.java 202629 2016-07-08 23:32:41Z jdoe $");
  private final static LogHelper oLog = new LogHelper(LibraryRuntime.class);
  KeybasedLock mLibClassNameLock = new KeybasedLock();

  private LibraryRuntime() {
  }

  private final static LibraryRuntime gInstance = new LibraryRuntime();
  private static final DefaultLibraryConfigReader mLibraryConfigReader = new DefaultLibraryConfigReader();

  public final static LibraryRuntime getInstance() {
    return gInstance;
  }

  // Keeps track of a function call assembly
  static class FunctionTracker {
    // Is function capture running?
    boolean mIsTracking = true;
    // functions called so far.
    Set mFunctionsCalled = new HashSet();
  }

  // Internal utility class.
  // This is just to avoid synchronization when the stack is checked/modified for each call.
  static class UnsynchronizedStack<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public E push(E item) {
      add(item);
      return item;
    }

    public E pop() {
      E item = null;
      int len = size();
      if (len > 0) {
        item = peek();
        remove(len - 1);
      }
      return item;
    }

    public E peek() {
      int len = size();
      if (len == 0) {
        return null;
      }
      return get(len - 1);
    }

  }

  private final static VicariousThreadLocal<UnsynchronizedStack<FunctionTracker>> mFunctionTracker = new VicariousThreadLocal<UnsynchronizedStack<FunctionTracker>>();

  private static FunctionTracker getCurrentTracker() {
    FunctionTracker result = null;
    UnsynchronizedStack<FunctionTracker> stack = mFunctionTracker.get();
    if (stack != null) {
      result = stack.peek();
    }
    return result;
  }

  /**
   * Used to invoke a library at runtime
   * 
   * @param aPegaBCRRuleName
   *          Name of the library class, or the LibraryMetadata to register
   * @param aSharedLibraryUtilityFunctionReference
   *          decorated function name
   * @param aActualArgs
   *          array of objects passed to the library function
   * @return function execution result
   */
  @Override
  public Object invokeLibraryRuntime(Object aPegaBCRRuleName,
      Object aSharedLibraryUtilityFunctionReference, Object aActualArgs) {
    if (aPegaBCRRuleName instanceof String) {
      // RuleUtility function
      return resolveAndinvokeFunctionViaReflection((String) aPegaBCRRuleName,
          (String) aSharedLibraryUtilityFunctionReference, (Object[]) aActualArgs);
    } else if (aPegaBCRRuleName instanceof LibraryMetadata) {
      registerLibrary((LibraryMetadata) aPegaBCRRuleName);
    }
    return null;
  }

  @Override
  public Object invokeLibraryRuntimeMethod(LibrarySupport.LibraryRuntimeMethod libraryRuntimeMethod, Object... aArgs) {
    switch (libraryRuntimeMethod) {
    case setLibraryStaticField:
      setLibraryStaticField((String) aArgs[0], (String) aArgs[1], aArgs[2], (Boolean) aArgs[3]);
      break;
    case getLibraryStaticField:
      return getLibraryStaticField((String) aArgs[0], (String) aArgs[1], (Boolean) aArgs[2]);
    case getListOfStandardImport:
      return getListOfStandardImport();
    case getFilteringTypeResolver:
      return getFilteringTypeResolver((ClassLoader) aArgs[0]);
    default:
      oLog.error("invokeLibraryRuntimeMethod(%s) is not supported", libraryRuntimeMethod.name());
    }
    return null;
  }

  /**
   * Used to get standard list of imports for b2j
   * 
   * @return List of import for pega libraries
   */
  public List<String> getListOfStandardImport() {
    List<String> stdImportList = new ArrayList<String>();
    stdImportList.addAll(Arrays.asList(PRCodeConstants.sArStandardPRImports));
    stdImportList.addAll(Arrays.asList(LibraryUtilityBase.sArOverrideV2PegaImports));
    stdImportList.addAll(Arrays.asList(LibraryUtilityBase.sArOverrideV3PegaImports));
    stdImportList.addAll(Arrays.asList(LibraryUtilityBase.sArStandardLibraryImports));
    return stdImportList;
  }

  /**
   * Utility function to invoke a library using reflection
   * 
   * @param aLibraryClassName
   *          The java class name of the library
   * @param aDecoratedFunctionName
   *          The java method signature of the function to call e.g. method("foo", "java.lang.String")
   * @param aActualArgs
   *          the data values that supply the normalized arguments
   * @return the result
   */
  private Object resolveAndinvokeFunctionViaReflection(String aLibraryClassName,
      String aDecoratedFunctionName, Object[] aActualArgs) {

    Object returnValue = null;
    Throwable problem = null;
    try {
      // get the cache of functions from the library
      Function method = LibraryMetadataCache.getInstance().getFunctionInstance(aLibraryClassName,
          aDecoratedFunctionName);
      // if we can't find the function in local cache then look in the DB
      if (method == null && isEagerPopulationEnabled()) {
        PRThread prThread = ThreadContainer.get();
        // Instance of LibraryUtility. Going via this instance will cause the method to dynamically get a different
        // implementation of LibraryUtility depending on current runtime environment
        LibraryUtility utility = LibraryUtilityBase.getLibraryUtilityImpl(prThread);
        // TODO: check if there is an existing lock for the key
        // use a lambda expression for lock.
        try {
          // Double-checked lookup: the cache is read again under a lock keyed by library class
          // name, so threads that missed together extract the library once, while threads for
          // other libraries keep running.
          mLibClassNameLock.lock(aLibraryClassName);
          // check again
          method = LibraryMetadataCache.getInstance().getFunctionInstance(aLibraryClassName,
              aDecoratedFunctionName);
          if (method == null) {
            LibraryMetadata meta = getLibraryMetadata(aLibraryClassName);
            // extractOne if established utility class.
            // subsequent calls to getFunctionInstance should succeed
            if (meta != null
                && !utility.extractOne(meta.mRuleSetName, meta.mLibraryName, true)) {
              throw new LibraryFunctionNotFoundException("Failed to extract '" + aLibraryClassName + "'");
            }
            // even now no method was found. Check once again in the cache after the extraction call.
            method = LibraryMetadataCache.getInstance().getFunctionInstance(aLibraryClassName,
                aDecoratedFunctionName);
          }
        } finally {
          // Unlock is in finally so a failed extraction or the not-found exception cannot leave
          // the key locked for later callers of the same library.
          mLibClassNameLock.unlock(aLibraryClassName);
        }
      }
      if (method == null) {
        String message = "Failed to find instance '" + aDecoratedFunctionName
            + "' of type Rule-Utility-Function defined in '" + aLibraryClassName + "'";
        Exception ex = new LibraryFunctionNotFoundException(message);
        if (oLog.isDebugEnabled()) {
          RulesetList rulesetList = ((IAuthorization) ThreadContainer.get().getAuthorization()).getContext()
              .getRuleSetList();
          oLog.debug(String.format("%s \n Associated Ruleset List: %s", message, rulesetList), ex);
        }
        throw ex;
      }
      // this call is used when getting the metadata from the function (value is null in this case);
      // call the newly obtained method instance
      if (aActualArgs == null) {
        // A null argument array is a request for the function's metadata, not a call; the function
        // is not run and nothing is tracked.
        returnValue = method.pzGetMetaData();
      } else {
        FunctionTracker trackingInfo = getCurrentTracker();
        if (trackingInfo != null && trackingInfo.mIsTracking) {
          // Only calls made while the innermost tracker is active are recorded; a paused tracker
          // or no tracker at all records nothing.
          String metadata[] = method.pzGetMetaData();
          // The set holds String arrays, which compare by identity, so a HashSet keeps one entry
          // per call, not per distinct function.
          trackingInfo.mFunctionsCalled.add(metadata);
        }
        Object[] invokeArgs = aActualArgs;
        // need to adjust call to account for the use of legacy types with rule utility functions
        LibraryMetadataCache.LibraryCacheLibrary libDef = LibraryMetadataCache.getInstance().getLibraryCache(aLibraryClassName);
        LibraryMetadata.FunctionMetadata funcDef = libDef.getFunctionMetadata(aDecoratedFunctionName);
        // If the Rule Utility Function defines legacy types as parameters and references one of these types in the
        // call
        // then the therefore, the actual arguments to the call must be converted to legacy instances before they are
        // passed to the function invoke call.
        if (funcDef.isUsesOldAPI() && LibFunctionDef.containsLegacyType(aActualArgs)) {
          invokeArgs = LibFunctionDef.convertLegacyTypes(aActualArgs);
        }
        returnValue = method.invoke(invokeArgs);
      }
    } catch (SecurityException e) {
      problem = e;
    } catch (IllegalArgumentException e) {
      problem = e;
    } catch (IllegalAccessException e) {
      problem = e;
    } catch (InvocationTargetException e) {
      problem = e;// Implies the function called has thrown an exception of its own
    } catch (LibraryFunctionNotFoundException e) {
      throw e;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      final String message = "Exception while invoking function: " + aLibraryClassName + "."
          + aDecoratedFunctionName;
      oLog.error(message, e);
      throw new FunctionInvocationException(message + ", " + e.getLocalizedMessage(), e);
    } finally {
      if (problem != null) {
        final String message = "Problem invoking function: " + aLibraryClassName + "."
            + aDecoratedFunctionName;
        oLog.error(message, problem);
        throw new LibraryFunctionNotFoundException(message + ", " + problem.getLocalizedMessage());
      }
    }
    return returnValue;
  }

  /**
   * Used to register LibraryMetadata at runtime
   * 
   * @param aMetadata
   */
  private void registerLibrary(LibraryMetadata aMetadata) {
    // we dont have to process in this case as library has already been registered
    if (LibraryMetadataCache.getInstance().isEagerPopulationEnabled()) {
      return;
    }
    // At Runtime when a library is being loaded then the the library has not been registered
    oLog
        .warn(
            "LibraryMetadata being registered via Library class load. Likely initialization/library/populateLibMetadataCacheAtStartup set incorrectly. Metadata = %s",
            aMetadata);
    // Reaching here means metadata arrives lazily through class loading; the warning is logged
    // each time.
    LibraryMetadataCache.getInstance().registerLibrary(aMetadata);
  }

  /**
   * Return true if a Rule-Utility-Library rule instance with the supplied name exists in the Application
   * Rule-Utility-Library rule instance cache. False otherwise.
   * 
   * @param aLibraryClassName
   *          The internal shared library utility class name that is used to identify the library.
   * 
   */
  @Override
  public boolean isRuleUtilityLibrary(String aLibraryClassName) {
    return LibraryMetadataCache.getInstance().isRuleUtilityLibrary(aLibraryClassName);
  }

  @Override
  public boolean isRuleUtilityFunction(String aLibraryClassName, String aFunctionName) {
    // Throws NullPointerException if the library is not in the cache; callers are expected to
    // check isRuleUtilityLibrary first.
    return LibraryMetadataCache.getInstance().getRuleUtilityLibrary(aLibraryClassName).mLibraryMetadata.mFunctionNames
        .contains(aFunctionName);
  }

  @Override
  public boolean isLibraryStaticField(String aLibraryClassName, String aFieldName) {
    for (LibraryMetadata.LibStatics st : LibraryMetadataCache.getInstance().getRuleUtilityLibrary(aLibraryClassName).mLibraryMetadata.mLibStatics) {
      if (st.getName().equals(aFieldName)) {
        return true;
      }
    }
    return false;
  }

  private void setLibraryStaticField(String aLibraryClassName, String aFieldName, Object aValue, boolean aPackageAccess) {
    try {
      Class c = getLibraryClass(aLibraryClassName);
      Field f = c.getDeclaredField(aFieldName);
      if (Modifier.isStatic(f.getModifiers())) {
        // if focal field is mapped as package access, then ensure that the field is opened up to enable the
        // required field access.
        if (aPackageAccess && !Modifier.isPublic(f.getModifiers()) && !Modifier.isPrivate(f.getModifiers()))
          f.setAccessible(true);
        // A null target is valid because only static fields reach this call.
        f.set(null, aValue);
      }
    } catch (Exception e) {
      oLog.error(e, "problem setting library %s static field %s with value %s", aLibraryClassName, aFieldName,
          aValue);
      throw new PRRuntimeError(e);
    }
  }

  private Object getLibraryStaticField(String aLibraryClassName, String aFieldName, boolean aPackageAccess) {
    Object val = null;
    try {
      Class c = getLibraryClass(aLibraryClassName);
      Field f = c.getDeclaredField(aFieldName);
      if (Modifier.isStatic(f.getModifiers())) {
        // if focal field is mapped as package access, then ensure that the field is opened up to enable the
        // required field access.
        if (aPackageAccess && !Modifier.isPublic(f.getModifiers()) && !Modifier.isPrivate(f.getModifiers()))
          f.setAccessible(true);
        // Returns null both for a static field holding null and for a field that is not static.
        val = f.get(null);
      }
    } catch (Exception e) {
      oLog.error(e, "problem getting library %s static field %s value", aLibraryClassName, aFieldName);
      throw new PRRuntimeError(e);
    }
    return val;
  }

  /**
   * Accepts slash or dot separated names, for example a/b/MyLib becomes a.b.MyLib.
   */
  private Class getLibraryClass(String aLibraryClassName) throws ClassNotFoundException {
    // we do a look up with the fully qualified name.
    String qname = aLibraryClassName.replace('/', '.');
    Class c = null;
    try {
      c = LibraryMetadataCache.getInstance().getLibraryClass(qname);
    } catch (ClassNotFoundException e) {
      if (oLog.isDebugEnabled()) {
        oLog.debug(aLibraryClassName + " may not have been assembled yet", e);
      }
      // if the class is not found, it may need to be assembled.
      // check in db and assemble.
      String libName = qname.substring(qname.lastIndexOf('.') + 1);
      LibraryMetadata meta = getLibraryMetadata(libName);
      PRThread prThread = ThreadContainer.get();
      // Instance of LibraryUtility. Going via this instance will cause the method to dynamically get a different
      // implementation of LibraryUtility depending on current runtime environment
      LibraryUtility utility = LibraryUtilityBase.getLibraryUtilityImpl(prThread);
      // If no metadata exists for the name this throws NullPointerException; the extract result is
      // not checked, and the second lookup below throws ClassNotFoundException if the class is
      // still missing.
      utility.extractOne(meta.mRuleSetName, meta.mLibraryName, true);
      c = LibraryMetadataCache.getInstance().getLibraryClass(qname);
    }
    return c;
  }

  @Override
  public String getDecoratedFunctionName(String aLibraryClassName, String aFunctionName,
      String aMethodType[]) {
    return LibraryMetadataCache.getInstance().getDecoratedFunctionName(aLibraryClassName, aFunctionName,
        aMethodType);
  }

  @Override
  public boolean isPopulateLibraryInDBEnabled() {
    return mLibraryConfigReader.isPopulateLibraryInDBEnabled();
  }

  @Override
  public boolean isEagerPopulationEnabled() {
    return mLibraryConfigReader.isEagerPopulationEnabled();
  }

  @Override
  public LibraryMetadata getLibraryMetadata(String aLibraryClassName) {
    return LibraryMetadataCache.getInstance().getLibraryMetadata(aLibraryClassName);
  }

  /**
   * Trackers nest per thread: each assembly pushes its own, so calls inside a nested assembly are
   * recorded only against the innermost one.
   */
  @Override
  public void startTrackingFunctionCallsForThisAssembly() {
    UnsynchronizedStack<FunctionTracker> stack = mFunctionTracker.get();
    if (stack == null) {
      stack = new UnsynchronizedStack<FunctionTracker>();
      mFunctionTracker.set(stack);
    }
    // A new tracker starts active, so no separate start call is needed for an assembly.
    stack.push(new FunctionTracker());
  }

  @Override
  public void stopTrackingFunctionCallsForThisAssembly() {
    UnsynchronizedStack<FunctionTracker> stack = mFunctionTracker.get();
    if (stack != null) {
      // Popping an empty or absent stack is harmless, so an unbalanced stop does not fail.
      stack.pop();
    }
  }

  @Override
  public void startTrackingFunctionCallsForThisThread() {
    FunctionTracker trackingInfo = getCurrentTracker();
    if (trackingInfo != null) {
      trackingInfo.mIsTracking = true;
    } else {
      // Logged at forced level so that it always appears
      oLog.warnForced("Request to start function tracking made outside of assembly boundary", new Throwable());
    }
  }

  @Override
  public void pauseTrackingFunctionCallsForThisThread() {
    FunctionTracker trackingInfo = getCurrentTracker();
    if (trackingInfo != null) {
      trackingInfo.mIsTracking = false;
    }
  }

  @Override
  public Set getFunctionCallsForThisAssembly() {
    // An empty immutable set is returned when there is no tracker or nothing was recorded; callers
    // must not add to it.
    Set returnSet = Collections.emptySet();
    FunctionTracker trackingInfo = getCurrentTracker();
    if (trackingInfo != null && trackingInfo.mFunctionsCalled != null
        && !trackingInfo.mFunctionsCalled.isEmpty()) {
      // Build a temporary set. The returned set will have functions sorted by function and
      // library names for simpler diagnostic logging.
      Set workingSet = new TreeSet(new Comparator<String[]>() {
        @Override
        public int compare(String[] first, String[] second) {
          int value = first[1].compareTo(second[1]);
          if (value == 0)
            value = first[3].compareTo(second[3]);
          return value;
        }
      });
      workingSet.addAll(trackingInfo.mFunctionsCalled);
      returnSet = workingSet;
    }
    return returnSet;
  }

  /**
   * This method is used during assembly of BCR rules. All functions called by the assembly are cached. These are then
   * added to the RuleManifestList.
   * 
   * @param aBuf
   * @param aFunctions
   */
  public void appendFunctionsToRuleList(StringBuffer aBuf, List<Set<String[]>> aFunctions, boolean isDiagnostic) {
    if (aFunctions != null && !aFunctions.isEmpty()) {
      // to begin with lets have a convenience set that would be used to build the rule list.
      Set<String[]> functionsToProcess;
      // if only one set of functions then use that otherwise create aggregate set.
      if (aFunctions.size() == 1)
        // no need to create additional set. Just pick up the first (and only one)
        functionsToProcess = aFunctions.get(0);
      else {
        // first create the main aggregate set
        functionsToProcess = new TreeSet<String[]>(new LibraryRuntimeClosure2(this));
        // finally merge all lower sets into the aggregate set. This may weed out duplicates.
        for (Set<String[]> oneFunction : aFunctions)
          functionsToProcess.addAll(oneFunction);
      }
      // If there are any functions to be processed, then build the string.
      // The functions are appended to the provided String buffer
      if (!functionsToProcess.isEmpty()) {
        if (isDiagnostic) {
          // For diagnostic assemblies this list of functions is appended as a comment with
          // every occurrence being logged on a separate line to ease off the readabilty

          aBuf.append("\n//	Functions used during this assembly :\n");
          for (String[] oneFunction : functionsToProcess)
            aBuf.append("//	").append(oneFunction[1]).append(":").append(oneFunction[3]).append("\n");
        } else {
          for (String[] oneFunction : functionsToProcess) {

            // The separator is added whenever the buffer already holds text, including text the
            // caller wrote before this call, so the first function is prefixed too if the buffer
            // was not empty.
            aBuf.append(aBuf.length() > 0 ? "'\n\t\t'" : "").append(oneFunction[1]).append(":")
                .append(oneFunction[3]);
          }
        }
      }
    }
  }

  public ClassLoader getFilteringTypeResolver(ClassLoader aDelegate) {
    PRCompiler compiler = null;
    try {
      // The borrowed compiler is returned in finally even when borrowing or resolving fails; in
      // that case null is handed back to the pool.
      compiler = PRCompilerPoolImpl.getInstance().borrowCompiler();
      return compiler.getFilteringTypeResolver(aDelegate);
    } finally {
      PRCompilerPoolImpl.getInstance().returnCompiler(compiler);
    }
  }

}
