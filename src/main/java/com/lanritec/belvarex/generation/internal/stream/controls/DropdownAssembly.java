/*
 * Generates Java source, through the inherited assembler, that renders a dropdown control for one
 * layout cell. generateDropdown emits a runtime branch: when templating is on, it records the
 * cell's metadata between startTemplateGeneration and endTemplateGeneration; otherwise it hands
 * the cell to an external pzGenerateDropdown function. For deferred or lazy loading,
 * generateLoadModeDataConfig emits an action request and a string literal that holds a JSON-style
 * array describing the list source. pzBuildListParams supplies the parameter-object entries of
 * that array. Emitted code refers to locals declared earlier in the same generated block, such as
 * ddPropRef, so the order of the emit calls matters.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Relies on members inherited from AbstractControlAssembly: the assembler that receives emitted
 * code, the tools object used for parameters, and the gen and register helpers that write
 * metadata.
 */
public class DropdownAssembly extends AbstractControlAssembly{

    /**
     * Keeps no state of its own; both arguments go to AbstractControlAssembly.
     */
    public DropdownAssembly( AssemblyStreamSupport aAssembler, ClipboardPage aPyGenJava)
    {
        super(aAssembler, aPyGenJava);
    }

    private final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: DropdownAssembly.java 207795 2016-08-15 15:09:51Z jdoe $");
    private static final LogHelper oLog = new LogHelper(DropdownAssembly.class);
    /**
     * Uses the shared category name SectionStreamAssembly, so the per-cell debug line in
     * generateDropdown is logged under that category rather than under this class.
     */
    private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

    /**
     * These are the recognized values of .pyListDataSource.pyListSource. An empty value is handled
     * like SOURCE_PROP (associated properties) in every branch that tests for it.
     */
    private static final String SOURCE_DATAPAGE  = "datapage";
    private static final String SOURCE_PAGELIST  = "pageList";
    private static final String SOURCE_RD       = "reportdefinition";
    private static final String SOURCE_PROP       = "associated";

    /**
     * These are property names read from mode, cell and data-source pages. PX_DROPDOWN is the
     * template name passed to endTemplateGeneration.
     */
    private static final String PYDATAPAGE      = "pyDataPage";
    private static final String PYLISTDATASOURCE = "pyListDataSource";
    private static final String PYDATAPAGEPARAMS = "pyDataPageParams";
    private static final String PX_DROPDOWN = "pxDropdown";
    private static final String PYUSERDATA = "pyUserData";

    /**
     * @param cellPage cell page
     * @param modePropIter iterator for mode pages
     * @param bLocalize whether captions are localized
     */
    public void generateDropdown(ClipboardPage cellPage,Iterator modePropIter, boolean bLocalize) {

        // Logs the cell's clipboard reference once for each generated dropdown.
        oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + cellPage.getReference());

        ClipboardProperty modeProp;
        ClipboardPage modePage1 = null;
        ClipboardPage modePage2 =null;

        // Only the first mode page is taken here. The iterator is left in place so that a second
        // mode page, if any, can be read near the end for read-only or label metadata.
        if (modePropIter.hasNext()){
            modeProp = (ClipboardProperty) modePropIter.next();
            modePage1 = modeProp.getPageValue();

        }

        String strPropName = cellPage.getString("pyValue");
        String pyNoSelectionText = "";


        String pyControlLoadMode = modePage1.getString("." + PYLISTDATASOURCE+".pyListLoadMode");
        boolean pyNoSelection = modePage1.getProperty("." + PYLISTDATASOURCE +".pyHasNoSelection").toBoolean();
        String pyDataSource = modePage1.getStringIfPresent("." + PYLISTDATASOURCE +".pyListSource");

        // Datapage and associated-property sources take the template path even in offline
        // templates. Every other source, an empty one included, also needs the generated offline
        // check to be false; otherwise the generated code falls into the else branch emitted at
        // the end.
        if (SOURCE_DATAPAGE.equals(pyDataSource) || SOURCE_PROP.equals(pyDataSource)) {
            assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y'){").increaseIndent();
        } else {//other data sources
            assembler.emitln("boolean isOffline = pega_uiengine_offlinesupport.pzIsForOfflineTemplate();");
            assembler.emitln("if(pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y' && !isOffline){").increaseIndent();
        }

        // Everything emitted from here until endTemplateGeneration forms the templated branch.
        startTemplateGeneration();

        assembler.emitln("String repeatIndx = \"\";");

        //Create a local metadata for the cell
        assembler.getUIAssembly().emitNewMetadataInstance(PYUSERDATA);

        genPropInCellPage(UIComponentConstants.PYAUTOMATIONID.getNormalizedName(), getAccessHonoredTestId(cellPage.getString("pyAutomationID"), true));
        genPropInCellPage("pyValue",quoteStr(strPropName));

        //Captions
        registerPropertyReference(modePage1, strPropName, ".pyCaption", bLocalize, null);//gen static

        //pyTooltip
        String pyTooltip = modePage1.getStringIfPresent("pyTooltip");
        // A null or empty tooltip skips this block. The generated local is declared empty first.
        // Its name is passed as the last argument to registerPropertyReference and then to
        // genPropInCellPage, so the generated code refers to that same variable.
        if(pyTooltip != null && !pyTooltip.equals("")){
            assembler.emitln("String pyTooltip=\"\";");
            registerPropertyReference(modePage1, pyTooltip, ".pyTooltip", bLocalize , "pyTooltip");
            genPropInCellPage(UIComponentConstants.PYTOOLTIP.getNormalizedName(),"pyTooltip");
        }

        //pyUserData will always be a page on the clipboard so no need to generate checks on whether this property is set.
        //pyHelperText
        String ctrlHelperTextType = modePage1.getStringIfPresent("pyHelperTextType");
        // Uses the same declare-then-register pattern as the tooltip, and runs only for a
        // non-empty helper text type.
        if(ctrlHelperTextType != null && !"".equals(ctrlHelperTextType)){
            assembler.emitln("String pyHelperTextType=\"\";");
            registerPropertyReference(modePage1, ctrlHelperTextType, ".pyHelperTextType", bLocalize , "pyHelperTextType");
            genPropInCellPage(UIComponentConstants.PYHELPERTEXTTYPE.getNormalizedName(),"pyHelperTextType");
        }


        // pyUserData is read straight from the cell page without a presence check. A non-empty
        // pyDefaultValue is emitted only inside a generated offline-template branch.
        ClipboardPage pg_userData  = cellPage.getProperty(PYUSERDATA).getPageValue();
        String defaultValue        = pg_userData.getString("pyDefaultValue");

        if (!"".equals(defaultValue)) {
            //Replace double quotes with single quotes.
            defaultValue = defaultValue.replace("\"", "\'");
            // The double quotes have already been turned into single quotes, so a default of say
            // "hi" is registered as say 'hi'. Localization is passed as false here, whatever
            // bLocalize is.
            assembler.emitln("boolean is4Offline = pega_uiengine_offlinesupport.pzIsForOfflineTemplate();");
            assembler.emitln("if(is4Offline) {");
            assembler.emitln("String defaultValue=\"\";");
            registerPropertyReference(modePage1, defaultValue, "defaultValue", false, "defaultValue");
            genPropInModePage(1,"defaultValue", "defaultValue");
            assembler.emitln("}");
        }


        // Generate NoSelection Config
        genPropInModePage(1,"pyHasNoSelection","\""+ pyNoSelection + "\"");

        // The no-selection text is looked up only when the flag is on. A missing value (null)
        // emits nothing, while an empty string still emits. It uses the same .pyCaption reference
        // type as the caption.
        if (pyNoSelection) {
            pyNoSelectionText  = modePage1.getStringIfPresent("." + PYLISTDATASOURCE +".pyNoSelectionText");
            if(pyNoSelectionText != null){
                assembler.emitln("String pyNoSelectionText=\"\";");
                registerPropertyReference(modePage1, pyNoSelectionText, ".pyCaption", bLocalize , "pyNoSelectionText");
                genPropInModePage(1,"pyNoSelectionText" ,"pyNoSelectionText");
            }
        }


        // ddPropRef captures the active page reference at runtime. generateLoadModeDataConfig
        // later emits it as the Name parameter for these same source types, so this declaration
        // must come before that call.
        if ("".equals(pyDataSource) || SOURCE_PROP.equals(pyDataSource)) {
            //Condition for Associated Properties list sources
            assembler.emitln("String ddPropRef = tools.getActive().getReference();");
        }

        //generate client validation attributes
        assembler.emitln("String clientValidationAttributes = pzAuto.getCell().getClientValidationAttributes(pyOnInput, pyEditValidate, " +
                        "pyStringType,pegaValidation.toString());");

        registerErrorMessages(1,strPropName);

        genPropInModePage(1,UIComponentConstants.PYCLIENTVALIDATIONATTRIBUTES.getNormalizedName(),"clientValidationAttributes");

        //pyID is the last segment of the property name
        String updatedPropName =  strPropName.substring(strPropName.lastIndexOf(".")+1);
        // Takes the text after the last dot, so ".Customer.Name" gives "Name". A path with no dot
        // makes lastIndexOf return -1, so substring(0) keeps the whole path.
        genPropInModePage(1, "pyID",quoteStr(updatedPropName));

        genPropInModePage(1, "pyControlLoadMode",quoteStr(pyControlLoadMode));

        // Only these two load modes need the action-request and data-config block; any other mode
        // emits only pyControlLoadMode.
        if ("deferload".equals(pyControlLoadMode) || "lazyload".equals(pyControlLoadMode)) {
            generateLoadModeDataConfig(modePage1, cellPage);
        }

        // listSourceDataGenerated is "true" while list-source, disable/required, size, style,
        // action and read-only metadata are generated. It is reset to an empty string right after
        // that span.
        tools.putParamValue("listSourceDataGenerated", "true");
        generateListSourceMetadata(cellPage, modePage1,bLocalize);

        // Determine if we should disable or require the control
        registerDisabledAndRequiredWhen(modePage1, 1,false);

        String pySpecifySize = modePage1.getStringIfPresent("pySpecifySize");
        genPropInModePage(1,"pySpecifySize",quoteStr(pySpecifySize));

        // Width and units are emitted only for custom sizing, while pySpecifySize itself is always
        // emitted, quoted.
        if("custom".equals(pySpecifySize)){
            genPropInModePage(1,"pyWidth",quoteStr(modePage1.getString("pyWidth")));
            genPropInModePage(1,"pyWidthUnits",quoteStr(modePage1.getString("pyWidthUnits")));
        }

        // The style name is lowercased before classStr and quoting.
        genPropInModePage(1, UIComponentConstants.PYSTYLENAMEOTHER.getNormalizedName(),quoteStr(classStr(modePage1.getString("pyStyleNameOther").toLowerCase())));

        //Metadata to be generated for pyActionString
        generateMetaDataForActionString(cellPage,modePage1,bLocalize,1);

        //Generate read-only/label metadata from the second mode page, if present
        if (modePropIter.hasNext()) {

            modeProp = (ClipboardProperty) modePropIter.next();
            modePage2 = modeProp.getPageValue();
            generateMetaDataforReadonlyOrLabel(cellPage,modePage2,bLocalize);
        }


        // remove temporary param value.
        tools.putParamValue("listSourceDataGenerated", "");


        //Evaluate the pyUseAccessibleDropdown when rule at runtime
        assembler.emitln("\n\t\t\t Boolean pyUseAccessibleDropdown = com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega,\"pyUseAccessibleDropdown\",null,false);");
        // The generated code evaluates the when rule at runtime. Appending an empty string turns
        // the Boolean into its text for the metadata.
        genPropInModePage(1,"pyUseAccessibleDropdown","pyUseAccessibleDropdown+\"\"");

        //Check whether a change behavior is configured
        ClipboardProperty behaviorProp;
        ClipboardPage pgBehavior;
        boolean hasChangeEvent = false;
        // Scans the behaviors for the first one whose pyEvent is exactly change and stops there.
        // An empty list leaves hasChangeEvent false.
        behaviorProp = modePage1.getProperty("pyBehaviors");
        if (behaviorProp.size()>0){
            for (Iterator behaviorPropIter = behaviorProp.iterator(); behaviorPropIter.hasNext();){
                ClipboardProperty cpbehavior = (ClipboardProperty) behaviorPropIter.next();
                pgBehavior = cpbehavior.getPageValue();
                String eventName = pgBehavior.getString("pyEvent");
                if ("change".equals(eventName)){
                    hasChangeEvent = true;
                    break;
                }
            }
        }

        genPropInModePage(1,"hasChangeEvent" , quoteStr( hasChangeEvent+""));

        String pySelectionButtonLabel = modePage1.getStringIfPresent("pySelectionButtonLabel");
        // The button label follows the declare-then-register pattern with .pyButtonLabel as the
        // reference type; only null skips it.
        if(pySelectionButtonLabel != null){
            assembler.emitln("String pySelectionButtonLabel=\"\";");
            registerPropertyReference(modePage1, pySelectionButtonLabel, ".pyButtonLabel", bLocalize,"pySelectionButtonLabel");//gen static
            genPropInModePage(1 ,"pySelectionButtonLabel","pySelectionButtonLabel");
        }

        // Closes the template branch opened by startTemplateGeneration, naming the pxDropdown
        // template and the first mode page.
        endTemplateGeneration(PX_DROPDOWN, modePage1,true);

        // The else branch runs when templating is off, or, for other sources, in offline
        // templates. It passes the cell, the first mode page, a fresh StringBuffer, the
        // localization flag and pyGenJava to the external function.
        assembler.decreaseIndent().emitln("} else {").increaseIndent();

        TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzGenerateDropdown", new Object[]{cellPage,modePage1,new StringBuffer(),bLocalize,pyGenJava});

        assembler.decreaseIndent().emitln("}");

    }

    /**
     * For generating Metadata for Onrefresh and Ondemand
     * @param modePage1
     * @param cellPage
     */
    private void generateLoadModeDataConfig(ClipboardPage modePage1,ClipboardPage cellPage){

        // Collects any text that the parameter-page builder calls append. After the source
        // branches, a non-empty result becomes cell refresh metadata unless pyDisableRefresh is
        // "true".
        StringBuffer whenCondition  = new StringBuffer();

        String pyDataSource = modePage1.getStringIfPresent("." + PYLISTDATASOURCE+".pyListSource");
        ClipboardPage dsPage = getDataSourcePage(pyDataSource, modePage1);

        // Emits a braced block so that actionRequest and dataConfig stay local to it. The request
        // always names pzGetDropdownOptions as its activity and is registered at the end of the
        // block.
        assembler.emitln("{").increaseIndent();
        assembler.emitln("com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest = pzAuto.getActionRequest();");
        assembler.emitln("actionRequest.registerFixedParameter(\"pyActivity\", \"pzGetDropdownOptions\");");
        String pySourceName = "", pyValueProp = "";
        
        String pyCaptionProp = "";
        String pyOptionTooltip = "";
        String pyGroupProp = "";
        String pyGroupOrder = "";
        boolean pyIsValidDataPage = false;
        boolean pyHasDPParam = false;
        // Only the exact string "true" enables caching; any other value, empty included, puts
        // "false" into the data config.
        boolean pyEnableCache = "true".equals(modePage1.getString("." + PYLISTDATASOURCE+".pyEnableCaching"));
        boolean pyDisableRefresh = false;
        boolean pyHasGroupProp = false;

        // With no data-source page, every value below keeps its empty default, and the group order
        // stays empty rather than asc.
        if (dsPage != null){
            pySourceName = dsPage.getString("pySourceName");

            pyDisableRefresh = "true".equals(dsPage.getString("pyDisableRefresh"));
            pyOptionTooltip =  dsPage.getString("pyTooltip");
            pyHasGroupProp = "true".equals(dsPage.getString("pyEnableGrouping"));
            pyGroupProp = dsPage.getString("pyGroupLabel");
            pyGroupOrder = dsPage.getString("pyGroupOrder");

            // A null or empty group order defaults to ascending.
            if(pyGroupOrder == null || "".equals(pyGroupOrder) )pyGroupOrder="asc";
            
            pyValueProp = dsPage.getString("pyValue");
            pyCaptionProp = dsPage.getString("pyPrompt");
		

            // The caption property falls back to the value property when no prompt is set.
            if ("".equals(pyCaptionProp)){
                pyCaptionProp = pyValueProp;
            }

        }
        
        // Grouping counts only when it is enabled and a group label property is named.
        boolean hasGroupBy = pyHasGroupProp && !"".equals(pyGroupProp);

        // dataConfig is text that will sit inside a Java string literal in generated code. Each
        // Java literal \\\" here becomes \" in the emitted source and a plain quote at runtime.
        // For an associated source with caching off, the runtime value is ["AP","false"].
        String dataConfig = "[";

	   // Associated and empty sources use fixed label and value properties and add only the type
	   // marker. They take the Name parameter from ddPropRef, declared by generateDropdown. Later
	   // steps add no caption, value, tooltip, group or parameter entries for them.
	   if ("".equals(pyDataSource) || SOURCE_PROP.equals(pyDataSource)) {
	    	//Condition for Associated Properties list sources
            
            pyCaptionProp = ".pyLabel";
            pyValueProp = ".pyFieldValue";

            dataConfig += "\\\"AP\\\""; // add List Source Type to dataConfig
            assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Mode\",\"Property\");");
            assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Name\",ddPropRef);");

	   } else if (SOURCE_PAGELIST.equals(pyDataSource)) {
		    // For page lists the array runs: CB, source name, transform name, pre-activity name.
		    // Each name is added only when its run flag is true and the name is non-empty.
		    // Otherwise a blank keeps the later positions fixed.
		    String pyDTName = dsPage.getStringIfPresent("pyDTName");
		    String pyListPreActivity = dsPage.getStringIfPresent("pyListPreActivity");

            dataConfig += "\\\"CB\\\""; // add List Source Type to dataConfig
            assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Mode\",\"ClipboardPage\");");
            assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Name\",\""+pySourceName+"\");");

            dataConfig += ",\\\""+ pySourceName+"\\\"";
            
            boolean pyRunPreActivity = dsPage.getProperty("pyRunPreActivity").toBoolean();
            boolean pyRunPreDT = dsPage.getProperty("pyRunPreDT").toBoolean();

        	pyIsValidDataPage = dsPage.getProperty("pyIsValidDataPage").toBoolean();
        	pyHasDPParam = dsPage.getProperty("pyHasDPParam").toBoolean();

	        if (pyRunPreDT && pyDTName != null && !"".equals(pyDTName)){
                // add DT Name to dataConfig
	            dataConfig += ",\\\""+pyDTName+"\\\"";

		        ClipboardProperty dtParams = dsPage.getProperty("pyDTParams");
			// Each parameter list is built with its own page name (dtparamPage, paramPage or
			// declarePageParams), together with whenCondition, the cell, the assembler and tools.
			TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBuildParameterPage", new Object[]{dtParams,"dtparamPage",whenCondition,cellPage,assembler,tools});
			
	        }else{
                // if no data transform, still add a blank parameter
	            dataConfig += ",\\\"\\\"";
	        }

	     	if (pyRunPreActivity && pyListPreActivity != null && !"".equals(pyListPreActivity)){
                // add Activity Name to dataConfig
	            dataConfig += ",\\\""+ pyListPreActivity + "\\\"";
		        ClipboardProperty actParameters = dsPage.getProperty("pyParams");
			    TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBuildParameterPage", new Object[]{actParameters,"paramPage",whenCondition,cellPage,assembler,tools});
		    }else{
                // if no activity, still add a blank parameter
		        dataConfig += ",\\\"\\\"";
		    }

	      	// Data page parameters are built only for a valid data page that has parameters. The
	      	// same condition gates their slot further down.
	      	if (pyIsValidDataPage && pyHasDPParam){
		        ClipboardProperty declarePageParams = dsPage.getProperty(PYDATAPAGEPARAMS);
			    TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBuildParameterPage", new Object[]{declarePageParams,"declarePageParams",whenCondition,cellPage,assembler,tools});
		    }

		} else if (SOURCE_DATAPAGE.equals(pyDataSource)) {
		    //case when source is Datapage  
            dataConfig += "\\\"DP\\\"";// add List Source Type to dataConfig 
            assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Mode\",\"DataPage\");");
            assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Name\",\""+pySourceName+"\");");
            // add Page Name to dataConfig    
            dataConfig += ",\\\""+pySourceName +"\\\"";

            // Data page sources get DP and the source name. Their parameters are always built,
            // without the validity check used for page lists.
            ClipboardProperty declarePageParams = dsPage.getProperty(PYDATAPAGEPARAMS);
            TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBuildParameterPage", new Object[]{declarePageParams,"declarePageParams",whenCondition,cellPage,assembler,tools});

		} else if (SOURCE_RD.equals(pyDataSource)) {
            //case when source is RD
			
			//Correct caption and value properties for report definition sources
			pyCaptionProp = correctPropForRDSource(pyCaptionProp, false);
			pyValueProp = correctPropForRDSource(pyValueProp, false);
			
            String pyAppliesToClass = dsPage.getString("pyAppliesTo");
            
            dataConfig += "\\\"RD\\\"";// add List Source Type to dataConfig 
            assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Mode\",\"ReportDefinition\");");
            assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"Name\",\""+pySourceName+"\");");
            assembler.addCode("\n\t\tactionRequest.registerFixedParameter(\"AppliedClass\",\""+pyAppliesToClass+"\");");

            // add Applies To and Page Name to dataConfig 
            dataConfig += ",\\\""+pyAppliesToClass+"\\\",\\\""+pySourceName +"\\\""; 
            
	        ClipboardProperty rdParameters = dsPage.getProperty("pyReportDefParams");
            TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzBuildParameterPage", new Object[]{rdParameters,"paramPage",whenCondition,cellPage,assembler,tools});

		}

        String whenConditionStr = whenCondition.toString();
        if (!pyDisableRefresh && whenConditionStr.length() > 0)
            generateCellRefreshMetadata(cellPage, whenConditionStr);

        if (pyEnableCache) {
            dataConfig += ",\\\"true\\\"";// add caching flag
        } else {
            dataConfig += ",\\\"false\\\"";// else add caching flag
        }

        // Every source except associated or empty appends the caption, value and option tooltip
        // properties, then a group property or a blank. These take fixed slots after the caching
        // flag.
        if (!("".equals(pyDataSource) || SOURCE_PROP.equals(pyDataSource))) {
            //Add meta data related to list source
            dataConfig += ",\\\""+pyCaptionProp+"\\\",\\\""+pyValueProp+"\\\",\\\""+pyOptionTooltip+"\\\"";// add list source metadata
            if  (hasGroupBy) { // add group metadata
                dataConfig += ",\\\""+pyGroupProp+"\\\"";
            } else {
                dataConfig += ",\\\"\\\"";
            }
        }

        
        // The same sources then get one quoted slot for each parameter object, built by
        // pzBuildListParams, and finally the group order. Take a data page D_List with no
        // parameters, no grouping, caching off, caption .Name, value .ID and an empty tooltip. It
        // yields ["DP","D_List","false",".Name",".ID","","","","asc"] at runtime.
        if (! ("".equals(pyDataSource) || SOURCE_PROP.equals(pyDataSource))) {
        	dataConfig += ",\\\"";
	        if (SOURCE_PAGELIST.equals(pyDataSource)) {
	            //case when source is page list
                //add DT params to dataConfig
                ClipboardProperty dtParams = dsPage.getProperty("pyDTParams");
                dataConfig += this.pzBuildListParams(dtParams);
                dataConfig += "\\\",\\\"";

                //add Activity params to dataConfig
                ClipboardProperty actParameters = dsPage.getProperty("pyParams");
                dataConfig += this.pzBuildListParams(actParameters);
                // The declare-page slot is opened even when pyIsValidDataPage and pyHasDPParam are
                // not both set; in that case it stays empty.
                dataConfig += "\\\",\\\"" ; // add end quote and comma for declare page case

                if (pyIsValidDataPage && pyHasDPParam) {
                    //add pre activity declare page param to dataConfig
                    ClipboardProperty declarePageParams = dsPage.getProperty(PYDATAPAGEPARAMS);
                    dataConfig += this.pzBuildListParams(declarePageParams);
                }	            
	        }else if (SOURCE_DATAPAGE.equals(pyDataSource)) {
	            //case when source is Datapage

                //add datapage params to dataConfig
                ClipboardProperty declarePageParams = dsPage.getProperty(PYDATAPAGEPARAMS);
                dataConfig += this.pzBuildListParams(declarePageParams);
	        }else if (SOURCE_RD.equals(pyDataSource)) {
	            //case when source is RD

                //add report params to dataConfig
                ClipboardProperty rdParameters = dsPage.getProperty("pyReportDefParams");
                dataConfig += this.pzBuildListParams(rdParameters);
			}
	        dataConfig += "\\\",\\\"" + pyGroupOrder + "\\\"";	
        }
       
        
        dataConfig += "]";
        // Emit the data config as a JSON array string
        assembler.emitln("pzAuto.registerActionRequest(actionRequest);");
        // The accumulated text becomes the literal of a generated dataConfig local, registered as
        // dynamic mode-page metadata under pydataConfigText.
        assembler.emitln("String dataConfig = \""+dataConfig+"\";");
        genDynamicPropInModePage(1,"pydataConfigText","dataConfig");
        assembler.decreaseIndent().emitln("}");
    }


    /** Build param list for list source used by Refresh on and Load on Demand options
     *  params will be {"paramName":"paramValue",...}
     */
    private String pzBuildListParams(ClipboardProperty paramList){
    	// Returns an empty string for a null or empty list, so the caller's quoted slot stays
    	// empty. Otherwise it returns a brace-wrapped object whose quotes are escaped one level
    	// deeper than dataConfig, so they read \" at runtime inside the already-quoted slot.
    	StringBuffer sParamList = new StringBuffer();

    	if (paramList != null && paramList.size() > 0 ) {

		    List propRefList = new ArrayList();

            //check if list source is used in Grid or Repeating Grid
            boolean bIsGrid = (tools.getParamAsBoolean('T', "pzIsGrid") || tools.getParamAsBoolean('T', "pzFromGrid")) && !"Horizontal".equals(tools.getParamValue("strRepeatDirection"));

            Iterator paramIter = paramList.iterator();
            String strParamName = "";
            String strParamValue = "";

            ClipboardProperty paramProp = null;
            ClipboardPage paramPage = null;

            	sParamList.append("{");
                while(paramIter.hasNext()){

                    paramProp = (ClipboardProperty) paramIter.next();
                    paramPage = paramProp.getPageValue();

                    strParamName = paramPage.getString("pyName");

                    // An entry with an empty pyName is skipped, value included.
                    if (!"".equals(strParamName)) {

                    	strParamValue = paramPage.getString("pyValue");

                        // A comma is written before every entry after the first, so no comma
                        // trails the last entry, even when skipped entries follow it.
                        if (sParamList.length() > 1)
                            sParamList.append(",");

                        sParamList.append("\\\\\\\"" + strParamName + "\\\\\\\":\\\\\\\"");

                        // The external isLiteral call sorts the values. A literal is inlined at
                        // generation time, with quotes at both ends stripped before filtering. A
                        // reference is spliced in as a runtime expression: a quote and plus close
                        // the generated string literal, and the literal is reopened after it.
                        if (!(Boolean)TemplateGenerationUtils.invokeRUF("pega_rules_string", "isLiteral", new Object[]{strParamValue})){
                            // The prefix check ignores case. substring(6) drops the six characters
                            // of param., so Param.custId reads parameter custId at runtime, with
                            // surrounding quotes stripped and the result filtered.
                            if (strParamValue.toLowerCase().startsWith("param.")){
                            	// parameter reference
                            	sParamList.append(
                                        "\"+StringUtils.crossScriptingFilter(" +
                                        "tools.getParamValue(\"" + strParamValue.substring(6) + "\")" +
                                        ".replaceAll(\"^\\\"|\\\"$\", \"\")" +
                                        ")+\"");
                            }else {
                            	// Property reference
                            	sParamList.append("\"+")
                            		.append((String)TemplateGenerationUtils.invokeRUF("pega_uiengine_pzcontrol", "pzControlActionTokenizer", new Object[]{strParamValue,propRefList, Boolean.valueOf(bIsGrid)}))
                            		.append("+\"");
                            }
                        }else {
                            // String Literal
                            sParamList.append(StringUtils.crossScriptingFilter(strParamValue.replaceAll("^\"|\"$", "")));
                        }

                        // Closes the value's escaped quote. For pyName id and literal 5, the slot
                        // reads {\"id\":\"5\"} inside the runtime dataConfig.
                        sParamList.append("\\\\\\\"");
                    }
                }
                // The closing brace is added even when every entry was skipped, which gives {}.
                sParamList.append("}");

    	}
    	
		return sParamList.toString();
    }

}
