/*
 * Writes, through the first-use assembler on the context page, the Java source of a method that
 * builds a list page of flow steps in calculated order. It first writes the method header, naming
 * the method by circumstance count. It then fills a scratch flow page by calling a shape-ordering
 * function. For every ordered shape that is not a Transition, it writes statements that create a
 * step page. It ends with statements that set the result count and close the method. Each library
 * function is linked on first use through a bootstrap handle, and Linkage caches the linked sites
 * and any failures in a shared atomic array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;

//
// Followon Class to enable the Generated method pzGetOrderedSteps in Flow FUA's
//

public class pzGetOrderedSteps_080101_219624709617930169 extends pega_processengine_flowfua implements Function
{
  
  //
  // Java Utility class standard interfaces
  //
  
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

  @Override
  public Object invoke(Object[] oParams) throws Exception
  {
    // Element 0 must be the PublicAPI and element 1 the assembler context page, otherwise the
    // casts throw ClassCastException; the emitting method returns nothing, so null is returned.
    pzGetOrderedSteps08_01_01((PublicAPI)oParams[0], (ClipboardPage)oParams[1]);
    return null;
  }

  public static final void pzGetOrderedSteps08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext) 
  {

	// When the Flow 'grid' section is generated, we write additional java code to construct a Code-Pega-List page of flow steps in calculated/ordered flow sequence 
	//  This java code populates a .pxResults page with the ordered steps


    FirstUseAssembler ofua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
	// The count is appended to the emitted method name, so a count of 2 writes
	// GetOrderedFlowSteps_circum2(String stepPageName), keeping one method per circumstance
	// distinct within the assembled class.
	int oCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();
	ClipboardPage flowDefinitionPage = ofua.getDefinition();
	
	// Write out the generated utility method
	ofua.addCode(new StringBuilder().append("\tprivate void GetOrderedFlowSteps_circum" ).append(oCircumstanceCount ).append("(String stepPageName) {\n" ).toString());
	// Every addCode argument is source text of the emitted method, not code run here; the header
	// must be written first and the closing brace last.
	ofua.addCode( "\t\t// Create a Code-Pega-List page\n");
	ofua.addCode( "\t\tClipboardPage pgSteps = tools.createPage(\"Code-Pega-List\", stepPageName );\n");
	ofua.addCode( "\t\tClipboardProperty pxResults = pgSteps.getProperty(\".pxResults\");\n");
	ofua.addCode( "\t\tClipboardPage pgStep;\n");
	ofua.addCode( "\t\t// Create a page to hold ordered flow entities\n");
	// This scratch page exists only while assembling; just the class name and flow type are copied
	// from the definition before the ordering function reads it and fills pyOrderedShapes on it.
	ClipboardPage pgOrderedFlow = tools.createPage("Rule-Obj-Flow", "");
	pgOrderedFlow.putString(".pyClassName", flowDefinitionPage.getString(".pyClassName"));
	pgOrderedFlow.putString(".pyFlowType", flowDefinitionPage.getString(".pyFlowType"));
	ofua.addCode( "\t\t// Call function to get ordered flow entities\n");
	// Links on first use through the call site cached in cell 0; a link failure surfaces here as
	// an unchecked error.
	callOrderedShapeInfoDetails(flowDefinitionPage, pgOrderedFlow);
	ClipboardProperty cpOrderedShapes = pgOrderedFlow.getProperty("pyOrderedShapes");
	ofua.addCode( "\t\t// Create a pxResult for each shape, exclude connectors (transitions)\n");
	// Shapes are written in the order this list holds them, so the runtime pxResults list keeps
	// that calculated order.
	Iterator iShapes = cpOrderedShapes.iterator();
	while( iShapes.hasNext() ) {
		 ClipboardProperty cpShape = (ClipboardProperty)iShapes.next();
		 ClipboardPage pgShape = cpShape.getPageValue();
		 String sShapeType = pgShape.getString(".pyFromMODefName");
		 // Connectors are skipped; a null shape type is not equal to the constant and is treated
		 // as a shape.
		 if (!"Transition".equals(sShapeType)) {
			 String sShapeClass = pgShape.getString(".pxObjClass");
			 String sMOId = pgShape.getString(".pyMOId");
			 String sMOName = pgShape.getString(".pyMOName");
			 // The id, class, coordinates and type are placed between quotes written here, but the
			 // escaped name and implementation get no added quotes, so whatever the escape call
			 // returns becomes the second argument verbatim.
			 sMOName = escapeName(sMOName);
			 String sMOImpl = pgShape.getString(".pyImplementation");
			 sMOImpl = escapeImplementation(sMOImpl);
			 String sXCoord = pgShape.getString(".pyCoordX");
			 String sYCoord = pgShape.getString(".pyCoordY");
			 // Each kept shape yields nine statements in the emitted method: create a page of the
			 // shape's class, set seven string properties on it, and add it to the results list.
			 ofua.addCode(new StringBuilder().append("\t\tpgStep = tools.createPage(\"" ).append(sShapeClass ).append("\", \"\");\n").toString());
			 ofua.addCode(new StringBuilder().append("\t\tpgStep.putString(\".pyMOId\", \"" ).append(sMOId ).append("\");\n").toString());
			 ofua.addCode(new StringBuilder().append("\t\t\tpgStep.putString(\".pyMOName\", " ).append(sMOName ).append(");\n").toString());
			 ofua.addCode(new StringBuilder().append("\t\t\tpgStep.putString(\".pyImplementation\", " ).append(sMOImpl ).append(");\n").toString());
			 ofua.addCode(new StringBuilder().append("\t\tpgStep.putString(\".pyCoordX\", \"" ).append(sXCoord ).append("\");\n").toString());
			 ofua.addCode(new StringBuilder().append("\t\tpgStep.putString(\".pyCoordY\", \"" ).append(sYCoord ).append("\");\n").toString());
			 ofua.addCode(new StringBuilder().append("\t\tpgStep.putString(\".pyFromMODefName\", \"" ).append(sShapeType ).append("\");\n").toString());
			 ofua.addCode("\t\tpxResults.add(pgStep);\n");
		 }
	}
	// The emitted method takes the result count from the list size at runtime, not from a count
	// kept here.
	ofua.addCode("\t\tpgSteps.getProperty(\".pxResultCount\").setValue(pgSteps.getProperty(\".pxResults\").size());\n");
	ofua.addCode("\t}\n");
	// A blank line separates this method from whatever the assembler writes next.
	ofua.addCode("\t\n");

  }

  //
  // Metadata for all cases of a unique RuleName
  //
  
  private static final String[] pzMetadataString = {
    "pzGetOrderedSteps",  //08-01-01_RuleName
    "RULE-UTILITY-FUNCTION FLOWFUA PZGETORDEREDSTEPS--(PUBLICAPI,CLIPBOARDPAGE) #20180713T133137.791 GMT",  //08-01-01_PRResId
    "08-01-01",  //08-01-01_Version
    "20180713T133137.791 GMT",  //08-01-01_PRCreationDT
    "Pega-ProcessEngine",  //08-01-01_PRRuleSet
    "Final"  //08-01-01_AvailState
  };

  /**
   * Returns the shared static array itself, so a caller that writes into it changes what later
   * calls see.
   */
  @Override
  public final String[] pzGetMetaData()
  {
      return pzMetadataString;
  }
  
  /**
   * Builds a new two-element array from entries 4 and 2 of the metadata, ruleset first and version
   * second, which is the reverse of their order in the metadata array.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns the Ruleset Name (0) and Version (1) specified for Unqualified
    // references from within this method
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  }
  
  
  //
  // Other code
  //

	private static void callOrderedShapeInfoDetails(final ClipboardPage poDefinition, final ClipboardPage poSteps) {
		// Cell 0 holds this call site; once it is linked, later calls skip the bootstrap entirely.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The bootstrap receives the lookup, function name, expected type and two strings
				// naming the library and signature; site rejects any target whose type is not
				// (ClipboardPage, ClipboardPage)void.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGetOrderedShapeInfo_Details", shapeInfoDetailsType(),
						"pega_processarchitect_pzprocessarchitect","pzGetOrderedShapeInfo_Details--(ClipboardPage,ClipboardPage)"), null);
			}
			catch (LinkageError error){
				// A link failure is cached too, so each later call rethrows the same error instead
				// of retrying.
				linked = Linkage.keep(0, null, error);
			}
		}
		// invokeExact needs the static argument and return types to match the target type exactly,
		// which is why both parameters are ClipboardPage and the call is used as a void statement.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(poDefinition, poSteps);
		}
		catch (Throwable thrown){
			// pass rethrows any throwable unchanged, checked ones included, without this method
			// declaring them.
			throw Linkage.pass(thrown);
		}
	}	
	
	/**
	 * Resolves the static linkFunction bootstrap once and caches it in cell 1, where all three
	 * call sites share it; reflective lookup failures become the matching LinkageError before
	 * caching.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);	
			}
			catch (ReflectiveOperationException e){
				linked = Linkage.keep(1, null, Linkage.failure(e));
			}
			catch (LinkageError error){
				linked = Linkage.keep(1, null, error);	
			}
		}
		return (MethodHandle) linked.get();
	}
	
	/**
	 * findStatic requires the bootstrap method to have exactly the type (Lookup, String,
	 * MethodType, Object[])CallSite.
	 */
	private static MethodType linkFunctionType() {
		MethodType mtFun;
		Class<?>[] ptypes;
		ptypes = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};	
		mtFun = MethodType.methodType(CallSite.class, ptypes);
		return mtFun;
	}
	
	private static MethodType shapeInfoDetailsType() {		
		Class<?>[] ptypes = new Class<?>[]{ClipboardPage.class, ClipboardPage.class};
		return MethodType.methodType(void.class, ptypes);
	}

	/**
	 * Links the escape function in cell 2 and returns its result for the name.
	 */
	private static String escapeName(final String poName) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote",stringToStringType(),"pega_rules_utilities","escapeSpecialCharsAndQuote--(String)"), null);
			}
			catch (LinkageError error){
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(poName);
		}
		catch (Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType stringToStringType() {
		MethodType mtFun;
		Class<?>[] ptypes;
		ptypes = new Class<?>[]{String.class};
        mtFun = MethodType.methodType(String.class, ptypes);		
        return mtFun;
	}
	
	/**
	 * Links the same escape function as escapeName, but in its own cell 3, so each site is linked
	 * and cached separately.
	 */
	private static String escapeImplementation(final String poImpl) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote",stringToStringType(),"pega_rules_utilities","escapeSpecialCharsAndQuote--(String)"), null);
			}
			catch (LinkageError error){
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(poImpl);
		}
		catch (Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}
	
	// Caches each linked call site (or its linkage failure) in its own cell
	private static final class Linkage {
		/**
		 * Four cells: 0 holds the shape-ordering site, 1 the bootstrap handle, and 2 and 3 the two
		 * escape sites; an empty cell means not linked yet.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
		private final Object value;
		private final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		/**
		 * A cached failure is rethrown on every access, so a site that failed to link never yields
		 * a value.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * pars[2] is the expected MethodType by argument position; any Error, including those from
		 * the two checks, propagates as is, while other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bmh, Object... pars) {
			Object callSite;
			try {
				callSite = bmh.invokeWithArguments(pars);
				if (!CallSite.class.isInstance(callSite)) throw new ClassCastException();
				if (!((CallSite)callSite).getTarget().type().equals(pars[2])) throw new WrongMethodTypeException();
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
			return callSite;
		}

		static Object constant(MethodHandle bmh, Object... pars) {
			Object value;
			try {
				if (bmh.type().parameterCount() < 2 || bmh.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				value = MethodHandles.identity((Class<?>)pars[2]).invoke(bmh.invokeWithArguments(pars));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
			return value;
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the error type follows the exception
		 * type and defaults to IncompatibleClassChangeError, so a NoSuchMethodException without a
		 * cause becomes a NoSuchMethodError caused by that exception.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			final Throwable cause = thrown.getCause();
			if (cause instanceof LinkageError) {
				return (LinkageError)cause;
			}
			LinkageError le = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				le = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				le = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				le = new NoSuchFieldError(thrown.getMessage());
			le.initCause(cause != null? cause: thrown);
			return le;
		}

		/**
		 * T is inferred as RuntimeException at each call site, so the unchecked cast lets a
		 * checked throwable escape; the return type only lets callers write throw, and the method
		 * never returns.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T)e;
		}

		/**
		 * compareAndSet stores only into an empty cell and the stored value is read back, so
		 * threads racing to link all use the first stored result and later ones are dropped.
		 */
		static Linkage keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}
	}
	
}
