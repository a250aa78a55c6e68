/*
 * Renders the markup that loads a harness's styles and scripts as one string: a guarded styles
 * include, custom CSS from a linked call, a guarded standard fragment include, then pega:static
 * tags built from pyScriptsAndBundles. When pyJavaGenerateAPIVersion is exactly "04-02", each
 * section is also wrapped in a scriptlet that skips it for offline templates unless the client is
 * mobile, and script capturing is switched on around the script tags. Output is produced only when
 * the current thread supplies a PublicAPI; otherwise a fatal message is logged and an empty string
 * returned.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateStylesAndScripts_080301_561428297142690318 extends pega_uiengine_portal implements Function{

   private static final LogHelper oLog = new LogHelper(pega_uiengine_portal.class);

   public pzGenerateStylesAndScripts_080301_561428297142690318(){}

   /**
    * Arguments are positional: index 0 is the harness page, index 1 the pyGenJava page.
    */
   public Object invoke(Object aArgs[]) throws Exception {
     String pzReturnValue = pzGenerateStylesAndScripts08_03_01(
      (ClipboardPage) aArgs[0],(ClipboardPage) aArgs[1]);
     return pzReturnValue;
   }

   public static final String pzGenerateStylesAndScripts08_03_01(ClipboardPage harnessPage, ClipboardPage pyGenJava)
   {
     StringBuffer strHTML = StringBufferFactory.acquire(1024);
     // Calling equals on the literal keeps a missing version from throwing; any value but "04-02"
     // gives plain output without the offline wrappers.
     final boolean bUseJSPSyntax = "04-02".equals(harnessPage.getString("pyJavaGenerateAPIVersion"));
     	// Each append of this opening scriptlet is matched later by an append of the closing brace
     	// scriptlet, so the two must be added or removed together.
     	final String notOfflineTemplateOrMobileClient = "\n<%if(!pega_uiengine_offlinesupport.pzIsForOfflineTemplate() || pxIsMobileClient) {%>";

	  	PublicAPI tools = null;
	  	PRThread thisThread = ThreadContainer.get();
	if (thisThread != null) {
	      tools = thisThread.getPublicAPI();
		}

     // Generation depends only on a PublicAPI being reachable from the current thread; with no
     // thread or no API the else branch logs and returns an empty string.
     if (tools != null) {
         FirstUseAssembler object = null;
         if (pyGenJava != null) {
             object = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");
         }


   String DEFAULT_SCRIPT_EXT                         = "js";
   String FILE_TYPE_SCRIPT                           = "js";
   String FILE_TYPE_BUNDLE                           = "bundle";

   String DOT                                        = ".";

	  final ClipboardProperty harnessScriptBundles = harnessPage.getProperty("pyScriptsAndBundles");

	// The styles include sits inside the runtime includeOnlyScriptsAndStyles check, while the
	// custom CSS below is emitted outside it.
	strHTML.append("\n<%if(!includeOnlyScriptsAndStyles){%>");
	if(bUseJSPSyntax) {
      strHTML.append(notOfflineTemplateOrMobileClient);
	}
    strHTML.append("\n	<pega:include name=\"WorkformStyles\" type=\"Rule-HTML-Fragment\"/>");
		if(bUseJSPSyntax) {
      strHTML.append("\n<% } %>");
		}
  strHTML.append("<%} //End of includeOnlyScripsAndStyles %> ");

  if(bUseJSPSyntax) {
      strHTML.append(notOfflineTemplateOrMobileClient);
	}
  // Custom CSS is written straight into the same buffer by the linked pzAddCustomCSS2 call, with
  // true for the work area flag.
  addCustomCssSite(harnessPage,
pyGenJava,
strHTML,
true);
	if(bUseJSPSyntax) {
      strHTML.append("\n<% } %>");
	}


	strHTML.append("\n<%if(!includeOnlyScriptsAndStyles){%>");
	if(bUseJSPSyntax) {
      strHTML.append(notOfflineTemplateOrMobileClient);
	}
	strHTML.append("\n	<pega:include name=\"WorkFormStandard\" type=\"Rule-HTML-Fragment\"/>");
	if(bUseJSPSyntax) {
      strHTML.append("\n<% } %>");
	}
	strHTML.append("<% } %>");


   //Now look at the script Stuff
      int urlLength   = 0;
      // Loop state: urlLength is the running length estimate of the open tag, bStaticTag says
      // whether a pega:static tag is open, and staticPath is the directory that tag was opened
      // with.
      boolean bStaticTag = false;
      String staticPath = "";


     //A reference to the current bundle entry.
      ClipboardProperty cp_bundle = null;

      String  fileName    = "";
      String  fileType    = "";

	  // The offline wrapper and script capturing opened here are closed together after the loop,
	  // in JSP mode only.
	  if (bUseJSPSyntax) {
        strHTML.append(notOfflineTemplateOrMobileClient);
		strHTML.append("<%pzAuto.getUIComponentRuntime().enableScriptCapturing();%>");
	  }

     for(Iterator bundleIterator = harnessScriptBundles.iterator(); bundleIterator.hasNext();){
        cp_bundle = (ClipboardProperty) bundleIterator.next();
        fileName      = cp_bundle.getPageValue().getString("pyFileName");
        fileType      = cp_bundle.getPageValue().getString("pyFileType");

         // Entries with an empty file name are skipped without closing any open tag.
         if(!fileName.equals("")){

        // Consecutive scripts are grouped into one pega:static tag until the running length
        // estimate reaches 200 or the directory changes.
        if(fileType.equals(FILE_TYPE_SCRIPT)){

         String filePath = "";
         // The name is split at its last slash, so "ui/lib/grid.js" gives directory "ui/lib" and
         // name "grid.js"; a name with no slash keeps an empty directory.
         int lastPathIndex = fileName.lastIndexOf("/");
         if(lastPathIndex != -1){
           if(!filePath.equals(fileName.substring(0,lastPathIndex))){
             filePath = fileName.substring(0,lastPathIndex);
           }
           fileName = fileName.substring(lastPathIndex+1,fileName.length());
         }

         //Approximate URL length; a new static tag is started once it reaches 200
         urlLength += fileName.length()+13;


         // The check runs after the current file is counted, so the tag closes before the file
         // that brings the total to 200 or more; with names like "grid.js" adding 20 each, the
         // tenth file reaches 200, so nine share a tag and the count restarts from the tenth
         // alone.
         if((urlLength >= 200 || !filePath.equals(staticPath)) && bStaticTag){
           strHTML.append("\n</pega:static>");
           bStaticTag  = false;
           // A tag carries one path, so a script from a different directory also starts a
           // new tag.
           urlLength   = fileName.length()+13;
         }

         // Opening a tag records its directory for the comparison above; files with no directory
         // get a tag without a path attribute.
         if(!bStaticTag){
           strHTML.append("\n<pega:static type=\"script\" app=\"webwb\""); //type="script"
           if(!filePath.equals("")){
            strHTML.append(" path=\"" + filePath + "\"");
           }
           strHTML.append(">");
           bStaticTag = true;
           staticPath = filePath;
         }

         // The default extension is added only when the name has no dot at all: "grid" becomes
         // "grid.js", while "grid.min" is left as is.
         int dotIndex = fileName.indexOf('.');
         if(dotIndex < 0){
         fileName += DOT + DEFAULT_SCRIPT_EXT;
         }

         strHTML.append("\n	<pega:file name=\"" + fileName + "\" />");
       }else{
      // A bundle closes any open script tag, resets the count, and gets a pega:static tag of its
      // own that is closed at once, so no tag stays open after it; entries of other types emit
      // nothing.
      if(fileType.equals(FILE_TYPE_BUNDLE)){
         if(bStaticTag){
            strHTML.append("\n</pega:static>");
               bStaticTag  = false;
               urlLength   = 0;
         }

         strHTML.append("\n<pega:static type=\"script\" app=\"webwb\">");
         bStaticTag = false;

         strHTML.append("\n	<pega:bundle name=\"" + fileName + "\" />");
         strHTML.append("\n</pega:static>");
       }
      }
      }
     }

    // Closes the last script tag if the list ended while one was open.
    if (bStaticTag) {
      strHTML.append("\n</pega:static>");
    }

	if (bUseJSPSyntax) {
	   strHTML.append("<%pzAuto.getUIComponentRuntime().disableScriptCapturing();%>");
	   strHTML.append("\n<% }  %>");
	}
      return strHTML.toString();
	} else {
		oLog.fatal(" Could not obtain the tools reference");
		return "";
	}

   }

//==== META-DATA ====

   private final static String[] pzMetadataString = {
       "pzGenerateStylesAndScripts",
       "RULE-UTILITY-FUNCTION PORTAL PZGENERATESTYLESANDSCRIPTS--(CLIPBOARDPAGE,CLIPBOARDPAGE) #20190128T113328.069 GMT",
       "08-03-01",
       "20190128T113328.069 GMT",
       "Pega-UIEngine",
       "Final"
     };

     /**
      * Returns the shared static array itself, so a change made by a caller is seen by every later
      * call.
      */
     public final String[] pzGetMetaData() {
         return pzMetadataString;
     }

     public static String[] getRuleSetForUnqualifiedVersion() {
         return new String[] { pzMetadataString[4], pzMetadataString[2] };
     }

  //==== END META-DATA ====


  private static final void addCustomCssSite(com.lanritec.belvarex.pub.clipboard.ClipboardPage harnessPage,com.lanritec.belvarex.pub.clipboard.ClipboardPage pyGenJava,StringBuffer strHTMLArg,boolean includeForWorkAreaArg) {
	// Slot 0 caches the linked pzAddCustomCSS2 call site; the first call links it through the
	// bootstrap handle and the declared method type, and a LinkageError is cached as well so later
	// calls rethrow it without linking again.
	Linkage linked = Linkage.cells.get( 0);
	if (linked == null) {
		try {
		linked = Linkage.keep( 0, Linkage.linkSite(linkFunctionHandle(), MethodHandles.lookup(), "pzAddCustomCSS2", addCustomCssType(), "pega_uiengine_harness", "pzAddCustomCSS2--(ClipboardPage,9bbe9587f3b5bc012b784486dd439c6b"), null);
		} catch (LinkageError error) { linked = Linkage.keep( 0, null, error); }
	}
	// invokeExact needs the argument types to match addCustomCssType exactly; any throwable from
	// the target is rethrown unchanged through pass.
	try { ((CallSite) linked.get()).getTarget().invokeExact(harnessPage, pyGenJava, strHTMLArg, includeForWorkAreaArg); } catch (Throwable thrown) { throw Linkage.pass(thrown); }

  }

  /**
   * Slot 1 caches the static linkFunction handle used as bootstrap; a failed reflective lookup is
   * turned into the matching LinkageError and cached.
   */
  private static final MethodHandle linkFunctionHandle() {
      Linkage linked = Linkage.cells.get( 1);
	if (linked == null) {
		try {
		linked = Linkage.keep( 1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
		} catch (ReflectiveOperationException error) { linked = Linkage.keep( 1, null, Linkage.failure( error)); } catch (LinkageError error) { linked = Linkage.keep( 1, null, error); }
	}
	return (MethodHandle) linked.get();
  }
  private static final MethodType linkerType() { Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class}; return MethodType.methodType(CallSite.class, parameters); }
  private static final MethodType addCustomCssType() { Class[] parameters = {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, StringBuffer.class, boolean.class}; return MethodType.methodType(void.class, parameters); }
 private static final class Linkage {
	final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>( 2);

	final Object value; final LinkageError error;
	Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

	/**
	 * compareAndSet stores only into an empty slot and the slot is then read back, so when threads
	 * race on first use all of them use the first stored result.
	 */
	static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet( cell, null, new Linkage(value, error)); return cells.get( cell); }
	/**
	 * A cached failure is rethrown on every call and never retried.
	 */
	Object get() { if (error != null) throw error; return value; }

	/**
	 * The bootstrap result is accepted only if it is a CallSite whose target type equals the
	 * requested MethodType in arguments[2]; Errors pass through and anything else is wrapped in
	 * BootstrapMethodError.
	 */
	static Object linkSite(MethodHandle bootstrap, Object...arguments) { try { Object made = bootstrap.invokeWithArguments( arguments);
		if (!(made instanceof CallSite)) throw new ClassCastException();
		if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
		return made; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError( thrown); } }
	static Object constant(MethodHandle bootstrap, Object...arguments) { try {
		if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
		return MethodHandles.identity( (Class) arguments[2]).invoke( bootstrap.invokeWithArguments( arguments)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError( thrown); } }

	/**
	 * A LinkageError cause is returned as is; otherwise the exception kind is mapped to the
	 * matching error, IncompatibleClassChangeError by default, with its cause set to the
	 * original's cause or to the exception itself.
	 */
	static LinkageError failure(ReflectiveOperationException thrown) {
		if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); }
		LinkageError error = new IncompatibleClassChangeError( thrown.getMessage());
		if (thrown instanceof IllegalAccessException) error = new IllegalAccessError( thrown.getMessage());
		if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError( thrown.getMessage());
		if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError( thrown.getMessage()); error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
		return error; }
	/**
	 * The unchecked cast to T is erased, so the original throwable is thrown unwrapped even when
	 * it is checked; the RuntimeException return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
 }
}
