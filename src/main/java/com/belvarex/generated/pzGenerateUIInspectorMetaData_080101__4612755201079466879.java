package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateUIInspectorMetaData_080101__4612755201079466879 extends pega_uiengine_harness implements Function{

   private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

   public pzGenerateUIInspectorMetaData_080101__4612755201079466879(){}

   /**
    * Index 0 is the page, index 1 the value recorded for cells.
    */
   public Object invoke(Object aArgs[]) throws Exception {
     String pzReturnValue = pzGenerateUIInspectorMetaData08_01_01(
      (ClipboardPage) aArgs[0],(String) aArgs[1]);
     return pzReturnValue;
   }

   public static final String pzGenerateUIInspectorMetaData08_01_01(ClipboardPage pgPage, String strValue)
   {
	   String strUIMeta = "";

	   // The page must not be null; class names are compared ignoring case, but the format values
	   // below are matched case-sensitively.
	   if ("Embed-Harness-Section".equalsIgnoreCase(pgPage.getClassName()))
	   {
										boolean isInLayoutGroup = false;
										boolean upgradeHeader = false;
										String containerType = pgPage.getStringIfPresent("pyContainerFormat");

										if(containerType != null && (containerType.equals("STANDARD") || containerType.equals("SUBHEADER") ||
											containerType.equals("SUBHEADER_A") || containerType.equals("SUBHEADER_B") || containerType.equals("SUBHEADER_C") ||
											containerType.equals("SUBHEADER_D") || containerType.equals("SIMPLEFA") || containerType.equals("NOHEADER") ||
											containerType.equals("NONE") || containerType.equals("SUBHEADER_FIELDSET") ||containerType.equals("OTHER") ||
											containerType.equals("DEFAULT"))) {
											upgradeHeader = true;
										}
	  									//Only containers marked for a header upgrade get layout metadata
										if( ("NO_HEADER".equalsIgnoreCase(pgPage.getStringIfPresent("pyContainerTypeUpgrade")) && upgradeHeader ) || isInLayoutGroup) {
										// The thread context is dereferenced without a check, so
										// this branch needs a current thread, and the API must be
										// a PegaAPI for the cast to succeed.
										PRThread thrHandle = ThreadContainer.get();
	     								PublicAPI tools = thrHandle.getPublicAPI();
	      								String uiMetaValue = ((PegaAPI)tools).getUIInspectorUtils().getLayoutDataUIMeta(pgPage);
										// The leading quote and plus close a string literal in the
										// generated code and the trailing plus and quote reopen
										// it, so the runtime call's value lands inside that
										// literal.
										strUIMeta = "\" + pzAuto.getDataUIMetaAttribute(\""+uiMetaValue+"\") + \"";
										// Appends whatever the linked pzGenerateTourID function
										// returns for this page.
										strUIMeta = strUIMeta+generateTourIdSite(pgPage);
									}
	   }

	   else if ("Embed-Display-Table-Cell".equalsIgnoreCase(pgPage.getClassName()))
	   {

			 // pyType is used with equals below, so it must read as a non-null string.
			 String strFormat = pgPage.getString("pyFormat");
	         String strType = pgPage.getString("pyType");

			 String metaSubType = null;
			 String metaClipboard = null;

			 // Subtype by type: FIELD takes the format, e.g. "TextInput"; LABEL, PARAGRAPH and
			 // IMAGE take fixed names; any other type is used as is.
			 if (strType.equals("FIELD")){    //Text Input, Dropdown,...
	           metaSubType = strFormat;
	         }else if(strType.equals("LABEL")){   //Display Text
	           metaSubType = "Label";
	         }else if(strType.equals("PARAGRAPH")){   //Display Text
	           metaSubType = "Paragraph";
	         }else if(strType.equals("IMAGE")){   //Display Image
			   metaSubType = "Image";
	         }else{
	           metaSubType = strType;
	         }

			// The value is kept only for non-empty types other than LABEL; otherwise the
			// expression gets a literal null.
			if( !(strType.equals("")) && !(strType.equals("LABEL")))
	        {
						metaClipboard = strValue;
	        }

	        if(StringUtils.isBlank(metaSubType)) {
						PRThread thrHandle = ThreadContainer.get();
	      				PublicAPI tools = thrHandle.getPublicAPI();


	      				//Save the parameters used to generate the control programmatically
				        String tempControlName = tools.getParamValue("controlName");
				        String tempIsAutoGenControl = tools.getParamValue("isAutoGenControl");
				        String tempRenderControlMode = tools.getParamValue("renderControlMode");

	      				checkAutoGenControlSite(pgPage.getParentProperty());

	      				// The linked check leaves its control name in the controlName param, which
	      				// becomes the subtype; the saved params are then written back so callers
	      				// see their original values.
	      				metaSubType = tools.getParamValue("controlName");

				        // Restore the original params.
				        tools.putParamValue("controlName",tempControlName);
				        tools.putParamValue("isAutoGenControl",tempIsAutoGenControl);
	      				tools.putParamValue("renderControlMode",tempRenderControlMode);
	      }
	      // Example: subtype "TextInput", value "abc" and path "P" give
	      // pzCell.getInspectorDataDynamic("TextInput","abc","P"); only the value is escaped for a
	      // Java string.
	      strUIMeta = "pzCell.getInspectorDataDynamic(\""+metaSubType+"\",";

	      if ( metaClipboard != null ) {
	        strUIMeta = strUIMeta + "\""+StringUtils.escapeIntoJavaString(metaClipboard) + "\"";
	      } else {
	        strUIMeta = strUIMeta + "null";
	      }

	      // A templated cell path is preferred when it is not blank after trimming; otherwise the
	      // page's own reference is used.
	      String strPath = pgPage.getStringIfPresent(".pyTemplatedCellPath");
	      if( strPath == null || strPath.trim().isEmpty()) {
				strUIMeta = strUIMeta + ",\""+pgPage.getReference()+"\")";
			}else {
				strUIMeta = strUIMeta + ",\""+strPath+"\")";
			}
	  }
	   // Other classes, and harness sections that fail the header test, return the initial empty
	   // string.
	   return strUIMeta;
   }

//==== META-DATA ====

   private final static String[] pzMetadataString = {
       "pzGenerateUIInspectorMetaData",
       "RULE-UTILITY-FUNCTION HARNESS PZGENERATEUIINSPECTORMETADATA #20180713T133339.909 GMT",
       "08-01-01",
       "20180713T133339.909 GMT",
       "Pega-UIEngine",
       "Final"
     };

     /**
      * Returns the shared static array itself, so a caller's change is seen by every later call.
      */
     public final String[] pzGetMetaData() {
         return pzMetadataString;
     }

     public static String[] getRuleSetForUnqualifiedVersion() {
         return new String[] { pzMetadataString[4], pzMetadataString[2] };
     }

  //==== END META-DATA ====

  private static final String generateTourIdSite(com.lanritec.belvarex.pub.clipboard.ClipboardPage pgPageArg) {
			// Slot 0 caches the pzGenerateTourID call site; it is linked on first call, and a
			// LinkageError is cached too so later calls rethrow it.
			Linkage linked = Linkage.cells.get( 0);
	if (linked == null) {
		try {
			linked = Linkage.keep( 0, Linkage.linkSite(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateTourID", generateTourIdType(), "pega_uiengine_harness", "pzGenerateTourID--(ClipboardPage)"), null);
		} catch (LinkageError error) { linked = Linkage.keep( 0, null, error); }
	}
	// The String cast is part of the exact call type, which must match generateTourIdType or
	// invokeExact throws; target exceptions pass through unchanged.
	try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(pgPageArg); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Slot 1 holds the linkFunction bootstrap handle shared by both linked calls; reflective
   * failures become cached LinkageErrors.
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
  private static final MethodType generateTourIdType() { Class[] parameters = {ClipboardPage.class}; return MethodType.methodType( String.class, parameters); }


  private static final com.lanritec.belvarex.pub.clipboard.ClipboardPage checkAutoGenControlSite(com.lanritec.belvarex.pub.clipboard.ClipboardProperty linkedContextArg) {
			// Slot 2 caches the pzCheckAutoGenControl call site, linked the same way as slot 0.
			Linkage linked = Linkage.cells.get( 2);
	if (linked == null) {
		try {
			linked = Linkage.keep( 2, Linkage.linkSite(linkFunctionHandle(), MethodHandles.lookup(), "pzCheckAutoGenControl", checkAutoGenControlType(), "pega_uiengine_pzcontrol", "pzCheckAutoGenControl--(ClipboardProperty)"), null);
		} catch (LinkageError error) { linked = Linkage.keep( 2, null, error); }
	}
	try { return (ClipboardPage) ((CallSite) linked.get()).getTarget().invokeExact(linkedContextArg); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }
  private static final MethodType checkAutoGenControlType() { Class[] parameters = {ClipboardProperty.class}; return MethodType.methodType(ClipboardPage.class, parameters); }
 private static final class Linkage {
	final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>( 3);

	final Object value; final LinkageError error;
	Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

	/**
	 * Only the first value stored in a slot is kept, and every caller gets back that stored value,
	 * so racing first calls agree.
	 */
	static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet( cell, null, new Linkage(value, error)); return cells.get( cell); }
	Object get() { if (error != null) throw error; return value; }

	/**
	 * A result counts only if it is a CallSite whose target type equals the requested type in
	 * arguments[2]; other non-Error failures become BootstrapMethodError.
	 */
	static Object linkSite(MethodHandle bootstrap, Object...arguments) { try { Object made = bootstrap.invokeWithArguments( arguments);
		if (!(made instanceof CallSite)) throw new ClassCastException();
		if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
		return made; } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError( thrown); } }
	static Object constant(MethodHandle bootstrap, Object...arguments) { try {
		if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
		return MethodHandles.identity( (Class) arguments[2]).invoke( bootstrap.invokeWithArguments( arguments)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError( thrown); } }

	/**
	 * Keeps a LinkageError cause; otherwise maps the exception kind to the matching error,
	 * defaulting to IncompatibleClassChangeError.
	 */
	static LinkageError failure(ReflectiveOperationException thrown) {
		if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); }
		LinkageError error = new IncompatibleClassChangeError( thrown.getMessage());
		if (thrown instanceof IllegalAccessException) error = new IllegalAccessError( thrown.getMessage());
		if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError( thrown.getMessage());
		if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError( thrown.getMessage()); error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
		return error; }
	/**
	 * Rethrows any throwable without wrapping, since the cast to T is erased; the return type only
	 * lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
 }
}
