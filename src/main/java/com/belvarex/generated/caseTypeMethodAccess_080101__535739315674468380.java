/*
 * Generates the code for a case type method access by delegating to caseTypeMethodCall, then sets
 * pyReturnAccessCode on the context page to 0. caseTypeMethodCall reaches its target through a
 * call site linked on first use. It fetches the factory handle from Linkage cell 1, asks it for a
 * call site in pega_processengine_casetypefua, caches that in cell 0 and invokes it. Linking
 * failures are cached too, so a failed link fails every later call in the same way.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

//------------------------------------------------------------------------------
// RULE-UTILITY-FUNCTION  CASETYPEFUA : caseTypeMethodAccess
//------------------------------------------------------------------------------

public class caseTypeMethodAccess_080101__535739315674468380 extends pega_processengine_casetypefua implements Function {

  private final static LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

//------------------------------------------------------------------------------
public Object invoke(Object[] aArgs) throws Exception {

  // Arguments come as tools then context page.
  caseTypeMethodAccess08_01_01((PublicAPI)aArgs[0],
			(ClipboardPage)aArgs[1]);
  return null;
}

//------------------------------------------------------------------------------
public static final void caseTypeMethodAccess08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext) {
  FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
  JavaGeneratorExtended assembler = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
  fua.isEditing();
  ExpressionMap aParamKeys=(ExpressionMap)aAssemblerContext.getObject("pyParamKeys");

  // Code generation happens in the linked target; any exception from it propagates unchanged and
  // skips the assignment below.
  caseTypeMethodCall(tools, aAssemblerContext);
  // Reached only after caseTypeMethodCall returns normally.
  aAssemblerContext.getProperty("pyReturnAccessCode").setValue(0);
}

//------------------------------------------------------------------------------
  private final static String[] pzMetadataString = {
    "caseTypeMethodAccess",
    "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODACCESS #20180713T133137.392 GMT",
    "08-01-01",
    "20180713T133137.392 GMT",
    "Pega-ProcessEngine",
    "Final"
  };

  public final String[] pzGetMetaData(){
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion(){
    return new String[]{
      pzMetadataString[4] /*ruleset name*/,
      pzMetadataString[2] /*version*/
    };
  }

  private final static void caseTypeMethodCall(PublicAPI tools, ClipboardPage aAssemblerContext) {
  // Cell 0 caches the linked call site; only the first call, or calls racing with it, run the
  // linking path.
  Linkage singleton$=Linkage.cells.get(0);
  if (singleton$==null) {
    try {
      final MethodHandle robust$=linkFunctionHandle();
      // site checks that the returned call site's type equals caseTypeMethodCallType before it is
      // cached.
      singleton$=Linkage.keep(0,Linkage.site(robust$,MethodHandles.lookup(),"caseTypeMethodCall",caseTypeMethodCallType(),"pega_processengine_casetypefua","caseTypeMethodCall--(PublicAPI,ClipboardPage)"),null);
    } catch(LinkageError e$) {
      // The error is stored so that get throws it on this and every later call.
      singleton$=Linkage.keep(0,null,e$);
    }
  }
  // invokeExact requires the (PublicAPI,ClipboardPage)void shape exactly; the target returns
  // nothing, so no result is read.
  try {
      ((CallSite)singleton$.get()).getTarget().invokeExact(tools,aAssemblerContext);
  } catch(Throwable t$) {
    // Checked and unchecked throwables are rethrown unchanged, without wrapping.
    throw Linkage.pass(t$);
  }
}

  private final static MethodHandle linkFunctionHandle() {
    // Cell 1 caches the factory handle, IdyLibraryCallLinkageHandler.linkFunction, looked up once.
    Linkage singleton$=Linkage.cells.get(1);
  if (singleton$==null) {
    try {
      singleton$=Linkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),null);
    } catch(ReflectiveOperationException e$) {
      // failure maps the reflective exception to a LinkageError, for example
      // IllegalAccessException to IllegalAccessError.
      singleton$=Linkage.keep(1,null,Linkage.failure(e$));
    } catch(LinkageError e$) {
      singleton$=Linkage.keep(1,null,e$);
    }
  }
  return (MethodHandle)singleton$.get();
}

  private final static MethodType linkFunctionType() {
    return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class);
}

  private final static MethodType caseTypeMethodCallType() {
    return MethodType.methodType(void.class,PublicAPI.class,ClipboardPage.class);
}

  // Lazily linked call sites and handles, cached per cell index
  private final static class Linkage {

    /**
     * Two slots: 0 for the call site, 1 for the factory handle.
     */
    static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;
    Linkage(Object value,LinkageError error) {
      this.value=value;
      this.error=error;
    }

    static Linkage keep(int index,Object value,LinkageError error) {
      // The first entry stored wins; a losing thread gets the winner's entry back, so all callers
      // see one result.
      cells.compareAndSet(index,null,new Linkage(value,error));
      return cells.get(index);
    }

    /**
     * When linking failed, the cached error is thrown instead of returning a value.
     */
    Object get() {
      if (error!=null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle factory,Object... args) {
      try {
        Object value=factory.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the requested MethodType, so a mismatch is reported here rather than at the
        // first invokeExact.
        if (!((CallSite)value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle factory,Object... args) {
      try {
        if  (factory.type().parameterCount()<2||factory.type().parameterType(0)!= MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
        return MethodHandles.identity((Class<?>)args[2]).invoke(factory.invokeWithArguments(args));
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      if  (cause.getCause() instanceof LinkageError) {
        return (LinkageError)cause.getCause();
      }
      LinkageError result=new IncompatibleClassChangeError(cause.getMessage());
      if  (cause instanceof IllegalAccessException) {
        result=new IllegalAccessError(cause.getMessage());
      }
      if  (cause instanceof NoSuchMethodException) {
        result=new NoSuchMethodError(cause.getMessage());
      }
      if  (cause instanceof NoSuchFieldException) {
        result=new NoSuchFieldError(cause.getMessage());
      }
      // The new error's cause is the original's cause if it has one, otherwise the reflective
      // exception itself.
      result.initCause(cause.getCause()==null?cause:cause.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      // The cast to T is unchecked, so a checked exception leaves without being declared or
      // wrapped.
      throw (T)exception;
    }
  }
}
