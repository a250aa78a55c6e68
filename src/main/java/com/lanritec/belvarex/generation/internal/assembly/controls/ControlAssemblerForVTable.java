package com.lanritec.belvarex.generation.internal.assembly.controls;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupportFactory;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.controls.ControlAssembly;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.ui.UIControlsStructuredParameters;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Assembles the Java code for a single control from its cell configuration and its parent section.
 */
public class ControlAssemblerForVTable extends Assembler implements JavaGenerator
{
	/**
	 * Builds the Java source of a single control's stream builder for a cell, using the section
	 * page that holds it.
	 */
	private static final String        VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper     oLog    = new LogHelper(ControlAssemblerForVTable.class);

	// reference to context object
	private PublicAPI                  tools   = null;
	private FirstUseAssembler          controlFUA;
	private AssemblyStreamSupport      assembler;
	private String                     uiElement;
	
	private ClipboardPage              cellPage;
	private ClipboardPage              mergedPage;
	private ClipboardPage              sectionPage;
	private ClipboardProperty          modePage;
	private boolean				   bLocalize;
	
	/**
	 * Constructor
	 *
	 * @param ctrlFUA
	 *            the FirstUseAssembler for this control object
	 */
	public ControlAssemblerForVTable(FirstUseAssembler ctrlFUA)
	{
		super((Assembler) ctrlFUA);
		controlFUA = ctrlFUA;

		// if runtime is active, set up constants
		PRThread thisThread = ThreadContainer.get();
		if (thisThread != null)
		{
			tools = thisThread.getPublicAPI();
		}	

	}
	
	/**
	 * Hash is MD5 over the rule key plus its update time, written as unsigned hex without leading
	 * zeros. If MD5 or UTF-8 is unavailable it falls back to String.hashCode, which may be
	 * negative.
	 */
	private String generateUniqueHash(){
		String uniqName =
				getDefinition().getString("pzInsKey") + "_" +
				getDefinition().getStringIfPresent("pxUpdateDateTime");
		String streamHash = "";
		try
		{
			MessageDigest digest;
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(uniqName.getBytes("UTF8"));

			streamHash = (new BigInteger(1, digest.digest())).toString(16);
		}
		catch (NoSuchAlgorithmException e)
		{
			streamHash = String.valueOf(uniqName.hashCode());
		}
		catch (UnsupportedEncodingException e)
		{
			streamHash = String.valueOf(uniqName.hashCode());
		}
		
		return streamHash;
	}

	@Override
	public String getLocalParametersName()
	{
		return null;
	}

	@Override
	public String getPagesAndClassesName()
	{
		return null;
	}

	@Override
	public String getParametersName()
	{
		return null;
	}

	@Override
	public String getDefinedPrimaryPageClass()
	{
		return null;
	}

	@Override
	public String getInterfaceName()
	{
		return "StreamBuilder, FUASupport, FUAReusable";
	}

	@Override
	public String getConstructorBody()
	{
		// The generated constructor resets all runtime fields through the same method that reused
		// instances call.
		return "\t\tcleanForReuse(aContext);\n";
	}
	
	/**
	 * Calls to the previous instance of the rule are not generated.
	 * 
	 * @param aMethodName
	 *            the method name
	 * @param aKeys
	 *            the keys
	 */
	@Override
	public void methodCall(String aMethodName, ExpressionMap aKeys)
	{
	}

	/**
	 * Write the method header to the main source code.<br>
	 * Take into account that we are in line-by-line directive mode assembler where code has to be written outside of the method body
	 * (e.g. header of the method with emitMethod() and emitMethodComplete() methods)
	 */
	@Override
	public void methodHeader()
	{
		emitln("public void execute(ClipboardPage runTimeParamPage) {").increaseIndent();
	}

	/**
	 * Column number identifying the variety of the method access modifier.
	 * 
	 * @param aKeys
	 *            the keys
	 * @return the byte
	 */
	@Override
	public byte methodAccess(ExpressionMap aKeys)
	{
		return 0;
	}

	/**
	 * Writes the body of the execute method, which generates the control code.
	 * 
	 * @param aCircumstanceCount
	 *            number of circumstances
	 */
	@Override
	public void methodBody(int aCircumstanceCount)
	{
		// The stream hash must be set before any control code is generated, because the UI
		// assembly uses it.
		IAssemblyStreamSupport ctrlStreamBuilderAssembler = AssemblyStreamSupportFactory.getComponentAssembly("Rule-Obj-Property", new StreamBuilderAssembler(this));

		ctrlStreamBuilderAssembler.getUIAssembly().setStreamHash(generateUniqueHash());
		assembler = (AssemblyStreamSupport) ctrlStreamBuilderAssembler;

		// Generate the control within a stack frame on the section page.
		PRStackFrame stackFrame = ((PegaAPI)tools).pushStackFrame(tools.getParameterPage(), sectionPage, true, false,
												    			  PRStackFrame.Type.GET_STREAM,
												   			 "Rule-HTML-Property", "controlAssembler");
		try
		{
			// make sure we set this up before generating any control code
			String uiElement = UIControlsStructuredParameters.getUIElementFromCellPage(mergedPage);
			// Declares the variables that every control's code relies on, so it must come before
			// generateControl.
			generateVariablesUsedInAllControls(uiElement);

			
			ControlAssembly controlAssembly = getControlAssembly();

			// The buffer is never read; generateControl writes its output through the assembler.
			StringBuffer s = new StringBuffer();

			controlAssembly.generateControl(cellPage, mergedPage, s, null, bLocalize);
		}
		finally
		{
			((PegaAPI) tools).popStackFrame(stackFrame, false);
		}
	}
	
	private void generateVariablesUsedInAllControls(String uiElement){
		
		// The generated code assumes pyModes holds at least two mode pages and that
		// runTimeParamsPage exists.
		emitln("ClipboardProperty modesProp = runTimeParamPage.getProperty(\"pyModes\");");
		emitln("ClipboardPage modePageData1 = modesProp.getPageValue(1);")
		.emitln("ClipboardPage modePageData2 = modesProp.getPageValue(2);")
		.emitln("ClipboardPage paramPage = runTimeParamPage.getPage(\"runTimeParamsPage\");")
		.emitln("String sectionUniqueHash = paramPage.getString(\"pxUniqueStreamHash\");")
		.emitln("String ctrlRunTimeSecStreamName = paramPage.getString(\"pySection\");")
		.emitln("boolean localize = paramPage.getBoolean(\"bLocalize\");")
		.emitln("String cellId = paramPage.getString(\"pyCellId\");")
		.emitln("String controlUniqueHash = sectionUniqueHash + uniqueCounter + cellId;")
		.emitln("String propName = runTimeParamPage.getString(\"pyValue\");")
		.emitln("if(\"true\".equals(paramPage.getString(\"isValueList\"))){")
		.emitln("propName = paramPage.getString(\"pzPLPropName\");")
		.emitln("}")
		.emitln("boolean isDisplayTextWithParam = false;")
		.emitln("String displayTextParamName = \"\";")
		.emitln("String displayTextParamValue = \"\";")
		.emitln("if(propName.startsWith(\"param.\") || propName.startsWith(\"Param.\")){")
		.emitln("displayTextParamName = propName.substring(propName.indexOf(\".\")+1);")
		.emitln("displayTextParamValue = tools.getLocalizedTextForString(\"pyCaption\",tools.getParamValue(displayTextParamName));")
		.emitln("isDisplayTextWithParam = true;")
		.emitln("propName = \"\";")
		.emitln("}")
		.emitln("if(\"\".equals(propName)){");
		
		// Only label and text elements get a default property; for others propName stays empty.
		if ("label".equals(uiElement)) {
			emitln("propName = \".pyTemplateDisplayText\";");
		} else if ("text".equals(uiElement)) {
			emitln("propName = \".pyTemplateInputBox\";");
		}
		
		emitln("}")
		.emitln("int maxLength = paramPage.getInteger(\"propMaxLength\");")
		.emitln("String ctrlMaxChars = modePageData1.getStringIfPresent(\"pyMax\");")
		.emitln("if(ctrlMaxChars != null && !ctrlMaxChars.equals(\"\")){")
		.emitln("if(maxLength <= 0) {")
		.emitln("maxLength = Integer.parseInt(ctrlMaxChars);")
		.emitln("}")
		.emitln("}")
		.emitln("String pyOnInput = paramPage.getString(\"pyOnInput\");")
		.emitln("String pyEditValidate = paramPage.getString(\"pyEditValidate\");")
		.emitln("String pyStringType = paramPage.getString(\"pyStringType\");")
		.emitln("String automationId = \"\";")
		
		.emitln("String ctrlLabelFieldValue = paramPage.getString(\"CtrlLabelFieldValue\");")
		.emitln("if(ctrlLabelFieldValue != null && !\"\".equals(ctrlLabelFieldValue)) {")
		.increaseIndent()
		.emitln("tools.putParamValue(\"CtrlLabelFieldValue\", ctrlLabelFieldValue);")
		.decreaseIndent()
		.emitln("}");
		
		}
	
	private ControlAssembly getControlAssembly() {
        String mAssemblyPageName = getGlobalUniqueID("GenJava");
        // The temporary page carries the assembler to the ControlAssembly and is removed right
        // after construction.
        ClipboardPage pyGenJava = tools.createPage("Code-Pega-GeneratedJava", mAssemblyPageName);
        pyGenJava.putObject("pyFUAInstance", assembler);

        ControlAssembly controlAssembly = new ControlAssembly(assembler, pyGenJava, true);
        pyGenJava.removeFromClipboard();

        return controlAssembly;
	}

	
	/**
	 * Do not write anything at all if the current rule is absent (in the ruleset).
	 * 
	 * @param aMsgDescr
	 *            a message to be put into generated code
	 */
	@Override
	public void methodAbsent(String aMsgDescr)
	{
		// no op;
	}
		/**
		 * This method adds a cleanForReuse to the generated Java file.
		 */
		private void addCleanForReuseMethod()
		{
			// cleanForReuse goes to the support section of the class, so focus is restored at the
			// end.
			focusOnSupport();

			// provide features of FUAReusable
			increaseIndent().emitln("/**").emitln(" * This is the cleanForReuse from the WhenAssembler").emitln(" */");

			emitln("public void cleanForReuse(PegaAPI aContext) {").increaseIndent();
			emitln("tools = (StreamBuilderToolKit)aContext;");
			emitln("pega = (com.lanritec.belvarex.priv.runtime.PegaStreamAPI)aContext;");
			// Add the stream stuff
			emitln("if( pega != null ) {\n\t\tpzAuto = pega.getAutoStreamRuntime();").increaseIndent();
			emitln("pzSection = pzAuto.getSection();");
			emitln("pzLayout = pzSection.getLayout();");
			emitln("pzCell = pzLayout.getCell();");
			emitln("pzControl = pzCell.getControl();");
	
			emitln("pzPackageRuntime = pega.getPackageRuntime();");
			decreaseIndent().emitln("} else {").increaseIndent();
			emitln("pzSection = null;");
			emitln("pzAuto = null;");
			emitln("pzLayout = null;");
			emitln("pzCell = null;");
			emitln("pzControl = null;");
	
			emitln("pzPackageRuntime = null;");
			decreaseIndent().emitln("}");
	
			// close out the method
			decreaseIndent().emitln("}").decreaseIndent();
			restoreFocus();
		}

		/**
		 * Write the method footer and comment to the main source code.<br>
		 * Take into account that we are in line-by-line directive mode assembler where code has to be written outside of the method body
		 * (e.g. footer of the method with emitMethod() and emitMethodComplete() methods)
		 */
		@Override
		public void methodFinish()
		{
			// Closes the execute method opened by methodHeader; the imports below are needed by
			// the generated class.
			decreaseIndent().emitln("}");

			addImport("com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderSection");
			addImport("com.lanritec.belvarex.priv.runtime.PegaStreamAPI");
			addImport("com.lanritec.belvarex.pub.generator.*");
			addImport("com.lanritec.belvarex.jsptags.TagTools");
			addImport("com.lanritec.belvarex.priv.runtime.jsp.StreamBuilderBase");

			addImport("com.lanritec.belvarex.priv.runtime.IActionRequest");
			addImport("com.lanritec.belvarex.priv.runtime.IActionRequestRegistrar");
			addImport("com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime");
			addImport("java.io.*");
			addImport("java.util.*");
			addImport("javax.servlet.*");
			addImport("javax.servlet.http.*");
			addImport("javax.servlet.jsp.*");
			addImport("com.lanritec.belvarex.pub.runtime.ControlUtilities");
			addImport("com.lanritec.belvarex.pub.clipboard.ClipboardPage");
			addImport("com.belvarex.generated.*");
			generateInit();
			generateDestroy();

			emitln("public boolean isDirectiveStream() {").increaseIndent();
			emitln("return true;");
			decreaseIndent().emitln("}");

			addCleanForReuseMethod();
		}

	/**
	 * Calls to the previous version of the current method are not generated.
	 * 
	 * @param aMethodName
	 *            the method name
	 */
	@Override
	public void methodCallVersion(String aMethodName)
	{
	}

	/**
	 * No versioned method header is generated.
	 * 
	 * @param aVersion
	 *            the version
	 * @return null
	 */
	@Override
	public String methodVersionHeader(int aVersion)
	{
		return null;
	}

	/**
	 * No versioned method footer is generated.
	 * 
	 * @param aVersion
	 *            the version
	 */
	@Override
	public void methodVersionFinish(int aVersion)
	{
	}

	@Override
	public void methodInit()
	{
		// cellPage comes from the input config of this control
		mergedPage = getDefinition();
		// Default cell page from the merged definition; replaced below when a section page is
		// found.
		cellPage = mergedPage.getPage("ctrlConfigPage");
		// sectionPage can be null, but we should attempt to load one
		String sectionInsKey = mergedPage.getString("pxControlSectionInsKey");
		// An empty key means no stored section, so the current step page is used. If the database
		// open fails, the error is logged and sectionPage stays null.
		if(!"".equals(sectionInsKey)){
			try {
				sectionPage = tools.getDatabase().open(sectionInsKey,false,false,false, null);
			} catch (DatabaseException e) {
				oLog.error("Unable to open object by handle for inskey:"+sectionInsKey+e.getMessage(),e);
			}
		}else{
			sectionPage = tools.getStepPage();
		}
		if (sectionPage != null)
		{
			String cellPath = mergedPage.getString("pxControlCellPath");
			ClipboardProperty controlCellProp = null;
			controlCellProp = sectionPage.getIfPresent(cellPath);
			// Fallback order when the cell path is missing: the SectionPage page, then the step
			// page if its top-level page holds the path.
			if(controlCellProp == null){
				// The real section page may be stored in the SectionPage page, which we can
				// try to obtain.
				ClipboardPage tempSectionPage = tools.findPage("SectionPage",true);
				if (tempSectionPage != null){
					sectionPage = tempSectionPage;
				}else{
					// otherwise use the step page if its top level page holds the cell path
					ClipboardProperty tempControlCellProp = tools.getStepPage().getTopLevelPage().getIfPresent(cellPath);
					if(tempControlCellProp != null){
						sectionPage = tools.getStepPage();
					}
				}
				// The cell path is resolved against the top-level page, not the section page
				// itself.
				controlCellProp = sectionPage.getTopLevelPage().getIfPresent(cellPath);
				if(controlCellProp == null){
					ClipboardProperty tempControlCellProp = tools.getStepPage().getTopLevelPage().getIfPresent(cellPath);
					if(tempControlCellProp != null){
						sectionPage = tools.getStepPage();
						controlCellProp = sectionPage.getTopLevelPage().getIfPresent(cellPath);
					}
				}
				if(controlCellProp == null){
					oLog.debug("CellPath (%s) SectionPage (%s)",cellPath,sectionPage.getReference());
					// No candidate page holds the cell path, so generation stops instead of using
					// the wrong cell.
					throw new PRRuntimeException("Cell page can't be found due to mismatch between path stored in pxControlCellPath and section page");
				}
			}
			cellPage = controlCellProp.getPageValue();
		}
		uiElement = UIControlsStructuredParameters.getUIElementFromCellPage(mergedPage);
		// Localization is always on for controls built here.
		bLocalize = true;
	}

	@Override
	public void methodClose()
	{
	}
	@Override
	public void addClassHeader(StringBuffer aCode)
	{
		aCode.append("public class ").append(((FUAManagerImpl) getManager()).mJavaName);

		aCode.append(" extends StreamBuilderSection");

		aCode.append(" implements ControlBuilder, FUASupport, FUAReusable, WebAllowable {\n");
		aCode.append("\tprivate static final LogHelper  oLog = new LogHelper(\"").append(getLogHelperKey()).append("\");\n");
		// This reads the assembler set in methodBody, so the class header must be built after
		// methodBody has run.
		aCode.append("\tprivate final int uniqueCounter = "+assembler.getUIAssembly().getUnitqueCounter()+";\n");
		aCode.append("private IControlRuntimeUtilities controlRuntimeUtilities = null;\n");
		
		aCode.append("public void execute() {\n");
		aCode.append("\tthrow new PRRuntimeException(\"Unsupported Method\");\n");
		aCode.append("}\n\n");
		
		aCode.append("public ").append(((FUAManagerImpl) getManager()).mJavaName);
		aCode.append("(com.lanritec.belvarex.priv.PegaAPI aContext) {\n");
		aCode.append("\t\tcleanForReuse(aContext);\n");	
		aCode.append("controlRuntimeUtilities = tools.getControlUtilities();\n");
		aCode.append("}\n\n");
		
		aCode.append("\t public boolean isAllowedInWeb() {\n");
		String objClass = getDefinition().getString("pxObjClass");
		// Only list and summary views read pyIsWebEnabled; every other rule class is always
		// allowed in web.
		if (!"Rule-Obj-ListView".equals(objClass) && !"Rule-Obj-SummaryView".equals(objClass)) {
			aCode.append("\t\t return true");
		}
		else {
			String isWebEnabled = getDefinition().getString("pyIsWebEnabled");
			aCode.append("\t\t return ").append(StringUtils.interpretBoolean(isWebEnabled));
		}
    	aCode.append(";\n\t}\n");
	}

}
