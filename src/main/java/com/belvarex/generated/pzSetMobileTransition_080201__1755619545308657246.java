/*
 * Builds a setMobileTransition action fragment from an action page. At run time it writes the
 * fragment straight to the current output stream; when a generation page is supplied it instead
 * emits equivalent Java source into a first-use assembler. The main static method reads the
 * transition type, skeleton name and target fields, and picks the mode from whether pyGenJava is
 * null. For the skeleton transition it resolves a class name and records a four-part skeleton key
 * in the parameter page's skeletonList. The literal check it needs is linked lazily through call
 * sites cached in Linkage.cells, with cell 1 holding the shared bootstrap handle and cell 0 the
 * isLiteral site.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzSetMobileTransition_080201__1755619545308657246 extends pega_uiengine_pzcontrol implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  // ***********************************************************************
  //
  // Name:     pzSetMobileTransition
  // Type:     libraryFunction
  // Invoked:  dynamically
  //
  // ***********************************************************************

  public Object invoke(Object[] aArgs) throws Exception
  {
    // Arguments are positional: action page, generation page (null selects run-time mode), then
    // condition buffer. An argument of the wrong type fails with ClassCastException, and since the
    // function has no result, null is returned.
    pzSetMobileTransition08_02_01(  (ClipboardPage) aArgs[0], (ClipboardPage) aArgs[1] , (StringBuffer) aArgs[2]     );

    return null;
  }

  public static final void pzSetMobileTransition08_02_01(  ClipboardPage pgActionAPI, ClipboardPage pyGenJava, StringBuffer conditionBuffer) 
  //begin method body
  {
    	// With no action page the transition is null, so the whole body below is skipped and
    	// nothing is written.
    	String mobileTransition =  (pgActionAPI== null) ? null : pgActionAPI.getStringIfPresent("pySelectedMobileTransitionType");
    	String skeletonName =  (pgActionAPI== null) ? "" : pgActionAPI.getStringIfPresent("pySkeletonName");
    	String isOtherTarget = (pgActionAPI== null) ? "false" : pgActionAPI.getStringIfPresent("pyIsTargetMicroDC");
    	String otherTargetName = "";
    	// A missing, empty or "false" micro-DC flag is recomputed from pyTarget: only "microDC"
    	// yields "true", and anything else, including the "false" default used when there is no
    	// page, yields "false". Any other non-empty flag value is kept as read.
    	if("false".equals(isOtherTarget) || isOtherTarget==null || "".equals(isOtherTarget)){
    		String pyTarget = (pgActionAPI== null) ? "false" : pgActionAPI.getStringIfPresent("pyTarget");
    		if("microDC".equals(pyTarget))
    			isOtherTarget = "true";
    		else
    			isOtherTarget = "false";
    	}
        // An absent or empty transition type emits nothing, not even the surrounding brackets.
        if( mobileTransition!=null && !"".equals(mobileTransition) ){
        	
        	PRThread thrHandle = ThreadContainer.get();
        	PublicAPI tools = thrHandle.getPublicAPI();
        	StreamBuilderToolKit sbTools = null;
        	FirstUseAssembler assembler = null;
        	boolean isRunTime=true;
        	// A generation page means code is emitted into the FirstUseAssembler stored under
        	// pyFUAInstance and sbTools stays null. Otherwise the thread's PublicAPI is used
        	// directly as the stream toolkit and assembler stays null.
        	if(pyGenJava != null){
        		assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
        		isRunTime = false;
        	}
        	else{
        		sbTools = (StreamBuilderToolKit) tools;
        	}
			// Only a micro-DC target gets a name: it is read from pyACName and then replaced by
			// the UI engine's updated AC name; otherwise the name stays empty.
			if("true".equals(isOtherTarget)){
				otherTargetName = pgActionAPI.getStringIfPresent("pyACName");
				otherTargetName = ((PegaAPI)tools).getUIEngine().getDCInstance().getUpdatedACName(otherTargetName);
			}

			// The opening constant here and the closing constants below are passed together with
			// the assembler, which is null in run-time mode and set in generation mode.
			pzActionAppendConstant("[\"setMobileTransition\",[\"",assembler);
		    if("pega.SKELETON".equals(mobileTransition)){
		    	// A skeleton transition with no skeleton name writes nothing between the opening
		    	// and closing constants.
		    	if( skeletonName!=null && !"".equals(skeletonName))
		    	{
		    		if(isRunTime){
			    		String className = "";
						if(pgActionAPI != null)
							className =  pgActionAPI.getString("pyActivityClass");
	
			    		// Class name fallback order: pyActivityClass, then pyClassName when that
			    		// is empty, then the step page's pxObjClass when the name is still empty
			    		// or isLiteralLinked rejects it, and finally @baseclass.
			    		if("".equals(className) || className==null)
							className =  pgActionAPI.getString("pyClassName");
			    		
			    		if(("".equals(className) || className==null ||  !isLiteralLinked(className) ) && (sbTools != null) && (sbTools.getStepPage() != null) ){
			    		     className = sbTools.getStepPage().getString("pxObjClass");
			    		}
			    		if("".equals(className) || className==null)
			    			className = "@baseclass";
			    		
						ArrayList skeletonList = (ArrayList)sbTools.getParameterPage().getObject("skeletonList");
						// Skeleton entries are keyed as skeleton~$~class~$~flag~$~targetName. For
						// skeleton S1, class Work-, flag false and no target, the key is
						// S1~$~Work-~$~false~$~. A key already in the list is not added again, and
						// a missing list is created with that single entry.
						if(skeletonList != null && !(skeletonList.contains(skeletonName + "~$~" + className + "~$~" + isOtherTarget + "~$~" +otherTargetName))){
							skeletonList.add(skeletonName + "~$~" + className + "~$~" + isOtherTarget + "~$~" + otherTargetName);
							sbTools.getParameterPage().putObject("skeletonList", skeletonList);
						} 
						else if(skeletonList == null){
							skeletonList = new ArrayList();
							skeletonList.add(skeletonName + "~$~" + className + "~$~" + isOtherTarget + "~$~" +otherTargetName);
							sbTools.getParameterPage().putObject("skeletonList", skeletonList);
						}
						// The stream receives the transition followed by the same four parts, each
						// prefixed with ~$~, giving pega.SKELETON~$~S1~$~Work-~$~false~$~ for the
						// example above.
						sbTools.appendFormatted(mobileTransition, (byte) 1);
						sbTools.appendFormatted("~$~" + skeletonName, (byte) 1);
						sbTools.appendFormatted("~$~" + className, (byte) 1);
						sbTools.appendFormatted("~$~" + isOtherTarget, (byte) 1);
						sbTools.appendFormatted("~$~" + otherTargetName, (byte) 1);
		    		}
		    		else{
		    			// Generation mode emits source that repeats the class resolution when the
		    			// generated code runs. The two class names are read now and embedded as
		    			// quoted literals, while the literal check, step-page lookup and
		    			// @baseclass default are left to the generated code.
		    			assembler.addCode("String className = \"\";");
			    		
			    		String className = "\""+pgActionAPI.getString("pyActivityClass")+"\"";
		    			assembler.addCode("className ="+ className + ";");
			    		
		    			assembler.addCode("if(\"\".equals(className) || className==null){");
			    		className = "\""+pgActionAPI.getString("pyClassName")+"\"";
		    			assembler.addCode("className ="+ className + ";");
		    			assembler.addCode("}");
		    			assembler.addCode("if(((\"\".equals(className) || className==null) || (!pega_rules_string.isLiteral(className))) && (tools != null && tools.getStepPage() != null)){");
		    			assembler.addCode("className = tools.getStepPage().getString(\"pxObjClass\");");
		    			assembler.addCode("}");
		    			assembler.addCode("if(\"\".equals(className) || className==null){");
		    			assembler.addCode("className = \"@baseclass\";");
		    			assembler.addCode("}");
		    			assembler.addCode("ArrayList skeletonList = (ArrayList)tools.getParameterPage().getObject(\"skeletonList\");");
		    			// Skeleton and target names are escaped into Java string literals and the
		    			// flag is inserted as read, while className is concatenated by the
		    			// generated code. The emitted key therefore has the same four-part format
		    			// as the run-time key.
		    			assembler.addCode("if(skeletonList != null && !(skeletonList.contains(\""+ StringUtils.escapeIntoJavaString(skeletonName) + "~$~\"+className+\"~$~" + isOtherTarget + "~$~" +StringUtils.escapeIntoJavaString(otherTargetName) + "\"))){");
		    			assembler.addCode("skeletonList.add(\"" + StringUtils.escapeIntoJavaString(skeletonName) + "~$~\"+className+\"~$~" + isOtherTarget + "~$~" +StringUtils.escapeIntoJavaString(otherTargetName) + "\");");
		    			assembler.addCode("tools.getParameterPage().putObject(\"skeletonList\", skeletonList);");
		    			assembler.addCode("} else if(skeletonList == null){");
		    			assembler.addCode("skeletonList = new ArrayList();");
		    			assembler.addCode("skeletonList.add(\"" + StringUtils.escapeIntoJavaString(skeletonName) + "~$~\"+className+\"~$~" + isOtherTarget + "~$~" +StringUtils.escapeIntoJavaString(otherTargetName) + "\");");
		    			assembler.addCode("tools.getParameterPage().putObject(\"skeletonList\", skeletonList);");
		    			assembler.addCode("}");
		    			
		    			// The generated appendFormatted calls write the same five pieces, in the
		    			// same order, as the run-time branch above.
		    			assembler.addCode("\n\t\ttools.appendFormatted(\""+StringUtils.escapeIntoJavaString(mobileTransition)+"\",StreamBuilder.FMT_NORMAL);");
		    			assembler.addCode("\n\t\ttools.appendFormatted(\"~$~"+StringUtils.escapeIntoJavaString(skeletonName)+"\",StreamBuilder.FMT_NORMAL);");
		    			assembler.addCode("\n\t\ttools.appendFormatted(\"~$~\"+className, StreamBuilder.FMT_NORMAL);");
		    			assembler.addCode("\n\t\ttools.appendFormatted(\"~$~"+isOtherTarget+"\",StreamBuilder.FMT_NORMAL);");
		    			assembler.addCode("\n\t\ttools.appendFormatted(\"~$~"+StringUtils.escapeIntoJavaString(otherTargetName)+"\",StreamBuilder.FMT_NORMAL);");

		    		}
		    	}
		    } else{
		        // Any transition type other than the skeleton one writes only its own value.
		        if(isRunTime)
		        	sbTools.appendFormatted(mobileTransition, (byte) 1);
		        else
		        	assembler.addCode("\n\t\ttools.appendFormatted(\""+StringUtils.escapeIntoJavaString(mobileTransition)+"\",StreamBuilder.FMT_NORMAL);");
		    }
		    
		    pzActionAppendConstant("\"]",assembler);
		    
		    // The condition text is handed to the assembler as code placed after the closing quote
		    // and bracket and before the final "],".
		    if(conditionBuffer != null)
		    	assembler.addCode(conditionBuffer.toString());
		    pzActionAppendConstant("],",assembler);
        }
  }
  //end method body

  private static final String[] pzMetadataString = {
     "pzSetMobileTransition",
     "RULE-UTILITY-FUNCTION PZCONTROL PZSETMOBILETRANSITION--(CLIPBOARBD730748D4A4889BCBC7588C6050A02F #20181029T101028.041 GMT",
     "08-02-01",
     "20181029T101028.041 GMT",
     "Pega-UIEngine",
     "Final"
 };

 public final String[] pzGetMetaData()
  //begin method body
 {
    // Returns the shared static array itself, not a copy.
    return pzMetadataString;
 }
  //end method body

  //  pzSetMobileTransition_08.02.01.getRuleSetForUnqualifiedVersion() returns
  //    the rule set and version of the qualified version of this unqualified rule.
  public static String[] getRuleSetForUnqualifiedVersion()
    //begin method body
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
    //end method body
  
  private static boolean isLiteralLinked(String className) {
      // Cell 0 caches the linked isLiteral call site. The first call binds it through the
      // bootstrap handle, passing the caller lookup, target name, expected type, owning library
      // and signature.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
          try {
              final MethodHandle handle = linkerHandle();
              final MethodHandles.Lookup caller = MethodHandles.lookup();
              final Object[] tuple = new Object[] { caller, "isLiteral", isLiteralType(), "pega_rules_string", "isLiteral--(String)" };
              // store keeps whichever Linkage reached the cell first, so racing threads end up
              // sharing one site or one cached error.
              linked = Linkage.store(0, Linkage.bind(handle, tuple), (LinkageError)null);
          }
          catch (LinkageError err) {
              // A linking failure is cached as well, so every later call rethrows the same
              // LinkageError from get() without retrying.
              linked = Linkage.store(0, null, err);
          }
      }
      try {
          // invokeExact needs the target type to be exactly (String)boolean; bind has already
          // checked this against isLiteralType().
          return (boolean)((CallSite)linked.get()).getTarget().invokeExact(className);
      }
      catch (Throwable t) {
          // rethrow passes any Throwable, checked ones included, through unwrapped. The throw
          // keyword only satisfies the compiler, since rethrow never returns.
          throw Linkage.<RuntimeException>rethrow(t);
      }
  }
  
  private static MethodHandle linkerHandle() {
      // Cell 1 caches the static linkFunction handle used as bootstrap for the call site. A
      // reflective lookup failure is converted to a LinkageError and cached.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
          try {
              linked = Linkage.store(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), (LinkageError)null);
          }
          catch (ReflectiveOperationException err) {
              linked = Linkage.store(1, null, Linkage.toLinkageError(err));
          }
          catch (LinkageError err2) {
              linked = Linkage.store(1, null, err2);
          }
      }
      return (MethodHandle)linked.get();
  }
  
  private static MethodType linkerType() {
      // Bootstrap shape: lookup, name, method type and extra arguments in, CallSite out.
      // findStatic fails unless linkFunction has exactly this type.
      final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType isLiteralType() {
      final Class<?>[] parameters = new Class[] { String.class };
      return MethodType.methodType(Boolean.TYPE, parameters);
  }
  
  private static final class Linkage
  {
      /**
       * One slot per cached linkage, each set from null by compareAndSet.
       */
      static final AtomicReferenceArray<Linkage> cells;
      final Object value;
      final LinkageError error;
      
      Linkage(final Object value, final LinkageError error) {
          this.value = value;
          this.error = error;
      }
      
      static Linkage store(final int cell, final Object o, final LinkageError err) {
          // Losing the compareAndSet race discards the new Linkage, and the read-back returns the
          // winner.
          Linkage.cells.compareAndSet(cell, null, new Linkage(o, err));
          return Linkage.cells.get(cell);
      }
      
      Object get() {
          // A cached error is thrown on every access and is never cleared.
          if (this.error != null) {
              throw this.error;
          }
          return this.value;
      }
      
      /**
       * Calls the bootstrap with args and accepts the result only if it is a CallSite whose target
       * type equals args[2], the expected MethodType. Errors pass through unchanged, and any other
       * failure becomes a BootstrapMethodError.
       */
      static Object bind(final MethodHandle ptr, final Object... args) {
          try {
              final Object site = ptr.invokeWithArguments(args);
              if (!(site instanceof CallSite)) {
                  throw new ClassCastException();
              }
              final MethodType type = ((CallSite)site).getTarget().type();
              if (type.equals(args[2])) {
                  return site;
              }
              throw new WrongMethodTypeException();
          }
          catch (Error err) {
              throw err;
          }
          catch (Throwable t) {
              throw new BootstrapMethodError(t);
          }
      }
      
      static Object bindConstant(final MethodHandle ptr, final Object... args) {
          try {
              if (ptr.type().parameterCount() < 2 || ptr.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
              }
              // The bootstrap result is passed through an identity handle for the class in
              // args[2], which converts it to that type before it is returned.
              final MethodHandle constant = MethodHandles.identity((Class)args[2]);
              return constant.invoke(ptr.invokeWithArguments(args));
          }
          catch (Error err) {
              throw err;
          }
          catch (Throwable t) {
              throw new BootstrapMethodError(t);
          }
      }
      
      /**
       * A LinkageError cause is returned as is. Otherwise the exception type picks the error, with
       * IncompatibleClassChangeError as the default, and the cause becomes the original cause or
       * the exception itself.
       */
      static LinkageError toLinkageError(final ReflectiveOperationException ex) {
          if (ex.getCause() instanceof LinkageError) {
              return (LinkageError)ex.getCause();
          }
          LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
          if (ex instanceof IllegalAccessException) {
              err = new IllegalAccessError(ex.getMessage());
          }
          if (ex instanceof NoSuchMethodException) {
              err = new NoSuchMethodError(ex.getMessage());
          }
          if (ex instanceof NoSuchFieldException) {
              err = new NoSuchFieldError(ex.getMessage());
          }
          err.initCause((ex.getCause() == null) ? ex : ex.getCause());
          return err;
      }
      
      static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
          throw (T)t;
      }
      
      static {
          // Two cells: 0 for the isLiteral site and 1 for the bootstrap handle.
          cells = new AtomicReferenceArray<Linkage>(2);
      }
  }
}
