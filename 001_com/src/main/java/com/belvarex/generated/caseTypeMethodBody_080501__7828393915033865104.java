/*
 * Builds the Java source of a case type's dispatch body. It reads the case type definition page
 * held by the first-use assembler and appends text through fua.addCode. Most of that text is one
 * if/else-if chain keyed on the runtime purpose string, with values from the definition fixed in
 * as literals. A Work- definition gets only an error parameter, and a remote definition gets a few
 * remote branches and then stops. Otherwise, after the chain, focus moves to the support section
 * for helper methods, and library calls such as quote go through site$N helpers that Linkage$
 * links once and caches in a shared atomic array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Function entry point whose invoke unpacks the operand array and runs the static assembler below.
 * The unqualified pzUpdateCalculation, pzRecalculate, pzStageMethods and pzCoverableFlows calls at
 * the end of that assembler are not declared in this class, so by Java's rules they resolve to
 * static members inherited from pega_processengine_casetypefua.
 */
public class caseTypeMethodBody_080501__7828393915033865104 extends pega_processengine_casetypefua
    implements Function {
    /**
     * The logger is built from the parent class, so entries written while assembling this body are
     * reported under pega_processengine_casetypefua rather than under this class.
     */
    private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);
    /**
     * Operand 0 must be the PublicAPI and operand 1 the assembler context page; any other type
     * fails with ClassCastException before any text is appended. It returns null because the real
     * result is the source text left in the assembler, not a value.
     */
    public Object invoke(Object[] __operands) throws Exception {
        caseTypeMethodBody08_05_01(((PublicAPI)__operands[0]), ((ClipboardPage)__operands[1]));
        return null;
    }
    
    /**
     * Runs once per assembly, and everything it appends goes to the FirstUseAssembler in call
     * order, so the order of the addCode calls is the order of the emitted source. The emitted
     * body assigns mTraceInfo, mRuleSet, mCaseTypeHandle, myStepPage and purpose without declaring
     * them, and calls LogTraceEvent and LogTraceMessage, so the surrounding emitted class must
     * supply them. It returns early for the Work- class and for remote case types; only the full
     * path reaches the support section.
     */
    public static final void caseTypeMethodBody08_05_01(PublicAPI tools, ClipboardPage aAssemblerContext)
    {
        // This contains all of the code to assemble the CaseType Activity body.
        FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
        JavaGeneratorExtended assembler = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
        aAssemblerContext.getPage("pyAssemblerContext");
        // The circumstance count names the emitted helpers. With a count of 2 the suffix is
        // _circum2, so the body calls getNextStage_circum2(), UpdateCalculation_circum2(...),
        // Recalculate_circum2(...), doStagePurposes_circum2(...) and the ChildAdd and ChildRemove
        // helpers with the same suffix. Those helpers must be emitted with the same suffix for the
        // emitted class to compile.
        int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();
        String strCircumSuffix = "_circum" + aCircumstanceCount;
        
        // While the rule is being edited, references to other rules are opened through a ruleset
        // context. If fetching the context fails, the error is logged and context stays null, and
        // every later open checks context != null and so skips its lookup instead of failing.
        boolean isEditing = fua.isEditing();
        RulesetContext context = null;
        ClipboardPage pgCaseType = fua.getDefinition();
        if (isEditing) {
            try {
                context = tools.getDatabase().getRulesetContext(pgCaseType);
            } catch (DatabaseException ex) {
                oLog.error("Error getting ruleset context for case type " + pgCaseType, ex);
            }
        }
        String className = pgCaseType.getProperty("pyClassName").getStringValue();
        // The Work- base class gets only an ErrorMessage parameter set to CaseTypeIsAbstract. Not
        // even the purpose preamble, the closing trace event or the support section is emitted for
        // it.
        if ("Work-".equals(className) ) {
            fua.addCode("\t\t// For Work- setting the ErrorMessage parameter\n");
            fua.addCode("\t\t\ttools.putParamValue(\"ErrorMessage\", \"CaseTypeIsAbstract\");\n");
            return;
        }
        
        // Compared below against the exact string true, so any other stored value, blank included,
        // takes the full non-remote path.
        String isRemote = pgCaseType.getProperty("pyIsRemote").getStringValue();
        // The trace id is inserted without surrounding quotes, so the stored value is emitted as
        // an expression exactly as it is held on the context page.
        fua.addCode("\t\tmTraceInfo = " + aAssemblerContext.getStringIfPresent("pyTraceInfoID") + ";\n");
        // The ruleset name is placed between quotes without escaping. Like every raw value spliced
        // into a literal below, it is expected to contain no double quote or backslash. Values
        // routed through the site$N quote helpers are instead turned into the emitted expression
        // by that library function.
        fua.addCode("\t\tmRuleSet = \"" + pgCaseType.getString(".pyRuleSet") + "\";\n");
        // If the database cannot give a handle, only the error is logged and the mCaseTypeHandle
        // assignment is left out of the emitted text. The LogTraceEvent call emitted below then
        // sees whatever value that field already holds.
        try{
        fua.addCode("\t\tmCaseTypeHandle = \"" + tools.getDatabase().getHandle(pgCaseType) + "\";\n");
        } catch(DatabaseException e){
        	oLog.error(e.getMessage(), e);
        }
        // Preamble shared by every branch: the step page and the pyCaseTypePurpose parameter are
        // read once, and each emitted branch below tests purpose against a literal such as
        // ADHOCFLOWS or GETMAXCOUNT.
        fua.addCode("\t\tmyStepPage = tools.getStepPage();\n");
        fua.addCode( "\t\tpurpose = tools.getParamValue(\"pyCaseTypePurpose\");\n");
        fua.addCode( "\t\tLogTraceEvent(mCaseTypeHandle, purpose, \"CaseType Start\");\n");
        fua.addCode( "\t\t\n");
        
     
        // First we check to see if this caseType is set to "IsRemote"...if so, we just implement the few features that
        // a "Remote" Case Type implements, then can safely return after these.
        if ( "true".equals(isRemote) ) {
            // Remote case types emit the GETREMOTESYSSETTINGS, ISREMOTE and
            // GETREMOTEFIELDSTOPROPAGATE branches. SETDEFAULTVALUESTOREMOTEFIELDS is added only
            // with both create-new-work and pass-data set, and GETOPENWORKSETTINGS only with
            // open-work set.
            fua.addCode( "\t\tif (purpose.equals(\"GETREMOTESYSSETTINGS\"))\n");
            fua.addCode( "\t\t{\n");
            String remoteInstance = pgCaseType.getString("pyRemoteCaseSystem");
            String remoteClassName = pgCaseType.getString("pyRemoteClassName");
            String remoteStartingFlow = pgCaseType.getString("pyRemoteStartingFlow");
            
            ClipboardProperty remoteFieldMapping = pgCaseType.getProperty(".pyPropertyValuesFromRemote");
            
            // True when the mapping list is empty or holds exactly one row whose source name is
            // blank, meaning there is nothing to map. Because && binds tighter than ||, a single
            // non-blank row gives false. The RetrieveDataFromRemote parameter below is emitted as
            // the negation: one blank row gives true here and false there.
            boolean remoteFieldMappingDataExists = remoteFieldMapping.size() == 1 && "".equals(remoteFieldMapping.getPageValue(1).getString(".pySourcePropertyName"))
                        || remoteFieldMapping.size() == 0;
            ClipboardProperty passDataToRemote = pgCaseType.getProperty(".pyDefaultValuesToRemote");
            // Same test for the values sent to the remote system: zero rows, or one row with a
            // blank source, count as no data. The PassDataToRemote parameter is emitted as the
            // negation of this flag.
            boolean passDataToRemoteExists = passDataToRemote.size() == 1 && "".equals(passDataToRemote.getPageValue(1).getString(".pySourcePropertyName"))
                        || passDataToRemote.size() == 0;
            boolean cpCreateNewWork = pgCaseType.getBoolean("pyCreateNewWork");
            boolean cpOpenWork = pgCaseType.getBoolean("pyOpenWork");
            // Declared before the emitted try so that both catch clauses can still concatenate it
            // into their error text; a variable declared inside the try block would not be in
            // scope there.
            fua.addCode( "\t\tString dataInstanceName = \"\";\n");
            // With a configured system name, the branch emits code that, at run time, opens the
            // Data-Admin-RemoteSystem instance keyed by that purpose and copies its connection
            // settings into parameters. With no name, only an error parameter telling that remote
            // settings are not configured is emitted.
            if (!"".equals(remoteInstance)) {
                // Add code to open the remote system instance and read its connection settings
                fua.addCode( "\t\tdataInstanceName = " + site$0(remoteInstance) + ";\n");
                fua.addCode( "\t\tStringMap keys = new HashStringMap();\n");
                fua.addCode( "\t\tkeys.putString(\"pxObjClass\", \"Data-Admin-RemoteSystem\");\n");
                fua.addCode( "\t\tkeys.putString(\"pyPurpose\",dataInstanceName);\n");
                fua.addCode( "\t\t try{\n");
                // The emitted open call passes true as its second argument. The page it returns
                // may be null, and the emitted else branch handles that with the same ErrorMessage
                // text the catch clauses use.
                fua.addCode( "\t\tClipboardPage remoteDataInstance = tools.getDatabase().open(keys, true);\n");
                fua.addCode( "\t\tif(remoteDataInstance  != null){\n");
                fua.addCode( "\t\tString  connectionType = remoteDataInstance.getString(\"pyConnectionType\");\n");
                fua.addCode( "\t\tString  gateWayURI = remoteDataInstance.getString(\"pyRemoteServerURI\");\n");
                fua.addCode( "\t\tString  systemID  = remoteDataInstance.getString(\"pySystemID\");\n");
                fua.addCode( "\t\tString  applicationName = remoteDataInstance.getString(\"pyApplicationName\");\n");
                fua.addCode( "\t\tString  encryption= remoteDataInstance.getString(\"pyEncryption\");\n");
                // An unset encryption setting is reported as the string false, so the Encryption
                // parameter always carries a value.
                fua.addCode( "\t\t if(encryption.equals(\"\")){encryption=\"false\";} \n");
                fua.addCode( "\t\ttools.putParamValue(\"GateWayURI\",gateWayURI);\n");
                fua.addCode( "\t\ttools.putParamValue(\"ConnectionType\",connectionType);\n");
                fua.addCode( "\t\ttools.putParamValue(\"SystemID\",systemID);\n");
                fua.addCode( "\t\ttools.putParamValue(\"ApplicationName\",applicationName);\n");
                // The class name and starting flow are fixed in through the quote helpers. The
                // four flags that follow are concatenated straight into the source as the literals
                // true or false.
                fua.addCode( "\t\ttools.putParamValue(\"RemoteClassName\"," +  site$1(remoteClassName) + ");\n");
                fua.addCode( "\t\ttools.putParamValue(\"RemoteStartingFlow\"," +  site$2(remoteStartingFlow) + ");\n");
                fua.addCode( "\t\ttools.putParamValue(\"RetrieveDataFromRemote\"," + !remoteFieldMappingDataExists + ");\n");
                fua.addCode( "\t\ttools.putParamValue(\"PassDataToRemote\"," + !passDataToRemoteExists + ");\n");
                fua.addCode( "\t\ttools.putParamValue(\"IsCreateNewWork\"," + (cpCreateNewWork) + ");\n");
                fua.addCode( "\t\ttools.putParamValue(\"IsOpenWork\"," + (cpOpenWork) + ");\n");
                fua.addCode( "\t\ttools.putParamValue(\"Encryption\",encryption);\n");
                fua.addCode( "\t\t}\n");
                fua.addCode( "\t\telse{\n");
                // A null instance, a DatabaseException and any other exception all end in the same
                // ErrorMessage naming the instance. Only the two exception paths also write to the
                // log.
                fua.addCode( "\t\t\t\ttools.putParamValue(\"ErrorMessage\", \"Remote system settings could not be retrieved for \"+dataInstanceName);\n");
                fua.addCode( "\t\t}\n");
                // Closes the emitted try. The narrower DatabaseException catch comes before the
                // general Exception catch, as Java requires for the emitted class to compile.
                fua.addCode( "\t\t}\n");
                fua.addCode( "\t\tcatch(DatabaseException e) {\n");
                fua.addCode( "\t\t\t\ttools.putParamValue(\"ErrorMessage\", \"Remote system settings could not be retrieved for \"+dataInstanceName);\n");
                fua.addCode( "oLog.error(\"Couldn't query Data instance for remote properties\", e);\n");
                fua.addCode( "\t\t}catch(Exception e){\n");
                fua.addCode( "\t\t\t\ttools.putParamValue(\"ErrorMessage\", \"Remote system settings could not be retrieved for \"+dataInstanceName);\n");
                fua.addCode( "oLog.error(\"Couldn't query Data instance for remote properties\", e);\n");
                fua.addCode( "\t\t}\n");
            } else {
                // need to push message back to the UI that the user can't start a network request without configuring the remote systems properly
                fua.addCode( "\t\t\ttools.putParamValue(\"ErrorMessage\", \"Remote system settings are not configured \");\n");
            }
            // Closes the GETREMOTESYSSETTINGS branch on both paths, since its opening brace was
            // emitted before the instance test.
            fua.addCode( "\t\t}\n");
            fua.addCode( "\n");
            // This branch only sets pyIsRemote to true, so callers can ask whether the case type
            // is remote without reading any of its settings.
            fua.addCode( "\t\telse if (purpose.equals(\"ISREMOTE\"))\n");
            fua.addCode( "\t\t{\n");
            fua.addCode( "\t\ttools.putParamValue(\"pyIsRemote\", \"true\");\n");
            fua.addCode( "\t\t}\n");
            fua.addCode( "\n");
            // Creates a Code-Pega-List page named by the PageListName parameter and fills one
            // pxResults row for each mapped remote field.
            fua.addCode( "\t\telse if (purpose.equals(\"GETREMOTEFIELDSTOPROPAGATE\"))\n");
            fua.addCode( "\t\t{\n");
            fua.addCode( "\t\t\tString pageListName = tools.getParamValue(\"PageListName\");\n");
            fua.addCode( "\t\t\tClipboardPage pgRemoteFields = tools.createPage(\"Code-Pega-List\", pageListName);\n");
            fua.addCode( "\t\t\tpgRemoteFields.putString(\"pyObjClass\", \"Embed-Rule-Obj-CaseType-RemoteData\");\n\n");

            // Iterates the same pyPropertyValuesFromRemote rows tested above, so a list judged
            // empty there adds no rows here.
            Iterator rpItr = remoteFieldMapping.iterator();
            ClipboardPage embedDepPage;
            ClipboardProperty embedDepProperty;
            ClipboardProperty pagesAndClasses = pgCaseType.getProperty(".pyPagesAndClasses");
            while(rpItr.hasNext()){
                embedDepProperty = (ClipboardProperty)rpItr.next();
                embedDepPage = embedDepProperty.getPageValue();
                embedDepPage.getProperty("pySourcePropertyName");
                ClipboardProperty targetProp = embedDepPage.getProperty("pyTargetPropertyName");
                // The row's dummyProp is set to param.dummyProp on the definition page itself.
                // This happens before the blank-source check, so skipped rows are changed too. The
                // property serves as the first argument when a property set is generated while
                // editing.
                ClipboardProperty dummyProp = embedDepPage.getProperty("dummyProp");
                String dummyPropName = embedDepPage.getString("dummyProp");
                dummyPropName = "param.dummyProp";
                dummyProp.setValue(dummyPropName);
                
                String sourcePropName = embedDepPage.getString(".pySourcePropertyName");
                
                // Rows without a source property emit nothing for the list, though their dummyProp
                // was already set.
                if ("".equals(sourcePropName)) {
                    continue;
                }
                
                String targetPropName = embedDepPage.getString(".pyTargetPropertyName");
                // Splits a page-qualified target. Customer.Name gives pageName Customer and,
                // below, the target Name. .Name gives an empty pageName because a leading dot is
                // excluded, and Name gives one because indexOf returns -1, which is not above 0.
                String pageName =   targetPropName.length() > 0 && !targetPropName.startsWith(".") && 
                                    targetPropName.indexOf(".") > 0 ? 
                                    targetPropName.substring(0,targetPropName.indexOf(".")) : "";
                String pageClassName = "";
                if (!"".equals(pageName) ) {
                    targetPropName = targetPropName.substring(targetPropName.indexOf(".") + 1);
                    // site$3 calls findInPageList to fetch the pages-and-classes rows whose
                    // .pyPagesAndClassesPage matches pageName. Only the first match supplies the
                    // class; no match leaves pageClassName empty.
                    ArrayList pagesClass = site$3(pageName, ".pyPagesAndClassesPage", pagesAndClasses);
                    if (pagesClass.size() > 0) {
                        ClipboardPage pageClass = (ClipboardPage)pagesClass.get(0);
                        pageClassName = pageClass.getString(".pyPagesAndClassesClass");
                    }
                }
                
                // Source names are stored with a leading dot in the emitted rows: Amount becomes
                // .Amount, and a name that already starts with a dot is kept.
                if (!sourcePropName.startsWith(".")) {
                    sourcePropName = "." + sourcePropName;
                }

                // Only while editing, appends the Java that generateJavaForPropertySet produces
                // for dummyProp and the target property. The arguments follow the
                // destination-then-source order that the default-value branch below uses.
                if(isEditing){fua.addCode( fua.generateJavaForPropertySet(dummyProp, targetProp));}
                // <APPEND> adds a new pxResults row and each <LAST> then writes to that same row.
                // The four setValue lines must stay in this order so that one mapping fills
                // exactly one row.
                fua.addCode( "\t\t\t\t\tpgRemoteFields.getProperty(\".pxResults(<APPEND>).pySourcePropertyName\").setValue(" + site$4(sourcePropName) + ");\n");
                fua.addCode( "\t\t\t\t\tpgRemoteFields.getProperty(\".pxResults(<LAST>).pyTargetPropertyName\").setValue(" + site$5(targetPropName) + ");\n");
                fua.addCode( "\t\t\t\t\tpgRemoteFields.getProperty(\".pxResults(<LAST>).pyPageName\").setValue(" + site$6(pageName) + ");\n\n");
                fua.addCode( "\t\t\t\t\tpgRemoteFields.getProperty(\".pxResults(<LAST>).pyPageClassName\").setValue(" + site$7(pageClassName) + ");\n\n");
            }
            fua.addCode( "\t\t}\n");
            fua.addCode( "\n");
            boolean cpPassData = pgCaseType.getBoolean("pyPassDataToRemote");
            
            // The default-values branch exists only when the case type both creates new remote
            // work and passes data to it. Otherwise that purpose matches no branch and falls
            // through the chain.
            if (cpCreateNewWork && cpPassData ) {
                fua.addCode( "\t\telse if (purpose.equals(\"SETDEFAULTVALUESTOREMOTEFIELDS\"))\n");
                fua.addCode( "\t\t{\n");
            
                ClipboardProperty defaultValueMapping = pgCaseType.getProperty(".pyDefaultValuesToRemote");
                Iterator rpItrDef = defaultValueMapping.iterator();
                while(rpItrDef.hasNext()){
                    embedDepProperty = (ClipboardProperty)rpItrDef.next();
                    embedDepPage = embedDepProperty.getPageValue();
                    
                    ClipboardProperty sourceProp = embedDepPage.getProperty("pySourcePropertyName");
                    ClipboardProperty targetProp = embedDepPage.getProperty("pyTargetPropertyName");
                    
                    String sourcePropName = embedDepPage.getString(".pySourcePropertyName");
                    String targetPropName = embedDepPage.getString(".pyTargetPropertyName");
                    // The target property on the definition is rewritten to a param. reference
                    // just long enough to generate the set. It is then restored from
                    // tempPropValue, so the definition page keeps its original value.
                    String tempPropValue = targetPropName;
                    if ("".equals(sourcePropName)) {
                        continue;
                    }
                    
                    // Example: .CustomerID becomes CustomerID, is cleaned by pzPageNameClean
                    // through site$8, and is prefixed with param., which makes it the destination
                    // for a set from the source property.
                    targetPropName = targetPropName.startsWith(".") ? targetPropName.substring(1) : targetPropName;
                    targetPropName = "param." + site$8(tools, targetPropName);
                    targetProp.setValue( targetPropName );

                    // Destination first, source second: the emitted code copies the row's source
                    // property into the named parameter.
                    fua.addCode( fua.generateJavaForPropertySet(targetProp, sourceProp));
                    targetProp.setValue( tempPropValue );
                }
                fua.addCode( "\t\t}\n");
                fua.addCode( "\n");
            }
            // Open-work settings. With a remote work ID configured, the branch emits a set of
            // param.RemoteWorkID from it plus the RemoteHarness parameter; otherwise it emits an
            // error parameter.
            if(cpOpenWork){
            	fua.addCode( "\t\telse if (purpose.equals(\"GETOPENWORKSETTINGS\"))\n");
                fua.addCode( "\t\t{\n");
                ClipboardProperty remoteWorkId = pgCaseType.getProperty(".pyRemoteWorkID");
                String workId = remoteWorkId.getStringValue();
            	String harnessName = pgCaseType.getString(".pyRemoteHarness");
            	ClipboardProperty remoteHarness = pgCaseType.getProperty(".pyRemoteHarness");
                // The harness property is borrowed as the destination by temporarily holding
                // param.RemoteWorkID. Its original name, read beforehand into harnessName, is
                // emitted as the RemoteHarness value and then written back.
                if (!("".equals(workId))) {
                	remoteHarness.setValue( "param.RemoteWorkID");
                	fua.addCode( fua.generateJavaForPropertySet(remoteHarness, remoteWorkId));
                	fua.addCode( "\t\ttools.putParamValue(\"RemoteHarness\"," +  site$9(harnessName) + ");\n");
                	remoteHarness.setValue( harnessName); 	
                } else {
                	 fua.addCode( "\t\t\ttools.putParamValue(\"ErrorMessage\", \"Remote WorkID is not configured \");\n");
                }
                fua.addCode( "\t\t}\n");
                fua.addCode( "\n");
            }
            // Remote case types stop here. No local purposes, no closing trace event and no
            // focusOnSupport call are produced for them.
            return;
        }
        // Locals declared ahead of the chain so that any branch can use them. pgFlowTemp,
        // paramsPage, pp, startFlowKeys, casePage and pyStartingFlows are shared by AUTOSTARTFLOWS
        // and GETAPPCONCLUSIONDATA.
        fua.addCode( "\t\tClipboardPage pgFlowTemp = tools.createPage(\"Rule-Obj-Flow\", \"\");\n");
        fua.addCode( "\t\tParameterPage paramsPage = new ParameterPage();\n");
        fua.addCode( "\t\tParameterPage pp = new ParameterPage();\n");
        fua.addCode( "\t\tStringMap startFlowKeys = new HashStringMap();\n");
        fua.addCode( "\t\t\tClipboardPage casePage = null;\n");
        fua.addCode( "\t\t\tClipboardPage pyStartingFlows = null;\n");
        fua.addCode( "\n");
        // Emitted guard ahead of all purposes. When the primary page has pxIsAdhoc set true, the
        // body logs, sets ErrorMessage to CaseTypeIsAbstract and returns, so no purpose is handled
        // for ad hoc work. A null primary page or an absent property skips the guard.
        fua.addCode( "\t\t ClipboardProperty cpAdhoc = tools.getPrimaryPage() == null ? null : tools.getPrimaryPage().getIfPresent(\"pxIsAdhoc\");\n");
        fua.addCode( "\t\t if(cpAdhoc != null){\n");
        fua.addCode( "\t\t\tif(cpAdhoc.toBoolean())\n{");
        fua.addCode( "\t\t\t\tLogTraceEvent(mCaseTypeHandle, purpose, \"Skipping CaseType for Adhoc work\");\n");
        fua.addCode( "\t\t\t\ttools.putParamValue(\"ErrorMessage\", \"CaseTypeIsAbstract\");\n");
        fua.addCode( "return;}\n");
        fua.addCode( "}\n");
        // ADHOCFLOWS stays open across the whole flow loop below. Its list is sorted and counted,
        // and the branch closed, only after the last flow.
        fua.addCode( "\t\tif (purpose.equals(\"ADHOCFLOWS\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\t\t\tString pageName = tools.getParamValue(\"pyPageName\");\n");
        fua.addCode( "\t\t\tClipboardPage pgAdhocFlows = tools.createPage(\"Code-Pega-List\", pageName);\n");
        fua.addCode( "\t\t\tpgAdhocFlows.putString(\"pyObjClass\", \"Rule-Obj-Flow\");\n");
        fua.addCode( "\t\t\tClipboardProperty pxResults = pgAdhocFlows.getProperty(\".pxResults\");\n");
        // These flags are reassigned for every flow in the emitted code. Each flow starts from the
        // reset emitted inside the loop, never from the previous flow's value.
        fua.addCode( "\t\t\tboolean bAutoWhenResult;\n");
        fua.addCode( "\t\t\tboolean bManualWhenResult;\n");
        fua.addCode( "\t\t\tboolean instAutomaticWhenResult;\n");
        
        fua.addCode( "\t\t\tString strAutoStart;\n");
        fua.addCode( "\t\t\tString strManualStart;\n");
        fua.addCode( "\t\t\tClipboardPage pageToAdd;\n");
        fua.addCode( "\t\t\tString pyLabel = \"\";\n");
        fua.addCode( "\n");
        fua.addCode( "\t\t String sInstantiation = tools.getParamValue(\"pyInstantiation\");\n");
        fua.addCode( "\t\t//When bInstantiation is true we are getting a list of ad hoc flows to auto start \n");
        fua.addCode( "\t\t//and when it is false we are getting a list of manually startable ad hoc flows\n");
        // Exact, case-sensitive match. Any other pyInstantiation value, blank included, selects
        // the manually startable list.
        fua.addCode( "\t\t boolean bInstantiation = sInstantiation.equals(\"INSTANTIATE\");\n");

        // One key map serves every rule lookup in this method and is never cleared. Keys set for
        // one lookup, such as pyPropertyName, pyFlowType or pyBlockName, stay in the map for later
        // lookups unless overwritten.
        StringMap noteKeys = new HashStringMap();
        // This loop emits no source. While editing with a ruleset context, it opens the property
        // rule for each calculated property and for each of its inputs, discards the results and
        // logs any failure.
        ClipboardProperty calcs = pgCaseType.getProperty(".pyCalculations");
        Iterator itCalcs = calcs.iterator();
        while (itCalcs.hasNext()) {
            ClipboardProperty cpCalc = (ClipboardProperty)itCalcs.next();
            ClipboardPage pgCalc = cpCalc.getPageValue();
            String coverProperty = pgCalc.getString(".pyPropertyToCalculate");
            if (coverProperty.equals("")) continue;
            // The name is unquoted and then one leading dot is dropped: .TotalCost becomes
            // TotalCost, matching the form used for pyPropertyName keys.
            coverProperty = site$10(coverProperty);
            if (coverProperty.charAt(0) == '.') {
                coverProperty = coverProperty.substring(1);
            }       
            noteKeys.putString("pxObjClass", "Rule-Obj-Property");
            noteKeys.putString("pyClassName", pgCaseType.getString(".pyClassName"));
            noteKeys.putString("pyPropertyName", coverProperty);
            // Both conditions are needed: context is null when not editing and also when fetching
            // it failed.
            if (isEditing && context != null) {
               try {
                   context.open(noteKeys);
               } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
                   oLog.error("Problem getting a property rule " + coverProperty, ex);                
               }
            } 
            ClipboardProperty cpInputs = pgCalc.getProperty(".pyInputs");
            Iterator itInputs = cpInputs.iterator();
            ClipboardProperty cpInput;
            ClipboardPage pgInput;
            String strClassName;
            String strPropertyName;
            // Each input names its own class, so the input's property rule is opened under pyClass
            // rather than under this case type's class.
            while (itInputs.hasNext()) {
                cpInput = (ClipboardProperty)itInputs.next();
                pgInput = cpInput.getPageValue();
                strClassName = pgInput.getString(".pyClass");
                strPropertyName = pgInput.getString(".pyPropertyName");
                if (strPropertyName.equals("")) continue;
                strPropertyName = site$11(strPropertyName);
                if (strPropertyName.charAt(0) == '.') {
                    strPropertyName = strPropertyName.substring(1);
                }               
                noteKeys.putString("pxObjClass", "Rule-Obj-Property");
                noteKeys.putString("pyClassName", strClassName);
                noteKeys.putString("pyPropertyName", strPropertyName);
                if (isEditing && context != null) {
                   try {
                       context.open(noteKeys);
                   } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
                       oLog.error("Problem getting a property rule " + strPropertyName, ex);                
                  }
                } 
            }
        } 

        ClipboardProperty pyFlowsToStart = pgCaseType.getProperty("pyFlowsToStart");
        ClipboardProperty cpFlowCandidate;
        ClipboardPage pgFlowCandidate;
        // Each startable flow adds one block inside the ADHOCFLOWS branch. The same pyFlowsToStart
        // rows are read again for GETFLOWCALLPARAMS below.
        for (Iterator it = pyFlowsToStart.iterator(); it.hasNext(); )
        {
            cpFlowCandidate = (ClipboardProperty)it.next();
            pgFlowCandidate = cpFlowCandidate.getPageValue();
            String strFlow = pgFlowCandidate.getString("pyFlowType");
            // Rows without a flow type emit no block and open no rule.
            if (strFlow.equals("")) continue;
            noteKeys.putString("pxObjClass", "Rule-Obj-Flow");
            noteKeys.putString("pyClassName", pgCaseType.getString(".pyClassName"));
            noteKeys.putString("pyFlowType", strFlow);
            if (isEditing && context != null) {
               try {
                   context.open(noteKeys);
               } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
                   oLog.error("Problem getting a flow rule " + strFlow, ex);                                                
               }
            } 
            
            String strAutoStart = pgFlowCandidate.getString("pyAutomaticStart");
            String strAutoStartType = pgFlowCandidate.getString("pyAutoStartWhenType");
            String strAutoWhen = "", strAutoExpression = "";
            // Emitted once per flow so that the automatic result never carries over from the
            // previous flow's block.
            fua.addCode( "\t\t\tinstAutomaticWhenResult = false;\n");

            // Automatic start is considered only when pyAutomaticStart is exactly true. Otherwise
            // instAutomaticWhenResult stays false for this flow.
            if (strAutoStart.equals("true")){
                // The types expression and always are handled here. A blank type or when falls to
                // the when-rule path below, and any other non-blank type emits nothing, which
                // leaves the result false.
                if(!"".equals(strAutoStartType) && !"when".equals(strAutoStartType)){
                    if("expression".equals(strAutoStartType)){
                        strAutoExpression = pgFlowCandidate.getString("pyExpressionToAutoStart");
                        if(!"".equals(strAutoExpression)){
                            // The expression is compiled with the boolean code generator. Its
                            // getTertiary text is emitted inside an if (bInstantiation) guard, so
                            // it is evaluated only when building the auto-start list; an empty
                            // expression counts as true.
                            CodeGenerator theCodeExpr = fua.getJavaForExpression(strAutoExpression, pgFlowCandidate.getProperty(".pyExpressionToAutoStart"), fua.getBooleanCodeGenerator(), false);
                            fua.addCode( "\t\t\tif (bInstantiation) {\n");
                            fua.addCode( "\t\tinstAutomaticWhenResult =  " + theCodeExpr.getTertiary() + ";\n");
                            fua.addCode( "\t\t\t}\n");
                        }
                        else{
                            fua.addCode( "\t\t\tinstAutomaticWhenResult = true;\n");
                        }
                    }
                    else if("always".equals(strAutoStartType)){
                        fua.addCode( "\t\t\tinstAutomaticWhenResult = true;\n");
                    }                   
                }
                else{
                    strAutoWhen = pgFlowCandidate.getString("pyStartWhen");
                    if(!strAutoWhen.equals("")) 
                    { 
                        noteKeys.putString("pxObjClass", "Rule-Obj-When");
                        noteKeys.putString("pyClassName", pgCaseType.getString(".pyClassName"));
                        // A leading ! negates the rule. For !IsUrgent, the code opens and calls
                        // IsUrgent and then emits a line that flips the result.
                        boolean isWhenToBeNegated = strAutoWhen.startsWith("!");
                        strAutoWhen = isWhenToBeNegated ? strAutoWhen.substring(1) : strAutoWhen;
                        noteKeys.putString("pyBlockName", strAutoWhen);
                        if (isEditing && context != null) {
                           try {
                               context.open(noteKeys);
                           } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
                               oLog.error("Problem getting a when rule " + strAutoWhen, ex);                
                          }
                        }
                        fua.addCode( "\t\t\tif (bInstantiation) {\n");
                        // At run time the when rule runs against myStepPage, and only while
                        // instantiating. The rule name is fixed in as a quoted literal.
                        fua.addCode( "\t\t\t\tinstAutomaticWhenResult = pega_rules_utilities.callWhen(tools, " + site$12(strAutoWhen) + ", myStepPage);\n");
                        if(isWhenToBeNegated){
                            fua.addCode( "\t\t\t\tinstAutomaticWhenResult = !instAutomaticWhenResult;\n");
                        }
                        fua.addCode( "\t\t\t}\n");
                    }
                    else
                    {        
                        // A when-type start with no rule named means the flow always qualifies for
                        // automatic start.
                        fua.addCode( "\t\t\tinstAutomaticWhenResult = true;\n");
                    }
                }                
            }
            fua.addCode( "\t\t\tbManualWhenResult = false;\n");
            
            String strManualStart = pgFlowCandidate.getString("pyManualStart");
            String strManualStartType = pgFlowCandidate.getString("pySkipOrAllowType");
            String strManualWhen = "";
            // A blank manual start setting counts as true, so flows are manually startable unless
            // explicitly set otherwise.
            if(strManualStart.length() == 0){
                strManualStart = "true";
            }

            // Mirrors the automatic logic using pySkipOrAllowType, pyExpressionToSkipOrAllow and
            // pyWhen, but every evaluation is guarded by !bInstantiation, so it affects only the
            // manual list.
            if(strManualStart.equals("true")){
                if(!"".equals(strManualStartType) && !"when".equals(strManualStartType)){
                    if("expression".equals(strManualStartType)){
                        String strManualExpression = pgFlowCandidate.getString("pyExpressionToSkipOrAllow");
                        if(!"".equals(strManualExpression)){
                            CodeGenerator theCodeExpr = fua.getJavaForExpression(strManualExpression, pgFlowCandidate.getProperty(".pyExpressionToSkipOrAllow"), fua.getBooleanCodeGenerator(), false);
                            fua.addCode( "\t\t\tif (!bInstantiation) {\n");
                            fua.addCode( "\t\tbManualWhenResult =  " + theCodeExpr.getTertiary()+ ";\n");
                            fua.addCode( "\t\t\t}\n");
                        }
                        else{
                            fua.addCode( "\t\t\tbManualWhenResult = true;\n");
                        }
                    }
                    else if("always".equals(strManualStartType)){
                        fua.addCode( "\t\t\tbManualWhenResult = true;\n");
                    }                  
                }
                else{               
                    strManualWhen = pgFlowCandidate.getString("pyWhen");
                    if(!strManualWhen.equals("")) 
                    { 
                        boolean isWhenToBeNegated = strManualWhen.startsWith("!");
                        noteKeys.putString("pxObjClass", "Rule-Obj-When");
                        noteKeys.putString("pyClassName", pgCaseType.getString(".pyClassName"));
                        strManualWhen = isWhenToBeNegated ? strManualWhen.substring(1) : strManualWhen;
                        noteKeys.putString("pyBlockName", strManualWhen);
                        if (isEditing && context != null) {
                           try {
                               context.open(noteKeys);
                           } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
                               oLog.error("Problem getting a when rule " + strManualWhen, ex);                                                
                          }
                        }
                        fua.addCode( "\t\t\tif (!bInstantiation) {\n");
                        fua.addCode( "\t\t\t\tbManualWhenResult = pega_rules_utilities.callWhen(tools, " + site$13(strManualWhen) + ", myStepPage);\n");
                        if(isWhenToBeNegated){
                            fua.addCode( "\t\t\t\tbManualWhenResult = !bManualWhenResult;\n");
                        }
                        fua.addCode( "\t\t\t}\n");
                    }
                    else
                    {        
                        fua.addCode( "\t\t\tbManualWhenResult = true;\n");
                    }
                }
            }
            // Both settings are fixed in as string literals so the emitted condition can test
            // them. A flow qualifies when instantiating with a true automatic result and start
            // setting, or when not instantiating with a true manual result and start setting.
            fua.addCode( "\t\t\tstrAutoStart = \"" + strAutoStart + "\";\n");
            fua.addCode( "\t\t\tstrManualStart = \"" + strManualStart + "\";\n");
            fua.addCode( "\t\t\tif (bInstantiation && instAutomaticWhenResult && strAutoStart.equals(\"true\") || (!bInstantiation && bManualWhenResult && strManualStart.equals(\"true\")))\n");
            fua.addCode( "\t\t\t{\n");
            fua.addCode( "\t\t\t\t// Call the flow to check security\n");
            fua.addCode( "\t\t\t\tboolean hasSecurity;\n");
            // Security is checked by running the flow rule itself with CheckFlowSecurity set to
            // true and reading HasSecurity and pyLabel back from that fresh parameter page. A
            // missing flow rule counts as no security.
            fua.addCode( "\t\t\t\tParameterPage newParamsPage = new ParameterPage();\n");
            fua.addCode( "\t\t\t\tnewParamsPage.putString(\"CheckFlowSecurity\", \"true\");\n");
            fua.addCode( "\t\t\t\tStringMap flow = new HashStringMap();\n");
            fua.addCode( "\t\t\t\tflow.putString(\"pxObjClass\", \"Rule-Obj-Flow\");\n");
            fua.addCode( "\t\t\t\tflow.putString(\"pyClassName\", myStepPage.getClassName());\n");
            fua.addCode( "\t\t\t\tflow.putString(\"pyFlowType\", " + site$14(strFlow) + ");\n");
            fua.addCode( "\t\t\t\ttry {\n");
            fua.addCode( "\t\t\t\t\ttools.doActivity(flow, myStepPage, newParamsPage);\n");
            fua.addCode( "\t\t\t\t\thasSecurity = newParamsPage.getAsBoolean(\"HasSecurity\");\n");
            fua.addCode( "\t\t\t\t\tpyLabel = newParamsPage.getString(\"pyLabel\");\n");
            fua.addCode( "\t\t\t\t} catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException rnfe) {\n");
            fua.addCode( "\t\t\t\t\thasSecurity = false;\n");
            fua.addCode( "\t\t\t\t}\n");
            fua.addCode( "\t\t\t\tif (hasSecurity)\n");
            fua.addCode( "\t\t\t\t{\n");
            fua.addCode( "\t\t\t\t\tpageToAdd = tools.createPage(\"Rule-Obj-Flow\", \"\");\n");
            fua.addCode( "\t\t\t\t\tpageToAdd.putString(\"pyFlowType\", " + site$15(strFlow) + ");\n");
            fua.addCode( "\t\t\t\t\tpageToAdd.putString(\"pyLabel\", pyLabel);\n");
            
            // pyUsage is chosen at assembly time from the two settings. When neither is true, no
            // pyUsage line is emitted, but such a flow cannot pass the emitted condition in any
            // case.
            if(strAutoStart.equals("true")  && strManualStart.equals("true")){
                fua.addCode( "\t\t\t\t\tpageToAdd.putString(\"pyUsage\",\"ManualAndAutoStartAllowed\");\n");
            }
            else if(strAutoStart.equals("true")){
                fua.addCode( "\t\t\t\t\tpageToAdd.putString(\"pyUsage\",\"AutoStartAllowed\");\n");
            }
            else if(strManualStart.equals("true")){
                fua.addCode( "\t\t\t\t\tpageToAdd.putString(\"pyUsage\",\"ManualStartAllowed\");\n");
            }
            
            fua.addCode( "\t\t\t\t\tpxResults.add(pageToAdd);\n");
            // The flow name is spliced raw into the trace message literal.
            fua.addCode( "\t\t\t\t\tLogTraceMessage(\"Adding flow " + strFlow + "\");\n");
            fua.addCode( "\t\t\t\t}\n");
            fua.addCode( "\t\t\t\telse\n");
            fua.addCode( "\t\t\t\t\tLogTraceMessage(\"Security false for flow " + strFlow + "\");\n");
            fua.addCode( "\t\t\t}\n");
            fua.addCode( "\t\t\telse\n");
            fua.addCode( "\t\t\t{\n");          
            // The else arm only logs which when rule failed: a message under if (bInstantiation)
            // for the automatic rule, and for the manual rule either else (when an automatic
            // message was emitted first) or if (!bInstantiation). At most one message is therefore
            // logged per flow.
            if(!strAutoWhen.equals("")) 
            { 
                fua.addCode( "\t\t\t\t if (bInstantiation)\n");
                fua.addCode( "\t\t\t\t {\n");
                fua.addCode( "\t\t\t\t\tLogTraceMessage(\"" + strAutoWhen + " false for flow " + strFlow + "\");\n");
                fua.addCode( "\t\t\t\t}\n");
            }
            if(!strManualWhen.equals("")) 
            { 
                if(!strAutoWhen.equals("")){
                    fua.addCode( "\t\t\t\telse\n");
                }
                else{
                    fua.addCode( "\t\t\t\tif (!bInstantiation)\n");
                }
                fua.addCode( "\t\t\t\t {\n");
                fua.addCode( "\t\t\t\t\tLogTraceMessage(\"" + strManualWhen + " false for flow " + strFlow + "\");\n");
                fua.addCode( "\t\t\t\t}\n");
            }
            // Closes the emitted else for this flow; with neither when rule named, that else is
            // empty.
            fua.addCode( "}\n");
        }
        // After all flows, the results are sorted ascending by pyLabel and pxResultCount is set
        // from the final size.
        fua.addCode( "\t\t\tpega.sortPageList(pxResults, new String[] {\"pyLabel\"}, new boolean[] {true}, new String[] {\"\"});\n");
        fua.addCode( "\t\t\tpgAdhocFlows.putString(\"pxResultCount\", pxResults.size() + \"\");\n");
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");

        // FlowCallParams
        fua.addCode( "\t\telse if (purpose.equals(\"GETFLOWCALLPARAMS\"))\n");
        fua.addCode( "\t\t{\n");
        // The caller names the flow in flowType. Each configured flow adds its own if, not an else
        // if, so duplicate flow names all run and later puts overwrite earlier ones.
        fua.addCode( "\t\t\tString flowNameParam = tools.getParamValue(\"flowType\");\n");
        fua.addCode( "\t\t\tClipboardPage pyCallParams = tools.createPage(\"@baseclass\", \"pyCallParams\");\n");

        ClipboardProperty cpFlowsToStart = pgCaseType.getProperty("pyFlowsToStart");
        for (Iterator flowsToStartItr = cpFlowsToStart.iterator(); flowsToStartItr.hasNext(); )
        {
            cpFlowCandidate = (ClipboardProperty)flowsToStartItr.next();
            pgFlowCandidate = cpFlowCandidate.getPageValue();
            String flowName = pgFlowCandidate.getString("pyFlowType");
            ClipboardProperty pgCallParams = pgFlowCandidate.getProperty("pyCallParams");
            pgCallParams.getPageValue().entrySet();
            
            fua.addCode( "\t\tif(flowNameParam.equals(\"" + flowName + "\"))\n");
            fua.addCode( "\t\t{\n");
            
            for (Iterator propsItr = pgCallParams.iterator(); propsItr.hasNext(); )
            {
            	ClipboardProperty thisParam = (ClipboardProperty)propsItr.next();
            	fua.addCode( "\t\t\n");
            	String paramValue = thisParam.getStringValue();
            	// Each call-parameter value is compiled as a string expression, and getTertiary
            	// gives the Java text written into pyCallParams under that parameter's name.
            	CodeGenerator theCodeParam = fua.getJavaForExpression(paramValue, thisParam, fua.getStringCodeGenerator(), true);
        		paramValue = site$16(paramValue);
            	paramValue = site$17(paramValue, "\"", "\\\"");
            	fua.addCode( "\t\t\tpyCallParams.putString(\"" + thisParam.getName() + "\", " + theCodeParam.getTertiary() + ");\n");
            }
            fua.addCode( "\t\t}\n"); 
        }

        fua.addCode( "\t\t}\n");

        // FlowCallParams for stage optional processes
        fua.addCode( "\t\telse if (purpose.equals(\"GETSTAGEOPTIONALFLOWCALLPARAMS\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\t\t\tString flowNameParam = tools.getParamValue(\"flowType\");\n");
        // Matching needs both the flow name and the stage ID. Every optional process of every
        // stage adds its own independent if.
        fua.addCode( "\t\t\tString stageIDParam = tools.getParamValue(\"currentStage\");\n");
        fua.addCode( "\t\t\tClipboardPage pyCallParams = tools.createPage(\"@baseclass\", \"pyCallParams\");\n");

        ClipboardProperty cpStages = pgCaseType.getProperty("pyStages");
        for (Iterator stagesToStartItr = cpStages.iterator(); stagesToStartItr.hasNext(); )
        {
            ClipboardProperty cpStage = (ClipboardProperty)stagesToStartItr.next();
            ClipboardPage pgStageCandidate = cpStage.getPageValue();
            ClipboardProperty cpOptionalProcesses = pgStageCandidate.getProperty("pyOptionalProcesses");
            String stageID = pgStageCandidate.getString("pyStageID");

            for (Iterator opProcessesToStartItr = cpOptionalProcesses.iterator(); opProcessesToStartItr.hasNext(); )
            {
                ClipboardProperty cpOptionalProcess = (ClipboardProperty)opProcessesToStartItr.next();
                ClipboardPage pgOptionalProcessCandidate = cpOptionalProcess.getPageValue();
                String flowName = pgOptionalProcessCandidate.getString("pyFlowName");
                ClipboardProperty pgCallParams = pgOptionalProcessCandidate.getProperty("pyCallParams");
                pgCallParams.getPageValue().entrySet();

                fua.addCode( "\t\tif(flowNameParam.equals(\"" + flowName + "\") && stageIDParam.equals(\"" + stageID + "\"))\n");
                fua.addCode( "\t\t{\n");
                for (Iterator propsItr = pgCallParams.iterator(); propsItr.hasNext(); )
                {
                   	ClipboardProperty thisParam = (ClipboardProperty)propsItr.next();
                 	fua.addCode( "\t\t\n");
                 	String paramValue = thisParam.getStringValue();
                 	CodeGenerator theCodeParam = fua.getJavaForExpression(paramValue, thisParam, fua.getStringCodeGenerator(), true);
               		paramValue = site$18(paramValue);
                   	paramValue = site$19(paramValue, "\"", "\\\"");
                   	fua.addCode( "\t\t\tpyCallParams.putString(\"" + thisParam.getName() + "\", " + theCodeParam.getTertiary() + ");\n");
                }
                fua.addCode( "\t\t}\n");
           }
        }


        fua.addCode( "\t\t}\n");

        // CoverableFlows
        fua.addCode( "\t\telse if (purpose.equals(\"COVERABLEFLOWS\"))\n");
        fua.addCode( "\t\t{\n");
        // Decided by the data dictionary: true when Work-Cover- is an ancestor of this case type's
        // class. It gates COVERABLEFLOWS, AUTOSTARTFLOWS, CANRESOLVE, CHILDCHANGE, CHILDREMOVE,
        // CHILDADD and RECALCULATE, each of which otherwise emits only
        // CaseTypeNotSpecifiedOnCover.
        boolean isExtendingGenericWork = fua.getThread().getDictionary().getClassInfo("Work-Cover-").isAncestorOf(pgCaseType.getString(".pyClassName"));
//      If this has Work-Cover- as an ancestor of this class, add code to map methods   	
        if(isExtendingGenericWork){
        fua.addCode( "\t\t\tString pageName = tools.getParamValue(\"pyPageName\");\n");
        fua.addCode( "\t\t\tpgFlowTemp = tools.createPage(\"Rule-Obj-Flow\", \"\");\n");
        fua.addCode( "\t\t\tClipboardPage pgCoverableFlows = tools.createPage(\"Code-Pega-List\", pageName);\n");
        fua.addCode( "\t\t\tpgCoverableFlows.putString(\"pyObjClass\", \"Rule-Obj-Flow\");\n");

        ClipboardProperty pyCoverableClasses = pgCaseType.getProperty("pyCoverableClasses");
        Iterator it = pyCoverableClasses.iterator();
        fua.addCode( "\t\t\tboolean retval;\n");
        // count runs over every row, so isLastElement becomes true on the final row before the
        // blank-class and manual-start skips. For example, with three rows where the third has no
        // class, no emitted call receives true.
        int count = 0;
        int size = pyCoverableClasses.size();
        boolean isLastElement = false;
        while (it.hasNext())
        {
            ClipboardProperty cpClass = (ClipboardProperty)it.next();
            ClipboardPage pgClass = cpClass.getPageValue();
            String strClass = pgClass.getString("pyClass");
            strClass.replace("-", "_");
            String circumProp = pgClass.getString("pyCircumstanceCaseTypeProp");
            String circumValue = pgClass.getString("pyCircumstanceCaseTypeVal");
            String strWhen = pgClass.getString("pyWhen");
            String strMaxCount = pgClass.getString("pyMaxCount");
            if (++count == size) {
                isLastElement = true;
            }
            if (strClass.equals("")) continue;
            // A blank pyManualStart counts as true. Rows that are not manually startable are left
            // out of the emitted calls.
            boolean manualStart = pgClass.getString("pyManualStart").length() > 0 ? pgClass.getBoolean("pyManualStart") : true;
            if (!manualStart){
            	continue;
            }
            // All six values are spliced raw between quotes. The last argument is the boolean
            // literal that marks the final row.
            fua.addCode( "addCoverableFlows(\"" + strClass + "\",\"" + circumProp + "\",\"" + circumValue + "\",\"" + strWhen + "\",\"" + strMaxCount + "\",\"" + className + "\"," + isLastElement + "); \n");
            //  add when rule references
            if(!strWhen.equals("")){
            	noteKeys.putString("pxObjClass", "Rule-Obj-When");
                noteKeys.putString("pyClassName", pgCaseType.getString(".pyClassName"));
                noteKeys.putString("pyBlockName", strWhen);
                if (isEditing && context != null) {
                   try {
                       context.open(noteKeys);
                   } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {oLog.error("Problem getting a when rule " + strWhen, ex);
                   }
                }
            }
        }

        }else{
            // Non-cover case types only report an error for this purpose.
            fua.addCode( "\t\t\ttools.putParamValue(\"ErrorMessage\", \"CaseTypeNotSpecifiedOnCover\");\n");    	
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");
        
        // Runs this class's own pyDefault case type three times against a temporary case page,
        // with GETSTARTINGFLOWS, GETLOCKTIMEOUT and GETLOCKINGMODE in turn, all on the current
        // parameter page. The results of all three collect in the caller's parameters, and the
        // temporary page is removed at the end.
        fua.addCode( "\t\telse if (purpose.equals(\"GETAPPCONCLUSIONDATA\"))");
        fua.addCode( "\t\t{");
        String caseClass = pgCaseType.getString("pyClassName");
        fua.addCode( "\t\t\tcasePage = tools.createPage(\"" + caseClass + "\", \"pyTempCallCasePage\");\n");
        fua.addCode( "\t\t\tstartFlowKeys.putString(\"pxObjClass\", \"Rule-Obj-CaseType\");\n");
        fua.addCode( "\t\t\tstartFlowKeys.putString(\"pyPurpose\", \"pyDefault\");\n");
        fua.addCode( "\t\t\tstartFlowKeys.putString(\"pyClassName\",\"" + caseClass + "\");\n");
        fua.addCode( "\t\t\ttools.putParamValue(\"pyCaseTypePurpose\", \"GETSTARTINGFLOWS\");\n");
        fua.addCode( "\t\t\ttools.doActivity(startFlowKeys, casePage, tools.getParameterPage());\n");
        fua.addCode( "\t\t\ttools.putParamValue(\"pyCaseTypePurpose\", \"GETLOCKTIMEOUT\");\n");
        fua.addCode( "\t\t\ttools.doActivity(startFlowKeys, casePage, tools.getParameterPage());\n");
        fua.addCode( "\t\t\ttools.putParamValue(\"pyCaseTypePurpose\", \"GETLOCKINGMODE\");\n");
        fua.addCode( "\t\t\ttools.doActivity(startFlowKeys, casePage, tools.getParameterPage());\n");
        fua.addCode( "\t\t\t\tcasePage.removeFromClipboard();\n");
        fua.addCode( "\t\t}\n");
        fua.addCode( "\n");
        
        fua.addCode( "\t\telse if (purpose.equals(\"GETWORKPARTIESRULE\"))\n");
        fua.addCode( "\t\t{\n");
        // The parameter is written only when the rule names one. Otherwise the branch is empty and
        // WorkPartiesRule keeps whatever the caller had.
        String WorkPartiesRule = pgCaseType.getString("pyWorkPartiesRule");
        if(!WorkPartiesRule.equals("")){
        	fua.addCode( "\t\ttools.putParamValue(\"WorkPartiesRule\", \"" + WorkPartiesRule + "\");\n");
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");

        // Finds the first stage flagged as the initialization stage and records its ID, name and
        // process count; any later one is ignored. Without such a stage, the creation branches and
        // fetchCaseCreationInfo are not emitted.
        ClipboardProperty caseTypeStages = pgCaseType.getProperty(".pyStages");
        
        caseTypeStages.size();
        int iProcessCount = 0;
        Iterator<ClipboardProperty> caseTypeStagesItr = caseTypeStages.iterator();
        String InitiationStageID = "";
        String CurrentStageName = "";
        boolean CaseTypeWithInitializationStage = false;
        while (caseTypeStagesItr.hasNext()){
            ClipboardPage caseTypeStagesPage = caseTypeStagesItr.next().getPageValue();
            boolean isInitializationStage = caseTypeStagesPage.getBoolean(".pyIsInitializationStage");
            if(!isInitializationStage) {
                continue;
            }
            ClipboardProperty caseTypeStageProcesses = caseTypeStagesPage.getProperty(".pyProcesses");
            iProcessCount = caseTypeStageProcesses.size();
            CaseTypeWithInitializationStage = true;
            InitiationStageID = caseTypeStagesPage.getString(".pyStageID");
            CurrentStageName = caseTypeStagesPage.getString(".pyStageName");
            break;
        }
        
        if(CaseTypeWithInitializationStage){
        	// Both creation purposes exist only for case types that have an initialization stage.
        	fua.addCode( "\t\telse if (purpose.equals(\"GETCASECREATIONINFO\")) {\n");
            fua.addCode( "\t\t\t\tfetchCaseCreationInfo();\n");
            fua.addCode( "\t\t}\n");
            fua.addCode( "\n");
            fua.addCode( "\t\telse if (purpose.equals(\"CREATECASE\")) {\n");
            fua.addCode( "\t\t\t\tParameterPage initiateCTParams = new ParameterPage();\n");
            // CREATECASE sets CurrentStage to the initialization stage, calls the suffixed
            // getNextStage helper and then reads NextStage from the parameters, so that helper
            // must leave its answer there. The collected stage data then goes to the
            // pzInitializeNewCase activity of Work- through doAction on the primary page.
            fua.addCode( "\t\t\t\t\t\t\ttools.putParamValue(\"CurrentStage\",\"" + InitiationStageID +"\");\n");
            fua.addCode( "\t\t\t\t\t\t\tinitiateCTParams.putParamValue(\"InitializationStage\",\"" + InitiationStageID +"\");\n");
            fua.addCode( "\t\t\t\t\t\tgetNextStage" + strCircumSuffix + "();\n");
            fua.addCode( "\t\t\t\t\t\t\tinitiateCTParams.putParamValue(\"MoveToStage\",tools.getParamValue(\"NextStage\"));\n");
            fua.addCode( "\t\t\t\t\t\t\tinitiateCTParams.putParamValue(\"CurrentStageName\",\"" + CurrentStageName +"\");\n");
            // processExistInInitStage is set only when the initialization stage holds at least one
            // process; otherwise the parameter is absent.
            if(iProcessCount > 0){
                fua.addCode( "\t\t\t\t\t\t\tinitiateCTParams.putParamValue(\"processExistInInitStage\",\"true\");\n");
            }
            fua.addCode( "\t\t\t\tStringMap activity = new HashStringMap();\n");
            fua.addCode( "\t\t\t\tactivity.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
            fua.addCode( "\t\t\t\tactivity.putString(\"pyClassName\", \"Work-\");\n");
            fua.addCode( "\t\t\t\tactivity.putString(\"pyActivityName\", \"pzInitializeNewCase\");\n");
            fua.addCode( "\t\t\t\ttools.doAction(activity, tools.getPrimaryPage(), initiateCTParams);\n");
            fua.addCode( "\t\t}\n");
            fua.addCode( "\n");
        	
        }
        
        //StartingFlows
        fua.addCode( "\t\telse if (purpose.equals(\"GETSTARTINGFLOWS\"))");
        fua.addCode( "\t\t{");

        // Without an initialization stage, the branch lists the configured starting flows. With
        // one, it reports the case label and delegates to fetchCaseCreationInfo instead.
        if(!CaseTypeWithInitializationStage){
        	fua.addCode( "\t\t\tClipboardProperty pxResults = null;\n");
        	fua.addCode( "\t\t\tString pageName = tools.getParamValue(\"pyPageName\");\n");
            fua.addCode( "\t\t\tClipboardPage pgStartableFlows = tools.createPage(\"Code-Pega-List\", pageName);\n");
        	ClipboardProperty pyCaseTypeStartingFlows = pgCaseType.getProperty("pyCasetypeStartingFlows");
            int flowCount = 0;
            for(
                Iterator iter = pyCaseTypeStartingFlows.iterator();
                iter.hasNext();
            ){
                // flowCount grows for every row, blank ones included, so emitted variable names
                // stay unique but can skip numbers: rows A, blank, B give pgCurrentFlow1 and
                // pgCurrentFlow3.
                flowCount++;
                ClipboardProperty cpFlow = (ClipboardProperty)iter.next();
                String pyFlowType = cpFlow.getStringValue("pyStartingFlowType");
                fua.addCode( "\n");
                if(!pyFlowType.equals("")){
                    // pxResults is assigned only when a non-blank flow row is processed; with no
                    // flows the branch just creates the empty list page.
                    fua.addCode( "\t\t\tpgStartableFlows.putString(\"pyObjClass\", \"Rule-Obj-Flow\");\n");
                    fua.addCode( "\t\t\tpxResults = pgStartableFlows.getProperty(\".pxResults\");\n");
                    fua.addCode( "\t\t\t //Adding " + pyFlowType + " to the startable flows list\n");
                    fua.addCode( "\t\t\tClipboardPage pgCurrentFlow" + flowCount + " = tools.createPage(\"Code-Pega-List\", \"\");\n");
                    fua.addCode( "\t\t\tpgCurrentFlow" + flowCount + ".putString(\"pyFlowType\",\"" + pyFlowType + "\");\n");
                    fua.addCode( "\t\t\t\t\tpxResults.add(pgCurrentFlow" + flowCount + ");\n");
                    fua.addCode( "\n");
                }
            }        	
        }else{
            fua.addCode( "\t\t\t\ttools.putParamValue(\"CaseLabel\",\"" + pgCaseType.getString(".pyLabel")+ "\");\n");
            fua.addCode( "\t\t\t\tfetchCaseCreationInfo();\n");
        }
        
        fua.addCode( "\t\t}\n");

        //CaseTypeCategory
        fua.addCode( "\t\telse if (purpose.equals(\"GETCASETYPECATEGORY\"))");
        fua.addCode( "\t\t{");
        // The category is fixed in raw as a string literal.
        String casetypeCategory = pgCaseType.getString(".pyCategory");
        fua.addCode( "\t\t\ttools.putParamValue(\"casetypeCategory\", \"" + casetypeCategory + "\");\n");       
        fua.addCode( "\t\t}\n");
        
        
        // AUtoInstantiation
        fua.addCode( "\t\telse if (purpose.equals(\"AUTOSTARTFLOWS\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\t\t//this is in fact the 06-03 verseion of the function\n");
        // Cover case types build a composite list of automatically started flows from every
        // coverable class. Other case types report CaseTypeNotSpecifiedOnCover, and the else below
        // closes the branch for them.
        if(isExtendingGenericWork){
        fua.addCode( "\t\t\t\tLogTraceMessage(\"Checking for auto instantiated coverable classes\");\n");
        fua.addCode( "\t\t\tString pageName = tools.getParamValue(\"pyPageName\");\n");
        fua.addCode( "\t\t\tClipboardPage pgCoverableFlows = tools.createPage(\"Code-Pega-List\", pageName);\n");
        fua.addCode( "\t\t\tpgCoverableFlows.putString(\"pyObjClass\", \"Rule-Obj-Flow\");\n");
        fua.addCode( "\t\t\tClipboardProperty pxResults = pgCoverableFlows.getProperty(\".pxResults\");\n");
        fua.addCode( "\t\t\tboolean whenResult;\n");
        fua.addCode( "\t\t\tString pyLabel = \"\";\n");
	    // newParamsPage holds the LookupList parameters used when a class has no configured
	    // starting-flow list; paramsPage below serves the path that has one.
	    fua.addCode( "\t\t\tParameterPage newParamsPage = new ParameterPage();\n");
	    fua.addCode( "\t\t\tnewParamsPage.putString(\"Coverable\", \"false\");\n");
	    fua.addCode( "\t\t\tnewParamsPage.putString(\"GetPrivileges\", \"true\");\n");
	    fua.addCode( "\t\t\tnewParamsPage.putString(\"pyObjClass\", \"Rule-Obj-Flow\");\n");
	    fua.addCode( "\t\t\tnewParamsPage.putString(\"ClassGroup\", \"false\");\n");
	    fua.addCode( "\t\t\tnewParamsPage.putString(\"pyListName\", \"List\");\n");
	    fua.addCode( "\t\t\tnewParamsPage.putString(\"showResults\", \"NO\");\n");
	    fua.addCode( "\t\t\tnewParamsPage.putString(\"pageName\", \"FlowList\");\n");
	    fua.addCode( "\t\t\tnewParamsPage.putString(\"p2\", \"pyCanCreateWorkObject\");\n");
	    fua.addCode( "\t\t\tnewParamsPage.putString(\"v2\", \"true\");\n");
	    fua.addCode( "\t\t\tjava.util.Iterator itFlows;\n");
	    fua.addCode( "\t\t\tStringMap strMap = new HashStringMap();\n");
	    fua.addCode( "\n");
        
        ClipboardProperty pyCoverableClasses = pgCaseType.getProperty("pyCoverableClasses");
        for (Iterator it = pyCoverableClasses.iterator(); it.hasNext();)
        {
           ClipboardProperty cpClass = (ClipboardProperty)it.next();
           ClipboardPage pgClass = cpClass.getPageValue();
           String strClass = pgClass.getString("pyClass");
           String circumProp = pgClass.getString("pyCircumstanceCaseTypeProp");
           String circumValue = pgClass.getString("pyCircumstanceCaseTypeVal");
           if (strClass.equals("")) continue;
           
           //Legacy checking for automatic we check the following in painstaking fashion to handle null values
           String sAutoStart = pgClass.getString("pyAutomaticStart");
           if(sAutoStart.equals("")){
               String sLegacyAutoStart = pgClass.getString("pyInstantiationType");
               if(!sLegacyAutoStart.equals("auto")){
                   continue;
               }
           }
           else{
               if(!sAutoStart.equals("true"))
                   continue;               
           }

           String automaticStartOption = pgClass.getString("pyAutomaticStartOption");
           // ParentCaseStart in any letter case marks every flow taken from this class with
           // pyUsage ParentCaseStart.
           boolean alwaysOnParentCaseStart = "ParentCaseStart".equalsIgnoreCase(automaticStartOption);

           String strWhen = pgClass.getString("pyStartWhen");
           if(!strWhen.equals("")) 
           { 
               noteKeys.putString("pxObjClass", "Rule-Obj-When");
               noteKeys.putString("pyClassName", pgCaseType.getString(".pyClassName"));
               noteKeys.putString("pyBlockName", strWhen);
               if (isEditing && context != null) {
                  try {
                      context.open(noteKeys);
                  } catch (com.lanritec.belvarex.pub.database.DatabaseException ex) {
                      oLog.error("Problem getting a when rule " + strWhen, ex); 
                 }
               }

               // The when rule is evaluated against the primary page. If it throws PRRuntimeError,
               // the page gets pyErrorEvaluatingWhenRule, the step status is backed out, and the
               // class is still treated as qualifying.
               fua.addCode( "\t\t\ttry {\n");
               fua.addCode( "\t\t\t\twhenResult = pega_rules_utilities.callWhen(tools, " + site$20(strWhen) + ", tools.getPrimaryPage());\n");
               fua.addCode( "\t\t\t} catch (PRRuntimeError e) {\n");
               fua.addCode( "\t\t\t\ttools.getPrimaryPage().addMessage(\"pyErrorEvaluatingWhenRule\");\n");
               fua.addCode( "\t\t\t\ttools.getStepStatus().backoutWorst();\n");
               fua.addCode( "\t\t\t\twhenResult = true;\n");
               fua.addCode( "\t\t\t}\n");
           } else
           {
               fua.addCode( "\t\t\t// whenResult is always true if no when rule\n");
               fua.addCode( "\t\t\twhenResult = true;\n");
           }

           fua.addCode( "\t\t\tif (whenResult)\n");
           fua.addCode( "\t\t\t{\n");
           
   		   fua.addCode( "\t\t\t\t// Get a list of all the starting flows in class " + strClass + "\n");
   		   // Parameters for the LookupList activity: flow rules whose pyClassName is this
   		   // coverable class, with pyBaseClass set to the quoted class name.
   		   fua.addCode( "\t\t\tparamsPage.putString(\"Coverable\", \"false\");\n");
   		   fua.addCode( "\t\t\tparamsPage.putString(\"GetPrivileges\", \"true\");\n");
   		   fua.addCode( "\t\t\tparamsPage.putString(\"pyObjClass\", \"Rule-Obj-Flow\");\n");
   		   fua.addCode( "\t\t\tparamsPage.putString(\"ClassGroup\", \"false\");\n");
   		   fua.addCode( "\t\t\tparamsPage.putString(\"pyListName\", \"List\");\n");
   		   fua.addCode( "\t\t\tparamsPage.putString(\"showResults\", \"NO\");\n");
   		   fua.addCode( "\t\t\tparamsPage.putString(\"pageName\", \"FlowList\");\n");
   		   fua.addCode( "\t\t\tparamsPage.putString(\"Action\", \"inherited\");\n");
           fua.addCode( "\t\t\tparamsPage.putString(\"p1\", \"pyClassName\");\n");
           fua.addCode( "\t\t\tparamsPage.putString(\"v1\", \"" + strClass + "\");\n");
           fua.addCode( "\t\t\t\tparamsPage.putString(\"pyBaseClass\", " + site$21(strClass) + ");\n");
           // Asks the coverable class's own pyDefault case type for GETSTARTINGFLOWS into a page
           // named StartingFlows, with pp as its parameters. CaseTypeWithInitializationStage is
           // cleared first so that the value read afterwards comes only from this call.
           fua.addCode( "\t\t\tstartFlowKeys.putString(\"pxObjClass\", \"Rule-Obj-CaseType\");\n");
   		   fua.addCode( "\t\t\tstartFlowKeys.putString(\"pyPurpose\", \"pyDefault\");\n");
   		   fua.addCode( "\t\t\tstartFlowKeys.putString(\"pyClassName\",\"" + strClass + "\");\n");
   		   fua.addCode( "\t\t\tpp.putString(\"pyCaseTypePurpose\", \"GETSTARTINGFLOWS\");\n");
   		   fua.addCode( "\t\t\tpp.putString(\"pyPageName\", \"StartingFlows\");\n");
   		   fua.addCode( "\t\t\tpp.putString(\"CaseTypeWithInitializationStage\", \"\");\n");
   		   // A temporary case page of the coverable class is created for the call. When a
   		   // circumstance property is configured, its quoted value is put on the page first, so
   		   // the call runs against a page holding that property.
   		   fua.addCode( "\t\t\tcasePage = tools.createPage(\"" + strClass + "\", \"pyTempCallCasePage\");\n");   		   
           if(circumProp.length() > 0){
   		    fua.addCode( "\t\t\tcasePage.putString(" + site$23(circumProp) + ", " + site$22(circumValue) + ");\n");
           }
   		   fua.addCode( "\t\t\ttools.doActivity(startFlowKeys, casePage, pp);\n");
   		   fua.addCode( "\t\t\tpyStartingFlows = tools.findPage(\"StartingFlows\");\n");
           fua.addCode( "\t\t\tString CaseTypeWithInitializationStage = pp.getString(\"CaseTypeWithInitializationStage\");\n");
   		   // A child class with an initialization stage adds one entry carrying only its class and
   		   // case label, instead of its flows.
   		   fua.addCode( "\t\t\tif((\"true\").equals(CaseTypeWithInitializationStage)){\n");
           fua.addCode( "\t\t\t\tClipboardPage startingFlow = tools.createPage(\"Rule-Obj-Flow\",\"\");\n");	   	
           fua.addCode( "\t\t\t\tstartingFlow.putString(\"pyClassName\", \"" + strClass + "\");\n");
           fua.addCode( "\t\t\t\tstartingFlow.putString(\"pyLabel\",pp.getString(\"CaseLabel\"));\n");	   	
	   	   fua.addCode( "\t\t\t\tpxResults.add(startingFlow);\n");
     	   fua.addCode( "\t\t\t}\n");
     	   fua.addCode( "\t\t\telse {\n");
    	   fua.addCode( "\t\t\tClipboardPage startingFlowsInClass;\n");
    	   fua.addCode( "\t\t\tClipboardPage reducedStartingFlows;\n");
    	   fua.addCode( "\t\t\tClipboardPage pageToAdd;\n");
    	   // With a starting-flow list, the class's flows are looked up, reduced by
    	   // ReduceProcessListForStartingFlows and matched by flow type against the list. Each
    	   // match is copied, tagged with caseTypeClass and any circumstance, and added unless
    	   // pxResults already holds the same flow for this class.
    	   fua.addCode( "\t\t\tif(pyStartingFlows != null && pyStartingFlows.getProperty(\"pxResults\").size() > 0){");
   		   fua.addCode( "\t\t\t\t// Get a list of all the starting flows in class " + strClass + "\n");		   
   		   fua.addCode( "\t\t\t\tpega_rules_utilities.callActivity(pgFlowTemp, \"LookupList\", paramsPage);\n");
   		   fua.addCode( "\t\t\t\tstartingFlowsInClass = tools.findPage(\"FlowList\");\n");
   		   fua.addCode( "\t\t\t\tpega_rules_utilities.callActivity(startingFlowsInClass, \"ReduceProcessListForStartingFlows\", paramsPage);\n");
   		   fua.addCode( "\t\t\t\treducedStartingFlows = tools.findPage(\"ProcessList\");\n");
        
    	   fua.addCode( "\t\t\tIterator startFlowIt = reducedStartingFlows.getProperty(\"pxResults\").iterator();\n");
    	   fua.addCode( "\t\t\twhile(startFlowIt.hasNext()){\n");
    	   fua.addCode( "\t\t\t\tClipboardProperty cpStartingFlowToCompare = (ClipboardProperty)startFlowIt.next();");
    	   fua.addCode( "\t\t\t\tString strStartingFlowNameToCompare = cpStartingFlowToCompare.getStringValue(\"pyFlowType\");");
    	   fua.addCode( "\t\t\t\tString strStartingFlowClassToCompare = cpStartingFlowToCompare.getStringValue(\"pyClassName\");");
    	   fua.addCode( "\t\t\t\tIterator flowIt = pyStartingFlows.getProperty(\"pxResults\").iterator();\n");
    	   fua.addCode( "\t\t\t\twhile(flowIt.hasNext()){\n");
    	   fua.addCode( "\t\t\t\tClipboardProperty cpFlowToCompare = (ClipboardProperty)flowIt.next();\n");
    	   fua.addCode( "\t\t\t\tString strFlowNameToCompare = cpFlowToCompare.getStringValue(\"pyFlowType\");\n");
    	    
    	   fua.addCode( "\t\t\t\tif(strStartingFlowNameToCompare.equals(strFlowNameToCompare)){\n");
    	   fua.addCode( "\t\t\t\t\tClipboardPage pgFlowToCompare = cpStartingFlowToCompare.getPageValue();\n");
    	   fua.addCode( "\t\t\t\t\tpageToAdd = pgFlowToCompare.copy();\n");
         fua.addCode( "\t\t\t\t pageToAdd.putString(\"caseTypeClass\", \"" + strClass + "\");\n");
         // Circumstance properties are added only when at least one of the two values is non-blank
         // and the property is not Any.
         if(circumProp != null && circumValue != null && (
        		 !(circumProp.equals("") && circumValue.equals("")))){
          if(!circumProp.equals("Any")){
          fua.addCode( "\t\t\t\tpageToAdd.putString(\"CircumProp\", " + site$24(circumProp) + ");\n");
          fua.addCode( "\t\t\t\tpageToAdd.putString(\"CircumValue\", " + site$25(circumValue) + ");\n");
          }
         }
         // Duplicate check: scans the composite list for an entry with the same caseTypeClass and
         // flow type. An empty composite list adds the copy directly.
         fua.addCode( "\t\t\t\t\tint masterSize = pxResults.size();\n");
         fua.addCode( "\t\t\t\t\tif(masterSize > 0){\n");
         fua.addCode( "\t\t\t\t\tjava.util.Iterator  masterIter = pxResults.iterator();\n");
         fua.addCode( "\t\t\t\t\tboolean foundInTheMaster = false;\n");
         fua.addCode( "\t\t\t\t\twhile(masterIter.hasNext()){\n");
         fua.addCode( "\t\t\t\t\t\tClipboardProperty masterFlowToCompare = (ClipboardProperty)masterIter.next();\n");
         fua.addCode( "\t\t\t\t\t\tString masterFlowClass = masterFlowToCompare.getStringValue(\"caseTypeClass\");\n");
         fua.addCode( "\t\t\t\t\t\tString masterFlowName = masterFlowToCompare.getStringValue(\"pyFlowType\");\n");
         fua.addCode( "\t\t\t\t\t\tif(masterFlowClass.equals(\"" + strClass + "\") && masterFlowName.equals(strStartingFlowNameToCompare)){\n");
         fua.addCode( "\t\t\t\t\t\tfoundInTheMaster = true;\n");
         fua.addCode( "\t\t\t\t\t\tbreak;\n");
         fua.addCode( "\t\t\t\t\t\t}\n");
         fua.addCode( "\t\t\t\t\t\t}\n");
         fua.addCode( "\t\t\t\t\t\tif(!foundInTheMaster){\n");
         fua.addCode( "\t\t\t\t\t\t\tpxResults.add(pageToAdd);\n");
         fua.addCode( "\t\t\t\t\t\t}\n");
         fua.addCode( "\t\t\t\t\t}\n");
         fua.addCode( "\t\t\t\t\telse\n");              
         fua.addCode( "\t\t\t\t\t\tpxResults.add(pageToAdd);\n");
         fua.addCode( "\t\t\t\t}\n");
         fua.addCode( "\t\t\t\t}\n");
     	 fua.addCode( "\t\t\t\t}\n");
    	 // The StartingFlows page is removed and the reference cleared, so the next class's lookup
    	 // starts fresh.
    	 fua.addCode( "if(pyStartingFlows.removeFromClipboard()){\n");
    	 fua.addCode( "}\n");
    	 fua.addCode( "pyStartingFlows = null;\n");
           	fua.addCode( "\t\t\t}\n");
           	// Without a starting-flow list, every flow returned by LookupList and
           	// ReduceProcessList for the class is added.
           	fua.addCode( "\t\t\t\telse{\n");
           	fua.addCode( "\t\t\t\tnewParamsPage.putString(\"pyBaseClass\", " + site$26(strClass) + ");\n");
		   	fua.addCode( "\t\t\t\tLogTraceMessage(\"Getting starting flows for class \" + newParamsPage.getString(\"pyBaseClass\"));\n");
		   	fua.addCode( "\t\t\t\tpega_rules_utilities.callActivity(pgFlowTemp, \"LookupList\", newParamsPage);\n");


    	    fua.addCode( "\t\t\t\tstartingFlowsInClass = tools.findPage(\"FlowList\");\n");

    	    fua.addCode( "\t\t\t\tpega_rules_utilities.callActivity(startingFlowsInClass, \"ReduceProcessList\", newParamsPage);\n");
   		    fua.addCode( "\t\t\t\treducedStartingFlows = tools.findPage(\"ProcessList\");\n");



	       fua.addCode( "\t\t\t\tLogTraceMessage(reducedStartingFlows.getString(\".pxResultCount\") + \" flows in class \" + newParamsPage.getString(\"pyBaseClass\"));\n");
   		    fua.addCode( "\n");
       fua.addCode( "\t\t\t\t// Add each starting flow in the list to the composite list\n");
       fua.addCode( "\t\t\t\titFlows = reducedStartingFlows.getProperty(\".pxResults\").iterator();\n");
       fua.addCode( "\t\t\t\twhile (itFlows.hasNext())\n");
       fua.addCode( "\t\t\t\t{\n");
       fua.addCode( "\t\t\t\t\tClipboardProperty cpFlow = (ClipboardProperty)itFlows.next();\n");
       fua.addCode( "\t\t\t\t\tClipboardPage pgFlow = cpFlow.getPageValue();\n");
	   fua.addCode( "\t\t\t\t\tpageToAdd = pgFlow.copy();\n");
       if(circumProp != null && circumValue != null && (
   		 !(circumProp.equals("") && circumValue.equals("")))){
    	 if(!circumProp.equals("Any")){
    	fua.addCode( "\t\t\t\tpageToAdd.putString(\"CircumProp\", " + site$27(circumProp) + ");\n");
    	fua.addCode( "\t\t\t\tpageToAdd.putString(\"CircumValue\", " + site$28(circumValue) + ");\n");
    	}
       }
       // Fixed at assembly time per class, so every flow copied from this class carries the same
       // pyUsage.
       if(alwaysOnParentCaseStart){
           fua.addCode( "\t\t\t\t\tpageToAdd.putString(\"pyUsage\", \"ParentCaseStart\");\n");
       }

	   fua.addCode( "\t\t\t\tpxResults.add(pageToAdd);\n");
       fua.addCode( "\t\t\t\tLogTraceMessage(\"Adding flow \" + pgFlow.getString(\".pyFlowType\"));\n");
       fua.addCode( "\t\t\t}\n");
       fua.addCode( "\t\t\t}\n");
       // Both temporary list pages are removed after either path. Each path assigns
       // startingFlowsInClass and reducedStartingFlows, which Java's definite-assignment rule
       // needs for these calls to compile.
       fua.addCode( "\t\t\t\tstartingFlowsInClass.removeFromClipboard();\n");
	   fua.addCode( "\t\t\t\treducedStartingFlows.removeFromClipboard();\n");
	   fua.addCode( "\t\t\t}\n");
   	   fua.addCode( "\t\t\t\tcasePage.removeFromClipboard();\n");

	   fua.addCode( "\n");
           fua.addCode( "\t\t\t} else {\n");
           // When the when rule is false, the class contributes nothing and only a trace line is
           // written. With no rule named, whenResult was set true, so this arm cannot run.
           fua.addCode( "\t\t\t\tLogTraceMessage(\"" + strWhen + " false for class " + strClass + "\");\n");
           fua.addCode( "\t\t\t}");
           fua.addCode( "\n");
        }
        // Sorted by pyLabel and counted once, after all classes.
        fua.addCode( "\t\t\tpega.sortPageList(pxResults, new String[] {\"pyLabel\"}, new boolean[] {true}, new String[] {\"\"});\n");
        fua.addCode( "\t\t\tpgCoverableFlows.putString(\"pxResultCount\", pxResults.size() + \"\");\n");
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");
        }else{
            fua.addCode( "\t\t\ttools.putParamValue(\"ErrorMessage\", \"CaseTypeNotSpecifiedOnCover\");\n");    	
            // Closes the branch here, because on the cover path the branch is closed by its own
            // brace above.
            fua.addCode( "\t\t\t}\n");
        }
        

        // MaxCount
        fua.addCode( "\t\telse if (purpose.equals(\"GETMAXCOUNT\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\t\t\t//Set MaxCount Parameter to value of pyMaxCount property for each class\n");
        fua.addCode( "\t\t\tString pyWorkClass = tools.getParamValue(\"pyWorkClass\");\n");
        fua.addCode( "\n");
        ClipboardProperty pyCoverableClassesMax = pgCaseType.getProperty("pyCoverableClasses");
        // ix counts emitted classes only, so the first non-blank class opens the chain with if and
        // each later one adds else if. For example, rows blank, A, B emit if for A and else if for
        // B.
        int ix=0;
        for (Iterator it = pyCoverableClassesMax.iterator(); it.hasNext();)
        {
           ClipboardProperty cpClass = (ClipboardProperty)it.next();
           ClipboardPage pgClass = cpClass.getPageValue();
           String strClass = pgClass.getString("pyClass");
           if (strClass.equals("")) continue;
           String strMaxCount = pgClass.getString("pyMaxCount");
           if (ix++==0) {
					fua.addCode( "\t\t\tif (\"" + strClass + "\".equals(pyWorkClass))\n");
			}		
			else
			{
				fua.addCode( "\t\t\t else if (\"" + strClass + "\".equals(pyWorkClass))\n");
		    }
           fua.addCode( "\t\t\t{\n");
           // MaxCount is fixed in as a string literal per class. A class outside the chain leaves
           // the parameter untouched.
           fua.addCode( "\t\t\t\ttools.putParamValue(\"MaxCount\",\"" + strMaxCount + "\");\n");
           fua.addCode( "\t\t\t}\n");
        }

        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");


        // IsCoveredClass
        fua.addCode( "\t\telse if (purpose.equals(\"ISCOVEREDCLASS\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\t\t\tString pyWorkClass = tools.getParamValue(\"pyWorkClass\");\n");
        fua.addCode( "\n");
        ClipboardProperty pyCoverableClassesIs = pgCaseType.getProperty("pyCoverableClasses");
        // Same chain shape as GETMAXCOUNT, reusing ix after resetting it to zero.
        ix=0;
        for (Iterator it = pyCoverableClassesIs.iterator(); it.hasNext();)
        {
           ClipboardProperty cpClass = (ClipboardProperty)it.next();
           ClipboardPage pgClass = cpClass.getPageValue();
           String strClass = pgClass.getString("pyClass");
           if (strClass.equals("")) continue;
           if (ix++==0) {
					fua.addCode( "\t\t\tif (\"" + strClass + "\".equals(pyWorkClass))\n");
			}		
			else
			{
				fua.addCode( "\t\t\t else if (\"" + strClass + "\".equals(pyWorkClass))\n");
		    }
           fua.addCode( "\t\t\t{\n");
           fua.addCode( "\t\t\t\ttools.putParamValue(\"ClassIsCovered\",\"true\");\n");
           fua.addCode( "\t\t\t}\n");
        }
       // With no non-blank classes, the branch sets false directly. Otherwise a closing else sets
       // false for any class outside the chain.
       if (ix==0) {
					fua.addCode( "\t\t\ttools.putParamValue(\"ClassIsCovered\",\"false\");\n");
		}else{
        fua.addCode( "\t\t\telse {\n");
        fua.addCode( "\t\t\t\ttools.putParamValue(\"ClassIsCovered\",\"false\");\n");
        fua.addCode( "\t\t\t}\n");
		}
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");


        // CanResolve
        fua.addCode( "\t\telse if (purpose.equals(\"CANRESOLVE\"))\n");
        fua.addCode( "\t\t{\n");
        // Cover case types emit checks for required attachments and required covered work.
        // Failures become messages on the primary page rather than parameters.
        if(isExtendingGenericWork){
        fua.addCode( "\t\t\tLogTraceMessage(\"Checking for required items\");\n");
        
        // begin add code for atttachments

            ClipboardProperty pyAttachments = pgCaseType.getProperty("pyAttachments");
            // Collected at assembly time: the category names of the attachments marked required.
            List requiredAttachCat = new ArrayList();
    
            for (Iterator it = pyAttachments.iterator(); it.hasNext();){
                ClipboardProperty cpAttachCat = (ClipboardProperty)it.next();
                ClipboardPage pgAttachCat = cpAttachCat.getPageValue();
                String attachCat = pgAttachCat.getString("pyAttachmentCategory");
                if(pgAttachCat.getBoolean("pyIsRequired")){
                    requiredAttachCat.add(attachCat);    
                }
            }
    		if(requiredAttachCat.size() >= 1){
    			fua.addCode( "\t\t\t//Adding required attachments check\n");
    			fua.addCode("\t\t\tClipboardPage primaryPage = tools.getPrimaryPage();\n");
    			fua.addCode("\t\tString pzInsKey = primaryPage.getString(\"pzInsKey\");\n");
    			fua.addCode("ClipboardPage pgAttachmentsWork = tools.getThread().createPage(\"Code-Pega-List\", \"\");\n");
    			fua.addCode("try {\n");
    			// At run time, reads attachment records whose pxInsName begins with the primary
    			// page's pzInsKey. The key is concatenated into the query text.
    			fua.addCode("tools.getDatabase().executeRDB(\"Select pzPVStream from {class:Link-Attachment} Where pxInsName like '\"+pzInsKey+\"%'\", pgAttachmentsWork);\n");
    			fua.addCode("} catch (DatabaseException e) {\n");
    			fua.addCode("oLog.error(\"Couldn't query attachments.\", e);\n");
    			fua.addCode("}\n");
    			// reqList starts with every required category, and each attachment found removes
    			// the first category it matches, ignoring case, so whatever remains is missing.
    			// For example, required A and B with one attachment in category a leaves B and
    			// adds one pxRequiredAttachmentNotPresent message.
    			fua.addCode( "\tjava.util.List reqList = new java.util.ArrayList();");
    			 for(int v=0; v<requiredAttachCat.size(); v++){
    		    		fua.addCode( "\treqList.add(\""+ requiredAttachCat.get(v) +"\");");
    		    		}
    			fua.addCode("java.util.Iterator itrAttachments =  pgAttachmentsWork.getProperty(\"pxResults\").iterator();\n");
    			fua.addCode("while(itrAttachments.hasNext()){\n");
    			fua.addCode("\tClipboardProperty attachment = ((ClipboardProperty)itrAttachments.next());\n");
    			fua.addCode("\tString categoryName = attachment.getProperty(\"pyCategory\").getStringValue();\n");
    			fua.addCode("\n");
    	   		fua.addCode( "\t\tjava.util.Iterator reqListItr = reqList.iterator();\n");
    			fua.addCode( "\t\twhile(reqListItr.hasNext()){\n");
    		    fua.addCode( "\t\tString attachName = (String) reqListItr.next(); \n");
    			fua.addCode( "\t\tif(categoryName.equalsIgnoreCase(attachName)){\n");
    			fua.addCode( "\t\t\treqListItr.remove();\n");
    			fua.addCode( "\t\t\tbreak;\n");
    			fua.addCode( "\n");
    			fua.addCode( "\t}\n");
    			fua.addCode( "}\n");
    			fua.addCode( "}\t\n");
    			fua.addCode( "if(reqList.size() > 0){\n");
    			fua.addCode( "\tfor(int i=0; i<reqList.size(); i++){\n");
    			fua.addCode( "\ttools.getPrimaryPage().addMessage(\"pxRequiredAttachmentNotPresent\\t\" + reqList.get(i));\n");    			
    			fua.addCode( "}\t\n");	
    			fua.addCode( "}\t\n");
    		}else{
    			fua.addCode( "\t\t\t//No Required Attachments found\");\n");
    		}
         
        // end add code for attachments
		
        // add code for coverables 
        ClipboardProperty pyCoverableClassesReq = pgCaseType.getProperty("pyCoverableClasses");
        List requiredClassList = new ArrayList();
        // Required covered classes are collected at assembly time; requiredCount decides whether
        // any child checking is emitted at all.
        int requiredCount = 0;
        for (Iterator it = pyCoverableClassesReq.iterator(); it.hasNext();)
        {
            ClipboardProperty cpClass = (ClipboardProperty)it.next();
            ClipboardPage pgClass = cpClass.getPageValue();
            String strClass = pgClass.getString("pyClass");
            if (pgClass.getBoolean("pyRequired")){
            	requiredClassList.add(strClass);
                requiredCount++;
            }
        }
        
        if(requiredCount < 1){
        	fua.addCode( "\t\t\tLogTraceMessage(\"No covered items required\");\n");
        	fua.addCode( "\t\t\t//There was no required work, so exit.\n");
        }else{        
            fua.addCode( "\t\t\t//Find out if any coverable classes that are required are not resolved\n");
            fua.addCode( "\t\t\tClipboardPage listPage = tools.getThread().createPage(\"Code-Pega-List\", \"\");\n");
            fua.addCode( "\t\t\tString curWOClass = tools.getPrimaryPage().getString(\"pxObjClass\");\n");
            fua.addCode( "\t\t\tString classLabel = \"\";\n");
            /* BEGIN CODE TO QUERY FOR CHILDREN */
            fua.addCode("for (int childIdx = 1; childIdx <= tools.getPrimaryPage().getInteger(\"pxCoveredCount\"); ++childIdx) {\n");
            fua.addCode( "String key = tools.getPrimaryPage().getString(\".pxCoveredInsKeys(\" + childIdx + \")\");\n");
            fua.addCode( "\t\t\tLogTraceMessage(\"Getting values for child \" + key);\n");
            fua.addCode( "// Is this child on the clipboard?\n");
            fua.addCode( "ClipboardPage childPage = tools.findPageByHandle(key);\n");
            fua.addCode( "if (childPage == null){\n");
            fua.addCode( "LogTraceMessage(\"Child not on clipboard, getting values from database\");\n");
            fua.addCode( "ClipboardPage insKeyPage = tools.getThread().createPage(\"Code-Pega-List\", \"pyInsKeyPage\");\n");
            fua.addCode( "ClipboardPage tempListPage = tools.getThread().createPage(\"Code-Pega-List\", \"\");\n");
            fua.addCode( "insKeyPage.putString(\"pzInsKey\", key);\n");
            fua.addCode("try {\n");
            fua.addCode("ClipboardPage child = tools.getDatabase().open(key , false);\n");
            fua.addCode("if (child != null) {\n");
            fua.addCode("LogTraceMessage(\"Found child in database\");\n");
            fua.addCode("listPage.getProperty(\".pxResults\").add(child);\n");
            fua.addCode("} else {\n");
            fua.addCode("LogTraceMessage(\"Child not found in database\");\n");
            fua.addCode("}\n");
            fua.addCode("} catch (DatabaseException e) {\n");
            fua.addCode("oLog.error(\"Couldn't query children objects.\", e);\n");
            fua.addCode("} finally {\n");
            fua.addCode("insKeyPage.removeFromClipboard();\n");
            fua.addCode("}\n");
            fua.addCode("} else { \n");
            fua.addCode("LogTraceMessage(\"Found child on clipboard\");\n");
            fua.addCode("listPage.getProperty(\".pxResults\").add(childPage);\n");
            fua.addCode("}\n");
            fua.addCode("}\n");

            // resultCount is taken once, after all children are collected, and bounds the 1-based
            // loops over pxResults below.
            fua.addCode( "\t\t\tint resultCount = listPage.getProperty(\"pxResults\").size();\n");
            fua.addCode( "\n");
            fua.addCode( "\t\tString strClass = \"\";\n");
    		fua.addCode( "\t\tboolean instanceExists = false;\n");
    		fua.addCode( "\t\tboolean hasAnyResolvedItems = false;\n");

	      	// One emitted block per required class. instanceExists turns true on any child of that
	      	// class, and hasAnyResolvedItems on the first whose pyStatusWork starts with Resolved,
	      	// which also ends the scan. No child gives pxRequiredNotCreated, and children with
	      	// none resolved give pxRequiredNotCompleted, both tab-joined with the class label.
	      	for (Iterator it = requiredClassList.iterator(); it.hasNext();)
	        {
	    		String strReqCoverableClass = (String)it.next();
	    		fua.addCode( "\t\t\tstrClass = \"" + strReqCoverableClass + "\";\n");
	    		fua.addCode( "\t\t\tLogTraceMessage(\"Checking required coverable class \" + strClass);\n");
	    		fua.addCode( "\t\t\tclassLabel = tools.getDictionary().fromDefinition(strClass, \"pyLabel\");\n");    		
	    		fua.addCode( "\t\t\tinstanceExists = false;\n");
	    		fua.addCode( "\t\t\thasAnyResolvedItems = false;\n");
		    	fua.addCode( "\t\t\tfor(int i = 1; i <= resultCount; i++){\n");
		        fua.addCode( "\t\t\t\tString curClass = listPage.getString(\".pxResults(\" + i + \").pxObjClass\");\n");
		        fua.addCode( "\t\t\t\tif(curClass.equals(strClass)){\n");		        
		        fua.addCode( "\t\t\t\t\tif(listPage.getString(\".pxResults(\" + i + \").pyStatusWork\").startsWith(\"Resolved\")){\n");
		        fua.addCode( "\t\t\t\t\t\tLogTraceMessage(\"Successfully resolved item for: \" + strClass);\n");
		        fua.addCode( "\t\t\t\t\t\tinstanceExists = true;\n");
		        fua.addCode( "\t\t\t\t\t\thasAnyResolvedItems = true;\n");
		        fua.addCode( "\t\t\t\t\t\tbreak;\n");
		        fua.addCode( "\t\t\t\t} else { instanceExists = true; } \n");
		        fua.addCode( "\t\t\t\t}\n");
		        fua.addCode( "\t\t\t\t}\n");
		        fua.addCode( "\t\t\t\tif (!instanceExists){\n");
		        fua.addCode( "\t\t\t\ttools.getPrimaryPage().addMessage(\"pxRequiredNotCreated\\t\" + classLabel);\n");
		        fua.addCode( "\t\t\t\t\t\tLogTraceMessage(\"No items found for required class: \" + strClass);\n");
		        fua.addCode( "\t\t\t\t} else if (!hasAnyResolvedItems){\n");
		        fua.addCode( "\t\t\t\ttools.getPrimaryPage().addMessage(\"pxRequiredNotCompleted\\t\" + classLabel);\n");
		        fua.addCode( "\t\t\t\t\t\tLogTraceMessage(\"No resolved items found for required class: \" + strClass);\n");
		        fua.addCode( "\t\t\t}\n");
	    	}
        }
        }else{
            fua.addCode( "\t\t\ttools.putParamValue(\"ErrorMessage\", \"CaseTypeNotSpecifiedOnCover\");\n");    	
        }
        // Closes CANRESOLVE on both paths.
        fua.addCode( "\t\t\t}\n");
        // ChildChange
        fua.addCode( "\t\telse if (purpose.equals(\"CHILDCHANGE\")) {\n");

        if(!isExtendingGenericWork){
            fua.addCode( "\t\t\ttools.putParamValue(\"ErrorMessage\", \"CaseTypeNotSpecifiedOnCover\");\n");    	        	
        }else{
        // The change record comes from the pyCaseTypeContext page. After a trace event, each entry
        // of pzChangedProperties is passed, with its old and new values, to the suffixed
        // UpdateCalculation helper for the child's class.
        fua.addCode( "\t\tClipboardPage changeTrackPage = tools.findPage(\"pyCaseTypeContext\");\n");
        fua.addCode( "\t\t\tHashStringMap optionalProperties = new HashStringMap();\n");
        fua.addCode( "\t\t\toptionalProperties.putString(\"CaseTypeHandle\", mCaseTypeHandle);\n");
        fua.addCode( "\t\t\tpega.logTraceEvent(\"CaseType\",\n");
        fua.addCode( "\t\t\t\t\"Update Calculations\",\n");
        fua.addCode( "\t\t\t\t\"\",\n");
        fua.addCode( "\t\t\t\tmTraceInfo,\n");
        fua.addCode( "\t\t\t\tmCaseTypeHandle,\n");
        fua.addCode( "\t\t\t\t\"CHILDCHANGE\",\n");
        fua.addCode( "\t\t\t\ttrue,\n");
        fua.addCode( "\t\t\t\tchangeTrackPage,\n");
        fua.addCode( "\t\t\t\ttools.getStackFrame().getParameterPage(),\n");
        fua.addCode( "\t\t\t\toptionalProperties);\n");


        fua.addCode( "\t\t\tString childClass = changeTrackPage.getString(\"pyClassName\");\n");
        fua.addCode( "\t\t\tString childKey = changeTrackPage.getString(\"pzInsKey\");\n");
        fua.addCode( "\t\t\t// Loop through the properties that changed for this class\n");
        fua.addCode( "\t\t\tClipboardProperty pzChangedProperties = changeTrackPage.getProperty(\"pzChangedProperties\");\n");
        fua.addCode( "\t\t\tjava.util.Iterator itChanged = pzChangedProperties.iterator();\n");
        fua.addCode( "\t\t\twhile (itChanged.hasNext())\n");
        fua.addCode( "\t\t\t{\n");
        fua.addCode( "\t\t\t\tClipboardProperty cpPropChange = (ClipboardProperty)itChanged.next();\n");
        fua.addCode( "\t\t\t\tClipboardPage pgPropChange = cpPropChange.getPageValue();\n");
        fua.addCode( "\t\t\t\tString propName = pgPropChange.getString(\"pyPropertyName\");\n");
        fua.addCode( "\t\t\t\tString oldValue = pgPropChange.getString(\"pzOldValue\");\n");
        fua.addCode( "\t\t\t\tString newValue = pgPropChange.getString(\"pzNewValue\");\n");
        fua.addCode( "\t\t\t\tUpdateCalculation" + strCircumSuffix + "(childClass, propName, oldValue, newValue);\n");
        fua.addCode( "\t\t\t}\n");
        // Temporary pages whose names start with pyCT_ are cleared after the calculation work;
        // CHILDREMOVE, CHILDADD and RECALCULATE do the same.
        fua.addCode( "\t\t\tpega_rules_page.removePagesThatStartWith(\"pyCT_\");\n");
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");

        // ChildRemove
        fua.addCode( "\t\telse if (purpose.equals(\"CHILDREMOVE\"))\n");
        fua.addCode( "\t\t{\n");
        
        if(!isExtendingGenericWork){
            fua.addCode( "\t\t\ttools.putParamValue(\"ErrorMessage\", \"CaseTypeNotSpecifiedOnCover\");\n");    	        	
        }else{
        fua.addCode( "\t\t\t// the workPage parameter contains the name of the former child work object\n");
        // workPage holds the name of the removed child's page. The emitted code calls getClassName
        // on whatever findPage returns without a null check.
        fua.addCode( "\t\t\tString pageName = tools.getParamValue(\"workPage\");\n");
        fua.addCode( "\t\t\tClipboardPage childWorkPage = tools.findPage(pageName);\n");
        fua.addCode( "\t\t\tString childClass = childWorkPage.getClassName();\n");
        fua.addCode( "\t\t\t\n");
        // The removed child's class and page go to the suffixed ChildRemoveInvokeCalculation
        // helper.
        fua.addCode( "\t\t\t\tChildRemoveInvokeCalculation" + strCircumSuffix + "(childClass,childWorkPage);\n");
        fua.addCode( "\t\t\tpega_rules_page.removePagesThatStartWith(\"pyCT_\");\n");
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");
        
        /**
         * IsParentLockRequired
         */
        fua.addCode("\t\telse if(purpose.equals(\"ISPARENTLOCKREQUIRED\"))\n");
        fua.addCode("\t\t{\n");
        String doNotLockParent = pgCaseType.getString("pyDoNotLockParent");
        // A blank or null setting becomes false, so the emitted parameter always carries either
        // the stored text or false.
        if(doNotLockParent == null || doNotLockParent.equals(""))
        	doNotLockParent = "false";
        fua.addCode("\t\t\ttools.putParamValue(\"DoNotLockParent\",\"" + doNotLockParent + "\");\n");
        fua.addCode("\t\t}\n");
        fua.addCode( "\n");
        
        /**
         * IsOptimisticParentLockRequired
         */
        fua.addCode("\t\telse if(purpose.equals(\"ISOPTIMISTICPARENTLOCKREQUIRED\"))\n");
        fua.addCode("\t\t{\n");
        String lockParent = pgCaseType.getString("pyOptimisticLockParent");
        // Same defaulting for the optimistic parent lock flag: a blank or null value is sent as
        // false.
        if(lockParent == null || lockParent.equals(""))
        	lockParent = "false";
        fua.addCode("\t\t\ttools.putParamValue(\"LockOptimisticParent\",\"" + lockParent + "\");\n");
        fua.addCode("\t\t}\n");
        fua.addCode( "\n");
        
        
        /**
         * GetLockTimeOut.
         */
        fua.addCode("\t\telse if(purpose.equals(\"GETLOCKTIMEOUT\"))\n");
        fua.addCode("\t\t{\n");
        String lockTimeout = pgCaseType.getString("pyLockTimeout");
        String lockMode = pgCaseType.getString("pyLockingMode");
        // A blank timeout under Optimistic locking takes pxSystemLockExpirationInterval from the
        // pxProcess page at assembly time. Any other blank timeout is emitted as an empty string.
        if(lockTimeout.equals("") && lockMode.equalsIgnoreCase("Optimistic")){
           lockTimeout = tools.findPage("pxProcess").getString("pxSystemLockExpirationInterval");}
        fua.addCode("\t\t\t tools.putParamValue(\"LockTimeOut\",\"" + lockTimeout + "\");\n");
        fua.addCode("\t\t}\n");
        fua.addCode( "\n");
        
        /**
         * GetLockingMode.
         */
        fua.addCode("\t\telse if(purpose.equals(\"GETLOCKINGMODE\"))\n");
        fua.addCode("\t\t{\n");
        String lockingMode = pgCaseType.getString("pyLockingMode");        
        // The locking mode is fixed in raw, including when it is blank.
        fua.addCode("\t\t\ttools.putParamValue(\"LockingMode\",\"" + lockingMode + "\");\n");
        fua.addCode("\t\t}\n");
        fua.addCode( "\n");
        

        /**
         * GetCaseMatchRuleName.
         */
        fua.addCode("\t\telse if(purpose.equals(\"GETCASEMATCHRULENAME\"))\n");
        fua.addCode("\t\t{\n");
        String casematchRuleName = "";
        ClipboardProperty casematchRuleList = pgCaseType.getProperty("pyCaseMatchList");
        // Only the first case-match entry is used; with none, the parameter is set to an empty
        // string.
        if(casematchRuleList != null && casematchRuleList.size()>0)
           casematchRuleName = pgCaseType.getString(".pyCaseMatchList(1).pyCaseMatchName");
        fua.addCode("\t\t\ttools.putParamValue(\"CaseMatchRuleName\",\"" + casematchRuleName + "\");\n");
        fua.addCode("\t\t}\n");
        fua.addCode( "\n");
        
        // Propagate
        fua.addCode( "\t\telse if (purpose.equals(\"PROPAGATE\"))\n");
        fua.addCode( "\t\t{\n");
    	fua.addCode("LogTraceMessage(\"Propagating properties from parent to child\");\n");
		fua.addCode("\t\t\tmyStepPage=tools.getPrimaryPage();\n");
		fua.addCode( "\t\t\tString sWorkClass = tools.getParamValue(\"workPageClass\");\n");
        fua.addCode("\t\t\tClipboardPage workPage = null;\n");
        fua.addCode("LogTraceMessage(\"Child class: \" + sWorkClass);\n");
		
        //This code will reference only ChildPageParams that were set on this functions call stack for runtime
        Map classVsCircumMap = new HashMap();
        // Coverable rows are grouped by class. Rows with a circumstance value go to
        // classVsCircumMap in list order, and a row without one becomes the class's base, a later
        // one replacing an earlier. The last non-blank circumstance property is kept per class.
        Map classVsBaseMap = new HashMap();
        Map classVsCircumPropMap = new HashMap();
        
        String circumProp;
    	String circumValue;
    	ClipboardProperty pyCoverableClasses = pgCaseType.getProperty("pyCoverableClasses");
        for (Iterator it = pyCoverableClasses.iterator(); it.hasNext();)
        {
	       ClipboardProperty cpClass = (ClipboardProperty)it.next();
	       ClipboardPage pgClass = cpClass.getPageValue();
	       String strClass = pgClass.getString("pyClass");
           circumProp = pgClass.getString("pyCircumstanceCaseTypeProp");
           circumValue = pgClass.getString("pyCircumstanceCaseTypeVal");
           pgClass.getProperty("pyProperties");
           List circumsList = (List)classVsCircumMap.get(strClass);
           if("".equals(circumValue)){
        	   classVsBaseMap.put(strClass, cpClass);
        	   continue;
           }
           if(circumsList == null){
        	   circumsList = new ArrayList();
           }
           circumsList.add(cpClass);

           classVsCircumMap.put(strClass, circumsList);
           if(!"".equals(circumProp))
                classVsCircumPropMap.put(strClass, circumProp);
        }
        // Both maps are HashMaps, so the emitted class branches follow hash order rather than row
        // order. Each branch tests a distinct class name, so that order does not change which
        // branch runs.
        Set keySet = classVsCircumMap.keySet();
        Iterator circumItr;
        List circumList;
        ix = 0;
        // ix continues across both loops below, so the first emitted class opens with if and every
        // later one, base-only classes included, adds else if.
        fua.addCode("\t\t\tParameterPage dtParams = null;");
        String strParamName;
        for (Iterator it = keySet.iterator(); it.hasNext();)
        {
            String strClassName = (String)it.next();
            circumList = (List)classVsCircumMap.get(strClassName);
        	circumItr = circumList.iterator();
        	if (ix++==0) {
				fua.addCode( "\t\t\tif(sWorkClass.equals(\"" + strClassName + "\")) {\n");   				
			}		
    		else
    		{
    			fua.addCode( "\t\t\telse if(sWorkClass.equals(\"" + strClassName + "\")){\n");   				
    		}
        	int iy=0;
        	// The child page is found through a parameter named ChildPage plus the cleaned class
        	// name. A missing page throws PRAppRuntimeException at run time.
        	String cleanClassName = site$29(tools, strClassName);
        	strParamName = "ChildPage" + cleanClassName;
        	circumProp = (String)classVsCircumPropMap.get(strClassName);
        	fua.addCode( "\t\t\t\tworkPage = tools.findPage(tools.getParamValue(\"" + strParamName + "\"));\n");  
        	fua.addCode("\t\t\t\tif (workPage == null)\n");
        	fua.addCode("\t\t\t\t\tthrow new PRAppRuntimeException(\"Pega-ProcessEngine\", 0, \"Child page "
        		+ strParamName + " not present on clipboard!\");\n");
    		fua.addCode("\t\t\t\tString circumPropValue_WP = workPage.getString(\"" + circumProp +"\");\n");

    		// Within a class, each circumstance value adds an if or else if on the child's
    		// circumstance property, and pzPropagatePropCode, reached through site$30, emits the
    		// property copies for that row.
    		while(circumItr.hasNext()){
    			ClipboardProperty cpClass = (ClipboardProperty)circumItr.next();
	            ClipboardPage pgClass = cpClass.getPageValue();	    	          
	            circumValue = pgClass.getString("pyCircumstanceCaseTypeVal");
	            ClipboardProperty cpProps = pgClass.getProperty("pyProperties");
	            if (iy++ == 0) {
					fua.addCode( "\t\t\t\tif(\"" + circumValue + "\".equals(circumPropValue_WP)){\n");   				
				}
				else
				{
					fua.addCode( "\t\t\t\telse if(\"" + circumValue + "\".equals(circumPropValue_WP)){\n");   				
				}
	            site$30(cpProps, strClassName, circumValue, tools, aAssemblerContext);
    			fua.addCode( "\t\t\t\t}\n");
    		}
    		ClipboardProperty baseCircum = (ClipboardProperty)classVsBaseMap.get(strClassName);
    		classVsBaseMap.remove(strClassName);
    		// Every class here has at least one circumstanced row, so its base row lands in a
    		// final else. The base entry is removed from classVsBaseMap so that the next loop only
    		// sees classes without circumstanced rows.
    		if(baseCircum != null){
		        ClipboardProperty cpProps = baseCircum.getProperty("pyProperties");
    			if (iy++ == 0) {
    				site$31(cpProps, strClassName, "", tools, aAssemblerContext);
    			}
    			else{
    				fua.addCode( "\t\t\t\telse{\n");   				
    				site$32(cpProps, strClassName, "", tools, aAssemblerContext);
    				fua.addCode( "\t\t\t\t}\n");
    			}
    		}
    		fua.addCode( "\t\t\t}\n");
    	}
        // Classes with only a base row get an unconditional propagation inside their own else if
        // on the class name.
        Set classesLeft = classVsBaseMap.keySet();
        if(classesLeft.size() >= 0){
        	String classLeft;
        	Iterator classesLeftItr = classesLeft.iterator();
        	while(classesLeftItr.hasNext()){
        		classLeft = (String)classesLeftItr.next();
				ClipboardProperty baseCircum = (ClipboardProperty)classVsBaseMap.get(classLeft);
				if(baseCircum != null){
					if (ix++ == 0) {
						fua.addCode( "\t\t\tif(sWorkClass.equals(\"" + classLeft + "\")) {\n");   				
					}		
					else
					{
						fua.addCode( "\t\t\telse if(sWorkClass.equals(\"" + classLeft + "\")){\n");   				
					}
					String strCleanClassName = site$33(tools, classLeft);
					strParamName = "ChildPage" + strCleanClassName;
					fua.addCode( "\t\t\t\tworkPage = tools.findPage(tools.getParamValue(\"" + strParamName + "\"));\n");  
				    fua.addCode("\t\t\t\tif (workPage == null)\n");
				    fua.addCode( "\t\t\t\t\tthrow new PRAppRuntimeException(\"Pega-ProcessEngine\", 0, \"Child page " + strParamName + " not present on clipboard!\");\n");
					ClipboardProperty cpProps = baseCircum.getProperty("pyProperties");
	    			site$34(cpProps, classLeft, "", tools, aAssemblerContext);
				}
	        	    fua.addCode( "\t\t\t}\n");
        	}
        }
        fua.addCode( "\t\t}\n");
        
        // Add Attachment - Run the pzAppendAttachment activity for each auto-add attachment in the Life Cycle
        fua.addCode( "\t\telse if (purpose.equals(\"ADDATTACHMENT\"))\n");
        fua.addCode( "\t\t{\n");
        ClipboardProperty pyAttachments = pgCaseType.getProperty("pyAttachments");
        // attachmentParams is shared by every auto-attach row, so each row overwrites the same
        // keys just before its own pzAppendAttachment call. A missing activity rule is silently
        // ignored.
        fua.addCode( "\t\t\t\tParameterPage attachmentParams = new ParameterPage();\n");
        fua.addCode( "\t\t\t\tStringMap addAttachKeys = new HashStringMap();\n");
        fua.addCode( "\t\t\t\taddAttachKeys.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
        fua.addCode( "\t\t\t\taddAttachKeys.putString(\"pyClassName\", \"Embed-AttachmentCategory\");\n");
        fua.addCode( "\t\t\t\taddAttachKeys.putString(\"pyActivityName\", \"pzAppendAttachment\");\n");
        for (Iterator it = pyAttachments.iterator(); it.hasNext();)
        {
           ClipboardProperty cpAttachment = (ClipboardProperty)it.next();
           ClipboardPage pgAttachment = cpAttachment.getPageValue();
           String strAutoAttach = pgAttachment.getString("pyAutoAttach");
           if (strAutoAttach.equals("true"))
           {
              fua.addCode( "\t\t\t\tattachmentParams.put(\"pyAttachmentCategory\",\"" + pgAttachment.getString(".pyAttachmentCategory") + "\");\n");
              fua.addCode( "\t\t\t\tattachmentParams.put(\"pyType\",\"" + pgAttachment.getString(".pyType") + "\");\n");
              fua.addCode( "\t\t\t\tattachmentParams.put(\"pyReference\",\"" + pgAttachment.getString(".pyReference") + "\");\n");
              fua.addCode( "\t\t\t\tattachmentParams.put(\"pyLabel\",\"" + pgAttachment.getString(".pyLabel") + "\");\n");
              fua.addCode( "\t\t\t\tattachmentParams.put(\"pyAutoAttach\",\"" + pgAttachment.getString(".pyAutoAttach") + "\");\n");
              fua.addCode( "\t\t\t\tattachmentParams.put(\"pyAttachCategoryKey\",\"" + pgAttachment.getString(".pyAttachCategoryKey") + "\");\n");
              fua.addCode( "\t\t\t\tattachmentParams.put(\"WorkPage\", tools.getParamValue(\"WorkPage\"));\n");
              fua.addCode( "\t\t\t\ttry {\n");
              fua.addCode( "\t\t\t\t\ttools.doActivity(addAttachKeys, tools.getPrimaryPage(), attachmentParams);\n");
              fua.addCode( "\t\t\t\t} catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException rnfe) {\n");
              fua.addCode( "\t\t\t\t}\n");
           }
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");
        
        
        // ChildAdd
        fua.addCode( "\t\telse if (purpose.equals(\"CHILDADD\"))\n");
        fua.addCode( "\t\t{\n");
        if(!isExtendingGenericWork){
            fua.addCode( "\t\t\ttools.putParamValue(\"ErrorMessage\", \"CaseTypeNotSpecifiedOnCover\");\n");    	        	
        }else{
        fua.addCode( "\t\t\t// the workPage parameter contains the name of the new child work object\n");
        fua.addCode( "\t\t\tString pageName = tools.getParamValue(\"workPage\");\n");
        fua.addCode( "\t\t\tClipboardPage childWorkPage = tools.findPage(pageName);\n");
        fua.addCode( "\t\t\tString childClass = childWorkPage.getClassName();\n");
        fua.addCode( "\t\t\t\n");
        // CHILDADD mirrors CHILDREMOVE: the new child's class and page go to the suffixed
        // ChildAddInvokeCalculation helper.
        fua.addCode( "\t\t\t\tChildAddInvokeCalculation" + strCircumSuffix + "(childClass,childWorkPage);\n");
        fua.addCode( "\t\t\tpega_rules_page.removePagesThatStartWith(\"pyCT_\");\n");
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");

        // Recalculate
        fua.addCode( "\t\telse if (purpose.equals(\"RECALCULATE\"))\n");
        fua.addCode( "\t\t{\n");  
        
        if(!isExtendingGenericWork){
            fua.addCode( "\t\t\ttools.putParamValue(\"ErrorMessage\", \"CaseTypeNotSpecifiedOnCover\");\n");    	        	
        }else{
        fua.addCode( "\t\t\t// Update each of the calculations\n");
        // RECALCULATE passes ALL to the suffixed Recalculate helper, then clears the pyCT_ pages.
        fua.addCode( "\t\t\tRecalculate" + strCircumSuffix + "(\"ALL\");\n");
        fua.addCode( "\t\t\tpega_rules_page.removePagesThatStartWith(\"pyCT_\");\n");
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");

        // GetMilestones
        fua.addCode( "\t\telse if (purpose.equals(\"GETMILESTONE\"))\n");
        fua.addCode( "\t\t{\n");
        ClipboardProperty categories = pgCaseType.getProperty(".pyStatusGroups");
        fua.addCode( "\t\t\ttools.putParamValue(\"CurrentMilestone\",\"\");\n");
        // The milestone chain is skipped when there are no status groups or only one with a blank
        // name; CurrentMilestone is still reset to empty first. Note the emitted return when there
        // is no primary page, which also skips the closing trace event.
        if(!(categories.size() == 1 && "".equals(categories.getPageValue(1).getString(".pyStatusGroup"))) && categories.size() != 0){
		   fua.addCode( "\t\t\tClipboardPage workPage = tools.getPrimaryPage();\n");
		   fua.addCode( "\t\t\tif(workPage == null)\n");
		   fua.addCode( "\t\t\t\treturn;\n");
        // The StatusValue parameter wins when it is non-blank; otherwise the work page's
        // pyStatusWork is used.
        fua.addCode( "\t\t\tString currentStatus = \"\".equals(tools.getParamValue(\"StatusValue\")) ? workPage.getString(\"pyStatusWork\") : tools.getParamValue(\"StatusValue\");\n\n");
        boolean IsFirst = true;
        for (Iterator itCategories = categories.iterator(); itCategories.hasNext(); ){
           ClipboardProperty cpCategories = (ClipboardProperty)itCategories.next();
           ClipboardPage pgCategories = cpCategories.getPageValue();
           String category = pgCategories.getString(".pyStatusGroup");
           if("".equals(category)) continue;
           ClipboardProperty cpStatus = pgCategories.getProperty(".pyStatusWorkList");
           for (Iterator itStatus = cpStatus.iterator(); itStatus.hasNext(); ){
              ClipboardProperty cpStatusValue = (ClipboardProperty)itStatus.next();
              ClipboardPage pgStatusValues = cpStatusValue.getPageValue();
              String statusVal = pgStatusValues.getString(".pyStatusWork");
              if("".equals(statusVal)) continue;
              // One flat if/else-if chain spans all groups, so the first matching status wins. For
              // example, status Open listed under groups G1 and then G2 yields G1.
              if(IsFirst){
                 fua.addCode("\t\t\t\tif(currentStatus.equalsIgnoreCase(" + site$35(statusVal) + ")){\n");
                 IsFirst = false;
              }else{
                 fua.addCode("\t\t\t\telse if(currentStatus.equalsIgnoreCase(" + site$36(statusVal) + ")){\n");               
              }
              fua.addCode("\t\t\t\t\ttools.putParamValue(\"CurrentMilestone\"," + site$37(category) + ");\n");
              fua.addCode("\t\t\t\t}\n");
            }
           }
        }
        fua.addCode( "\t\t}\n\n");
        
        // StatusCategory
        fua.addCode( "\t\telse if (purpose.equals(\"STATUSCATEGORIES\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\t\t\tString pageListName = tools.getParamValue(\"PageListName\");\n");
        fua.addCode( "\t\t\tClipboardPage pgStatusCategories = tools.createPage(\"Code-Pega-List\", pageListName);\n");
        fua.addCode( "\t\t\tpgStatusCategories.putString(\"pyObjClass\", \"Embed-Rule-Obj-CaseType-Status\");\n\n");
        // Same guard as the milestone branch; the for statement is the whole body of this unbraced
        // if.
        if(!(categories.size() == 1 && "".equals(categories.getPageValue(1).getString(".pyStatusGroup"))) && categories.size() != 0)
        for (Iterator itCategories = categories.iterator(); itCategories.hasNext(); ){
           ClipboardProperty cpCategories = (ClipboardProperty)itCategories.next();
           ClipboardPage pgCategories = cpCategories.getPageValue();
           String category = pgCategories.getString(".pyStatusGroup");
           if("".equals(category)) continue;
           fua.addCode("\t\t\t\t\tpgStatusCategories.getProperty(\".pxResults(<APPEND>).pyStatusGroup\").setValue(" + site$38(category) + ");\n");
        }
        fua.addCode( "\t\t}\n\n");
        
        //Code for setting icon information
        fua.addCode("\t\t //Code for setting icon information\n"); 
        fua.addCode( "\t\telse if (purpose.equals(\"GETICON\"))\n");
        fua.addCode( "\t\t{\n");
     
     
        // The icon name is spliced raw into the literal.
        fua.addCode("\t\ttools.putParamValue(\"pyTreeGridIconSelected\", \"" + pgCaseType.getProperty("pyIcon").getStringValue() + "\");\n");
       
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");
        
        //Code for setting circumstance value
        fua.addCode("\t\t //Code for setting circumstance value\n"); 
        fua.addCode( "\t\telse if (purpose.equals(\"GETCIRCUMSTANCEKEY\"))\n");
        fua.addCode( "\t\t{\n");        
        // Without either circumstance property, the key is empty. Otherwise the value and date are
        // fixed in via quoteAndEscape, and each non-blank part is followed by an underscore: value
        // Gold with a blank date gives Gold_.
        if(pgCaseType.getProperty("pyCircumstanceProp").getStringValue().equals("") && pgCaseType.getProperty("pyCircumstanceDateProp").getStringValue().equals("")){
        	fua.addCode("\t\t //No circumstance key for base cases \n");	
        	fua.addCode("\t\ttools.putParamValue(\"CircumstanceKey\",\"\");");
        }else{	
        	fua.addCode("\t\tString circumVal=" + site$39(pgCaseType.getProperty("pyCircumstanceVal").getStringValue()) + ";\n");
            fua.addCode("\t\tString circumstanceDate=" + site$40(pgCaseType.getProperty("pyCircumstanceDate").getStringValue()) + ";\n");
            fua.addCode("\t\ttools.putParamValue(\"CircumstanceKey\", \"\"+(circumVal.equals(\"\")?\"\":(circumVal+\"_\"))+(circumstanceDate.equals(\"\")?\"\":(circumstanceDate+\"_\"))+\"\");\n");
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");
        
        
        //Code for IsUsedInDependencyNetwork..Set parameter according to the dependents and activators for this case type
        fua.addCode( "\t\telse if (purpose.equals(\"ISUSEDINDEPENDENCYNETWORK\"))");
        fua.addCode( "\t\t{\n");
        String strIsUsedInDepNetwork = "false";
        ClipboardProperty cpDependentsProp = pgCaseType.getIfPresent("pyDependents");
        String strHasAnyDependents = pgCaseType.getString(".pyHasAnyDependents");
        // Either a non-empty pyDependents list or pyHasAnyDependents set to true marks the case
        // type as part of a dependency network.
        if( (cpDependentsProp !=null && cpDependentsProp.size()>0) || strHasAnyDependents.equals("true")){
        	strIsUsedInDepNetwork = "true";
        }
        fua.addCode("\t\t\t\ttools.putParamValue(\"IsUsedInDependencyNetwork\",\"" + strIsUsedInDepNetwork + "\");\n");
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");

        //Code for HasChildDependencies..Set parameter according to the coverable classes AutoStart values for this case type
        fua.addCode( "\t\telse if (purpose.equals(\"HASCHILDWITHDEPENDENCIES\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\n");
        ClipboardProperty pyCoverableClassesHCWD = pgCaseType.getProperty("pyCoverableClasses");
        Iterator it=pyCoverableClassesHCWD.iterator();
        String inDepNetwork = "false";
        while (it.hasNext()){
           ClipboardProperty cpClass = (ClipboardProperty)it.next();
           ClipboardPage pgClass = cpClass.getPageValue();
           // Exact, case-sensitive match on DependencyFulfillment; the first hit ends the scan.
           if( (pgClass.getString("pyAutomaticStartOption")).equals("DependencyFulfillment")){
        	   inDepNetwork = "true";
        	   break;
           }               
        }
        fua.addCode("\t\t\t\ttools.putParamValue(\"HasChildDependencies\",\"" + inDepNetwork + "\");\n");
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");
        
        //Code for GetAutoStart Option...Return the autostart option of the coverable class specified in the parameter
        fua.addCode( "\t\telse if (purpose.equals(\"GETAUTOSTARTOPTION\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\n");
        pyCoverableClassesHCWD = pgCaseType.getProperty("pyCoverableClasses");
        it=pyCoverableClassesHCWD.iterator();
        fua.addCode( "\t\tString dependentCaseType = tools.getParamValue(\"DependentCaseTypeClass\");\n");
        int clct = 0;
        while (it.hasNext()){
            ClipboardProperty cpClass = (ClipboardProperty)it.next();
            ClipboardPage pgClass = cpClass.getPageValue();
            String sAutoStartOption = pgClass.getString("pyAutomaticStartOption");
            // Every row contributes, blank classes included. Class names are cleaned with
            // pzPageNameClean before being compared with DependentCaseTypeClass, and each branch
            // is the single putParamValue statement.
            String sClassName = pgClass.getString("pyClass");
            String sClassNameClean = site$41(tools, sClassName);
            if(clct++ == 0){
                fua.addCode("\t\t\tif(dependentCaseType.equals(\"" + sClassNameClean + "\"))\n");
            }else{                  
                fua.addCode("\t\t\t else if (dependentCaseType.equals(\"" + sClassNameClean + "\"))\n");
            }        
            fua.addCode("\t\t\t\ttools.putParamValue(\"autoStartOption\",\"" + sAutoStartOption + "\");\n");
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");

        //Code for HasActivators..Set parameter according to the dependents activators for this case type
        fua.addCode( "\t\telse if (purpose.equals(\"HASACTIVATORS\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\n");
        ClipboardProperty pyDependents = pgCaseType.getProperty(".pyDependents");
        fua.addCode( "\t\tboolean bHasActivators = false;\n");
        fua.addCode( "\t\tString activatorsVolume = \"\";\n");
        // With dependents present, one if/else-if per dependent sets bHasActivators and
        // activatorsVolume from that row, and the trailing \n} closes each block. Both values are
        // written out after the chain in either case.
        if(pyDependents.size()>0){
        fua.addCode( "\t\tString dependentCaseType = tools.getParamValue(\"DependentCaseTypeClass\");\n");
        Iterator itDependents = pyDependents.iterator();
        int ct=0;
        while(itDependents.hasNext()){
        	ClipboardProperty currentDependentProp = (ClipboardProperty)itDependents.next();
        	ClipboardPage currentPage = currentDependentProp.getPageValue();
        	String depName = currentPage.getProperty(".pxSubscript").getStringValue();        
        	    String activatorsVolume = currentPage.getString(".pyActivatorsVolume");
    			if (ct++ == 0) {
    				fua.addCode( "\t\t\tif(dependentCaseType.equals(\"" + depName + "\")){\n");   				
    			}		
    			else
    			{
    				fua.addCode( "\t\t\t else if (dependentCaseType.equals(\"" + depName + "\")){\n");   				
    			}        
    		    fua.addCode("\t\t\t\tbHasActivators=true;\n");
    	        fua.addCode("\t\t\t\tactivatorsVolume =\"" + activatorsVolume + "\";\n}");
        }
    }
        fua.addCode("\t\ttools.putParamValue(\"HasActivators\" , bHasActivators);\n");
        fua.addCode("\t\ttools.putParamValue(\"ActivatorsVolume\" , activatorsVolume );\n");
        fua.addCode( "\t\t}\n");
        fua.addCode( "\t\t\n");
        
        //code for GetCreateActivators
        fua.addCode("\t\telse if(purpose.equals(\"GETCREATEACTIVATORS\"))\n");
        fua.addCode("\t\t{\n");
        fua.addCode( "\t\t\tString DependentCaseTypeClass = tools.getParamValue(\"DependentCaseTypeClass\");\n");
        ClipboardProperty depProperty = pgCaseType.getProperty(".pyDependents");
        Iterator iter1 = depProperty.iterator();
        int ct=0;
        while(iter1.hasNext()){
        	ClipboardProperty embedDepProperty = (ClipboardProperty)iter1.next();
        	ClipboardPage embedDepPage = embedDepProperty.getPageValue();
        	String depName = embedDepPage.getString(".pxSubscript");      
        	// Enabled HasStarted activators are joined with commas at assembly time and split
        	// again at run time, so activator names must not contain commas. Activators A and B
        	// give A,B and two result rows.
        	ClipboardProperty actProperty = embedDepPage.getProperty(".pyActivators");
        	Iterator iter2 = actProperty.iterator();
            String actName = "";
        	while(iter2.hasNext()){              
        		ClipboardProperty embedActProperty = (ClipboardProperty)iter2.next();
        		ClipboardPage embedActPage = embedActProperty.getPageValue();
        		String depType = embedActPage.getString(".pyDependencyType");
        		String status = embedActPage.getString(".pyEnabled");
        		if(depType.equals("HasStarted")&&(status.equals("true"))){
        			if(actName.equals("")){
        				 actName = embedActPage.getString(".pxSubscript");
        				
        			}else{
        				
        				actName += ","+embedActPage.getString(".pxSubscript") ; 
        			}
            	}
            }
        	
        	if(ct++ == 0){        		       
        		fua.addCode( "\t\t\tif(DependentCaseTypeClass.equals(\"" + depName+ "\"))\n"); 
        	}else{
        		fua.addCode( "\t\t\telse if(DependentCaseTypeClass.equals(\"" + depName+ "\"))\n");
        	}
        	
        	fua.addCode("\t\t\t{\n");
        	fua.addCode( "\t\t\t\t// Get a list of onCreateactivators for " + depName +"\n");
        	
        	fua.addCode( "\t\t\tString pyPageName = tools.getParamValue(\"pyPageName\");\n");
        	fua.addCode( "\t\t\tClipboardPage pgactivatorName = tools.createPage(\"Code-Pega-List\",pyPageName);\n");

        	if(!actName.equals("")){
        		fua.addCode("\t\t\t\tString activatorList = \""+actName+"\";\n");
                fua.addCode("\t\t\tif(!activatorList.equals(\"\"))\n");
                fua.addCode("\t\t\t{\n");
                fua.addCode("\t\t\t\tString [] temp = activatorList.split(\",\");\n");
                fua.addCode("\t\t\t\tfor(int i = 0;i < temp.length;i++)\n");
                fua.addCode("\t\t\t\t{\n");
                fua.addCode("\t\t\t\t\tString activatorName = temp[i];\n");
                fua.addCode("\t\t\tClipboardPage embedTopActPage = tools.createPage(\"Rule-Obj-Class\",\"\");\n");
                fua.addCode("\t\t\t\t\tembedTopActPage.putString(\"ActivatorName\",activatorName);\n");
                fua.addCode("\t\t\tClipboardProperty pxResults = pgactivatorName.getProperty(\".pxResults\");\n");
                fua.addCode("\t\t\t\t\tpxResults.add(embedTopActPage);\n");
                fua.addCode("\t\t\t\t}\n");
                fua.addCode("\t\t\t}\n");
        	}
        	fua.addCode ("\t\t\t}\n");
        	        	
    	}
        fua.addCode("\t\t}\n");
        fua.addCode("\n");
        
//      code for GetCompleteActivators
        fua.addCode("\t\telse if(purpose.equals(\"GETCOMPLETEACTIVATORS\"))\n");
        fua.addCode("\t\t{\n");
        fua.addCode( "\t\t\tString DependentCaseTypeClass = tools.getParamValue(\"DependentCaseTypeClass\");\n");
        ClipboardProperty dependentProperty = pgCaseType.getProperty(".pyDependents");
        Iterator it1 = dependentProperty.iterator();
        int count = 0;

        while(it1.hasNext()){
        	ClipboardProperty embedDepProperty = (ClipboardProperty)it1.next();
        	ClipboardPage embedDepPage = embedDepProperty.getPageValue();
        	String depName = embedDepPage.getString(".pxSubscript");      
        	ClipboardProperty actProperty = embedDepPage.getProperty(".pyActivators");
        	Iterator it2 = actProperty.iterator();
            String actName = "";
            String scope = "";
            
            while(it2.hasNext()){
        		ClipboardProperty embedActProperty = (ClipboardProperty)it2.next();
        		ClipboardPage embedActPage = embedActProperty.getPageValue();
        		String depType = embedActPage.getString(".pyDependencyType");
        		String active = embedActPage.getString(".pyEnabled");
        		String depScope = embedActPage.getString(".pyDependencyVolume");
        		// HasCompleted and HaveCompleted both count, and a blank scope becomes Any. Names
        		// and scopes are built as parallel lists paired by index after the split: A with a
        		// blank scope and B with All give A,B and Any,All.
        		if(depType.equals("HasCompleted") || depType.equals("HaveCompleted")){
        			if(active.equals("true")){
        				if(depScope.equals("")){
        					depScope = "Any";
        				}
        				if(actName.equals("")){
        					actName = embedActPage.getString(".pxSubscript");
        					scope = depScope;
        				}else{
        					actName += ","+embedActPage.getString(".pxSubscript") ;
        					scope += ","+depScope;
        				}
        				
        			}
        		}
        	}
        	if(count++ == 0){ 
        		fua.addCode( "\t\t\tif(DependentCaseTypeClass.equals(\"" + depName+ "\"))\n"); 
        	}else{
        		fua.addCode( "\t\t\telse if(DependentCaseTypeClass.equals(\"" +depName+"\"))\n");
        	}
        	fua.addCode("\t\t\t{\n");
        	fua.addCode("\t\t\t\t// Get a list of onCompletectivators for " +depName+"\n");
        	fua.addCode("\t\t\tString pyPageName = tools.getParamValue(\"pyPageName\");\n");
        	fua.addCode("\t\t\tClipboardPage pgactivatorName = tools.createPage(\"Code-Pega-List\",pyPageName);\n");
        	
        	if(!actName.equals("")){
        		fua.addCode("\t\t\t\tString activatorList = \"" + actName+"\";\n");
        		fua.addCode("\t\t\t\tString scopeList = \""+scope+"\";\n");
        		fua.addCode("\t\t\tif(!activatorList.equals(\"\"))\n");
        		fua.addCode("\t\t\t{\n");
        		fua.addCode("\t\t\t\tString [] actArr = activatorList.split(\",\");\n");
        		fua.addCode("\t\t\t\tString [] scopeArr = scopeList.split(\",\");\n");
        		fua.addCode("\t\t\t\tfor(int i = 0;i < actArr.length;i++)\n");
        		fua.addCode("\t\t\t\t{\n");
        		fua.addCode("\t\t\t\t\tString activatorName = actArr[i];\n");
        		fua.addCode("\t\t\t\t\tString dependencyScope = scopeArr[i];\n");
        		fua.addCode("\t\t\tClipboardPage embedTopActPage = tools.createPage(\"Rule-Obj-Class\",\"\");\n");
        		fua.addCode("\t\t\t\t\tembedTopActPage.putString(\"ActivatorName\",activatorName);\n");
        		fua.addCode("\t\t\t\t\tembedTopActPage.putString(\"DependencyScope\",dependencyScope);\n");
        		fua.addCode("\t\t\tClipboardProperty pxResults = pgactivatorName.getProperty(\".pxResults\");\n");
        		fua.addCode("\t\t\t\t\tpxResults.add(embedTopActPage);\n");
        		fua.addCode("\t\t\t\t}\n");
        		fua.addCode("\t\t\t}\n");
        	}
        	fua.addCode ("\t\t\t}\n");
        	        	
    	}
        fua.addCode("\t\t}\n");
        fua.addCode( "\n");
        
        //code for getCaseTypeCovers
        fua.addCode("\t\telse if(purpose.equals(\"GETCASETYPECOVERS\"))\n");
        fua.addCode("\t\t{\n");
        fua.addCode( "\t\t\tString DependentCaseTypeClass = tools.getParamValue(\"DependentCaseTypeClass\");\n");
        ClipboardProperty dependentProp = pgCaseType.getProperty(".pyDependents");
        Iterator ct1 = dependentProp.iterator();
        int ctr = 0;
        while(ct1.hasNext()){
        	ClipboardProperty embedDepProperty = (ClipboardProperty)ct1.next();
        	ClipboardPage embedDepPage = embedDepProperty.getPageValue();
        	String depName = embedDepPage.getString(".pxSubscript");
        	// Every cover row counts; unlike the activator sections, there is no enabled or type
        	// filter here.
        	ClipboardProperty coverProperty = embedDepPage.getProperty(".pyCovers");
        	Iterator ct2 = coverProperty.iterator();
            String coverName = "";
        	while(ct2.hasNext()){              
        		ClipboardProperty embedCoverProperty = (ClipboardProperty)ct2.next();
        		ClipboardPage embedCoverPage = embedCoverProperty.getPageValue();
        		
        			if(coverName.equals("")){
        				 coverName = embedCoverPage.getString(".pxSubscript");
        				
        			}else{
        				
        				coverName += ","+embedCoverPage.getString(".pxSubscript") ; 
        			}
            	
            }
        	
        	if(ctr++ == 0){        		       
        		fua.addCode( "\t\t\tif(DependentCaseTypeClass.equals(\"" + depName+ "\"))\n"); 
        	}else{
        		fua.addCode( "\t\t\telse if(DependentCaseTypeClass.equals(\"" +depName+"\"))\n");
        	}
        	
        	fua.addCode("\t\t\t{\n");
        	fua.addCode( "\t\t\t\t// Get a list of covers for " +depName+"\n");
        	
        	fua.addCode( "\t\t\tString pyPageName = tools.getParamValue(\"pyPageName\");\n");
        	fua.addCode( "\t\t\tClipboardPage pgCoverName = tools.createPage(\"Code-Pega-List\",pyPageName);\n");

        	if(!coverName.equals("")){
        		fua.addCode("\t\t\t\tString coverList = \""+coverName+"\";\n");
                fua.addCode("\t\t\tif(!coverList.equals(\"\"))\n");
                fua.addCode("\t\t\t{\n");
                fua.addCode("\t\t\t\tString [] temp = coverList.split(\",\");\n");
                fua.addCode("\t\t\t\tfor(int i = 0;i < temp.length;i++)\n");
                fua.addCode("\t\t\t\t{\n");
                fua.addCode("\t\t\t\t\tString coverName = temp[i];\n");
                fua.addCode("\t\t\tClipboardPage embedTopCoverPage = tools.createPage(\"Rule-Obj-Class\",\"\");\n");
                fua.addCode("\t\t\t\t\tembedTopCoverPage.putString(\"CoverName\",coverName);\n");
                fua.addCode("\t\t\tClipboardProperty pxResults = pgCoverName.getProperty(\".pxResults\");\n");
                fua.addCode("\t\t\t\t\tpxResults.add(embedTopCoverPage);\n");
                fua.addCode("\t\t\t\t}\n");
                fua.addCode("\t\t\t}\n");
        	}
        	fua.addCode ("\t\t\t}\n");
        	        	
    	}
        fua.addCode("\t\t}\n");
        fua.addCode( "\n");
        
        //code for getCreateDependencies
        fua.addCode("\t\telse if(purpose.equals(\"GETCREATEDEPENDENCIES\"))\n");
        fua.addCode("\t\t{\n");
        fua.addCode( "\t\t\tString ActivatorCaseTypeClass = tools.getParamValue(\"ActivatorCaseTypeClass\");\n");
        String clsName = pgCaseType.getString(".pyClassName");
        // At assembly time, the pzGetActivatorListFromDep activity runs on a temporary page with
        // this class as topCaseTypeName, and its result is read from pyActivatorsPage.
        ClipboardPage pgClsTemp = tools.getThread().createPage("Rule-Obj-Class", "");
        ParameterPage newParamsPage = new ParameterPage();
        newParamsPage.putString("topCaseTypeName", clsName);
       
        site$42(pgClsTemp, "pzGetActivatorListFromDep", newParamsPage);
        
        // A missing result page leaves the branch with no class tests.
        ClipboardPage topActPage = tools.findPage("pyActivatorsPage");
        if(topActPage != null){
        	ClipboardProperty activatorProp = topActPage.getProperty(".pyActivatorList");
        	Iterator act1 = activatorProp.iterator();
        	int actr = 0;
        while(act1.hasNext()){
        	ClipboardProperty embedActProperty = (ClipboardProperty)act1.next();
        	ClipboardPage embedActPage = embedActProperty.getPageValue();
        	String actName = embedActPage.getString(".pxSubscript");      
        	ClipboardProperty createDepProperty = embedActPage.getProperty(".pyHasStartedDependents");
        	Iterator act2 = createDepProperty.iterator();
            String dependentName = "";
        	while(act2.hasNext()){              
        		ClipboardProperty embedDepProperty = (ClipboardProperty)act2.next();
        		ClipboardPage embedDepPage = embedDepProperty.getPageValue();        		
        		if(dependentName.equals("")){
        			dependentName = embedDepPage.getString(".pxSubscript");        				
        		}else{        				
        			dependentName += ","+embedDepPage.getString(".pxSubscript") ; 
        		}
            	
            }
        	
        	if(actr++ == 0){        		       
        		fua.addCode( "\t\t\tif(ActivatorCaseTypeClass.equals(\"" + actName+ "\"))\n"); 
        	}else{
        		fua.addCode( "\t\t\telse if(ActivatorCaseTypeClass.equals(\"" +actName+"\"))\n");
        	}
        	
        	fua.addCode("\t\t\t{\n");
        	fua.addCode( "\t\t\t\t// Get a list of create Dependents for " +actName+"\n");
        	
        	fua.addCode( "\t\t\tString pyPageName = tools.getParamValue(\"pyPageName\");\n");
        	fua.addCode( "\t\t\tClipboardPage pgActivatorName = tools.createPage(\"Code-Pega-List\",pyPageName);\n");

        	if(!dependentName.equals("")){
        		fua.addCode("\t\t\t\tString dependentList = \""+dependentName+"\";\n");
                fua.addCode("\t\t\tif(!dependentList.equals(\"\"))\n");
                fua.addCode("\t\t\t{\n");
                fua.addCode("\t\t\t\tString [] temp = dependentList.split(\",\");\n");
                fua.addCode("\t\t\t\tfor(int i = 0;i < temp.length;i++)\n");
                fua.addCode("\t\t\t\t{\n");
                fua.addCode("\t\t\t\t\tString createdepName = temp[i];\n");
                fua.addCode("\t\t\tClipboardPage embedTopActivatorPage = tools.createPage(\"Rule-Obj-Class\",\"\");\n");
                fua.addCode("\t\t\t\t\tembedTopActivatorPage.putString(\"DependentName\",createdepName);\n");
                fua.addCode("\t\t\tClipboardProperty pxResults = pgActivatorName.getProperty(\".pxResults\");\n");
                fua.addCode("\t\t\t\t\tpxResults.add(embedTopActivatorPage);\n");
                fua.addCode("\t\t\t\t}\n");
                fua.addCode("\t\t\t}\n");
        	}
        	fua.addCode ("\t\t\t}\n");
        	        	
    	}
        // The result page is removed once read, so each later section that calls the same activity
        // reads only the page its own call produced.
        topActPage.removeFromClipboard();
        }
        fua.addCode("\t\t}\n");
        fua.addCode("\n");
        
        fua.addCode("\t\telse if(purpose.equals(\"GETCOMPLETEDEPENDENCIES\"))\n");
        fua.addCode("\t\t{\n");
        fua.addCode( "\t\t\tString ActivatorCaseTypeClass = tools.getParamValue(\"ActivatorCaseTypeClass\");\n");
        String startclsName = pgCaseType.getString(".pyClassName");
        ClipboardPage pgStartClsTemp = tools.createPage("Rule-Obj-Class", "");
        ParameterPage ParamsPage = new ParameterPage();
        ParamsPage.putString("topCaseTypeName", startclsName);
       
        site$43(pgStartClsTemp, "pzGetActivatorListFromDep", ParamsPage);
        
        ClipboardPage topStartActPage = tools.findPage("pyActivatorsPage");
        
        if(topStartActPage != null){
        	ClipboardProperty startActivatorProp = topStartActPage.getProperty(".pyActivatorList");
        	Iterator sact1 = startActivatorProp.iterator();
        	int sactr = 0;
        while(sact1.hasNext()){
        	ClipboardProperty embedActProperty = (ClipboardProperty)sact1.next();
        	ClipboardPage embedActPage = embedActProperty.getPageValue();
        	String actName = embedActPage.getString(".pxSubscript");      
        	ClipboardProperty startDepProperty = embedActPage.getProperty(".pyHasCompletedDependents");
        	Iterator act2 = startDepProperty.iterator();
            String dependentName = "";
        	while(act2.hasNext()){              
        		ClipboardProperty embedDepProperty = (ClipboardProperty)act2.next();
        		ClipboardPage embedDepPage = embedDepProperty.getPageValue();
        		
        		if(dependentName.equals("")){
        			dependentName = embedDepPage.getString(".pxSubscript");        				
        		}else{        				
        			dependentName += ","+embedDepPage.getString(".pxSubscript") ; 
        		}
            	
            }
        	
        	if(sactr++ == 0){        		       
        		fua.addCode( "\t\t\tif(ActivatorCaseTypeClass.equals(\"" + actName+ "\"))\n"); 
        	}else{
        		fua.addCode( "\t\t\telse if(ActivatorCaseTypeClass.equals(\"" +actName+"\"))\n");
        	}
        	
        	fua.addCode("\t\t\t{\n");
        	fua.addCode( "\t\t\t\t// Get a list of complete Dependents for " +actName+"\n");
        	
        	fua.addCode( "\t\t\tString pyPageName = tools.getParamValue(\"pyPageName\");\n");
        	fua.addCode( "\t\t\tClipboardPage pgActivatorName = tools.createPage(\"Code-Pega-List\",pyPageName);\n");

        	if(!dependentName.equals("")){
        		fua.addCode("\t\t\t\tString dependentList = \""+dependentName+"\";\n");
                fua.addCode("\t\t\tif(!dependentList.equals(\"\"))\n");
                fua.addCode("\t\t\t{\n");
                fua.addCode("\t\t\t\tString [] temp = dependentList.split(\",\");\n");
                fua.addCode("\t\t\t\tfor(int i = 0;i < temp.length;i++)\n");
                fua.addCode("\t\t\t\t{\n");
                fua.addCode("\t\t\t\t\tString startdepName = temp[i];\n");
                fua.addCode("\t\t\tClipboardPage embedTopActivatorPage = tools.createPage(\"Rule-Obj-Class\",\"\");\n");
                fua.addCode("\t\t\t\t\tembedTopActivatorPage.putString(\"DependentName\",startdepName);\n");
                fua.addCode("\t\t\tClipboardProperty pxResults = pgActivatorName.getProperty(\".pxResults\");\n");
                fua.addCode("\t\t\t\t\tpxResults.add(embedTopActivatorPage);\n");
                fua.addCode("\t\t\t\t}\n");
                fua.addCode("\t\t\t}\n");
        	}
        	fua.addCode ("\t\t\t}\n");
        	        	
    	}
        topStartActPage.removeFromClipboard();
        }
        fua.addCode("\t\t}\n");
        fua.addCode( "\n");
        
        //code for HasCreateDependencies
        fua.addCode("\t\telse if(purpose.equals(\"HASCREATEDEPENDENCIES\"))\n");
        fua.addCode("\t\t{\n");        
        fua.addCode( "\t\t\tString ActivatorCaseTypeClass = tools.getParamValue(\"ActivatorCaseTypeClass\");\n");
        fua.addCode( "\t\tboolean bhasCreateDependencies = false;\n");
        String clsCreateName = pgCaseType.getString(".pyClassName");
        ClipboardPage pgClsCreateTemp = tools.getThread().createPage("Rule-Obj-Class", "");
        ParameterPage newParamsCreatePage = new ParameterPage();
        newParamsCreatePage.putString("topCaseTypeName", clsCreateName);
       
        site$44(pgClsCreateTemp, "pzGetActivatorListFromDep", newParamsCreatePage);
        ClipboardPage topActivatorcreatePage = tools.findPage("pyActivatorsPage");
        if(topActivatorcreatePage != null){
        	ClipboardProperty activatorProp = topActivatorcreatePage.getProperty(".pyActivatorList");
        	if(activatorProp.size() > 0){
        	Iterator act1 = activatorProp.iterator();
        	int actr = 0;
        	// atleastOneActHasDep decides whether the closing else is emitted; an else with no if
        	// before it would not compile.
        	boolean atleastOneActHasDep = false;
        while(act1.hasNext()){
        	ClipboardProperty embedActProperty = (ClipboardProperty)act1.next();
        	ClipboardPage embedActPage = embedActProperty.getPageValue();
        	// Presence of the property, not its size, marks an activator, and getIfPresent gives
        	// null when the property is absent.
        	ClipboardProperty hasStartedDep = embedActPage.getIfPresent(".pyHasStartedDependents");
        	if(hasStartedDep != null){
        		atleastOneActHasDep = true;
        	String actName = embedActPage.getString(".pxSubscript");      
        	
        	if(actr++ == 0){        		       
        		fua.addCode( "\t\t\tif(ActivatorCaseTypeClass.equals(\"" + actName+ "\"))\n"); 
        	}else{
        		fua.addCode( "\t\t\telse if(ActivatorCaseTypeClass.equals(\"" +actName+"\"))\n");
        	}        	
        	fua.addCode("\t\t\t{\n");
        	fua.addCode("\t\t\t\tbhasCreateDependencies=true;\n");        	          	
        	fua.addCode ("\t\t\t}\n");
        	}
    	}
        	if(atleastOneActHasDep){
        		// Only one statement follows the chain, so a class outside it ends with the flag
        		// false, the same value it was declared with.
        		fua.addCode("\t\t\telse bhasCreateDependencies=false;\n");
        	}
	}
        topActivatorcreatePage.removeFromClipboard();
        }
        fua.addCode("\t\t\ttools.putParamValue(\"HasCreateDependencies\" , bhasCreateDependencies);\n");
        fua.addCode("\t\t}\n");
        fua.addCode("\n");
        
//      code for HasCompleteDependencies
        fua.addCode("\t\telse if(purpose.equals(\"HASCOMPLETEDEPENDENCIES\"))\n");
        fua.addCode("\t\t{\n");        
        fua.addCode( "\t\t\tString ActivatorCaseTypeClass = tools.getParamValue(\"ActivatorCaseTypeClass\");\n");
        fua.addCode( "\t\tboolean bhasCompleteDependencies = false;\n");
        String clsCompleteName = pgCaseType.getString(".pyClassName");
        ClipboardPage pgClsCompleteTemp = tools.getThread().createPage("Rule-Obj-Class", "");
        ParameterPage newParamsCompletePage = new ParameterPage();
        newParamsCompletePage.putString("topCaseTypeName", clsCompleteName);
       
        site$45(pgClsCompleteTemp, "pzGetActivatorListFromDep", newParamsCompletePage);
        
        ClipboardPage topActivatorcompletePage = tools.findPage("pyActivatorsPage");
        if(topActivatorcompletePage != null){
        	ClipboardProperty activatorProp = topActivatorcompletePage.getProperty(".pyActivatorList");
        	if(activatorProp.size() > 0){
        	Iterator act1 = activatorProp.iterator();
        	int actr = 0;
        	boolean atleastOneActHasDep = false;
        while(act1.hasNext()){
        	ClipboardProperty embedActProperty = (ClipboardProperty)act1.next();
        	ClipboardPage embedActPage = embedActProperty.getPageValue();
        	// Same pattern as HASCREATEDEPENDENCIES, keyed on the presence of
        	// pyHasCompletedDependents.
        	ClipboardProperty hasStartedDep = embedActPage.getIfPresent(".pyHasCompletedDependents");
        	if(hasStartedDep != null){
        		atleastOneActHasDep = true;
        	String actName = embedActPage.getString(".pxSubscript");      
        	
        	if(actr++ == 0){        		       
        		fua.addCode( "\t\t\tif(ActivatorCaseTypeClass.equals(\"" + actName+ "\"))\n"); 
        	}else{
        		fua.addCode( "\t\t\telse if(ActivatorCaseTypeClass.equals(\"" +actName+"\"))\n");
        	}        	
        	fua.addCode("\t\t\t{\n");
        	fua.addCode("\t\t\t\tbhasCompleteDependencies=true;\n");        	          	
        	fua.addCode ("\t\t\t}\n");
        	}
    	}
        	if(atleastOneActHasDep){
        		fua.addCode("\t\t\telse bhasCompleteDependencies=false;\n");
        	}
	}
        topActivatorcompletePage.removeFromClipboard();
        }
        fua.addCode("\t\t\ttools.putParamValue(\"HasCompleteDependencies\" , bhasCompleteDependencies);\n");
        fua.addCode("\t\t}\n");
        fua.addCode("\n");

        fua.addCode("\t\telse if(purpose.equals(\"HASSTATUSDEPENDENCIES\"))\n");
        fua.addCode("\t\t{\n");        
        fua.addCode( "\t\t\tString ActivatorCaseTypeClass = tools.getParamValue(\"ActivatorCaseTypeClass\");\n");
        fua.addCode( "\t\tboolean bhasStatusDependencies = false;\n");
        String clsStatusName = pgCaseType.getString(".pyClassName");
        ClipboardPage pgClsStatusTemp = tools.getThread().createPage("Rule-Obj-Class", "");
        ParameterPage newParamsStatusPage = new ParameterPage();
        newParamsStatusPage.putString("topCaseTypeName", clsStatusName);
       
        site$46(pgClsStatusTemp, "pzGetActivatorListFromDep", newParamsStatusPage);
        
        ClipboardPage topActivatorstatusPage = tools.findPage("pyActivatorsPage");
        if(topActivatorstatusPage != null){
        	ClipboardProperty activatorProp = topActivatorstatusPage.getProperty(".pyActivatorList");
        	if(activatorProp.size() > 0){
        	Iterator act1 = activatorProp.iterator();
        	int actr = 0;
        	boolean atleastOneActHasDep = false;
        while(act1.hasNext()){
        	ClipboardProperty embedActProperty = (ClipboardProperty)act1.next();
        	ClipboardPage embedActPage = embedActProperty.getPageValue();
        	// Same pattern again, keyed on the presence of pyHasStatusDependents.
        	ClipboardProperty hasStatusDep = embedActPage.getIfPresent(".pyHasStatusDependents");
        	if(hasStatusDep != null){
        		atleastOneActHasDep = true;
        	String actName = embedActPage.getString(".pxSubscript");      
        	
        	if(actr++ == 0){        		       
        		fua.addCode( "\t\t\tif(ActivatorCaseTypeClass.equals(\"" + actName+ "\"))\n"); 
        	}else{
        		fua.addCode( "\t\t\telse if(ActivatorCaseTypeClass.equals(\"" +actName+"\"))\n");
        	}        	
        	fua.addCode("\t\t\t{\n");
        	fua.addCode("\t\t\t\tbhasStatusDependencies=true;\n");        	          	
        	fua.addCode ("\t\t\t}\n");
        	}
    	}
        	if(atleastOneActHasDep){
        		fua.addCode("\t\t\telse bhasStatusDependencies=false;\n");
        	}
	}
        topActivatorstatusPage.removeFromClipboard();
        }
        fua.addCode("\t\t\ttools.putParamValue(\"HasStatusDependencies\",bhasStatusDependencies);\n");
        fua.addCode("\t\t}\n");
        fua.addCode("\n");
        
        fua.addCode("\t\telse if(purpose.equals(\"GETSTATUSDEPENDENCIES\"))\n");
        fua.addCode("\t\t{\n");
        fua.addCode( "\t\t\tString ActivatorCaseTypeClass = tools.getParamValue(\"ActivatorCaseTypeClass\");\n");
        String statusclsName = pgCaseType.getString(".pyClassName");
        ClipboardPage pgStatusClsTemp = tools.createPage("Rule-Obj-Class", "");
        ParameterPage statusparamsPage = new ParameterPage();
        statusparamsPage.putString("topCaseTypeName", statusclsName);
       
        site$47(pgStatusClsTemp, "pzGetActivatorListFromDep", statusparamsPage);
        
        ClipboardPage topStatusActPage = tools.findPage("pyActivatorsPage");
        
        if(topStatusActPage != null){
        	ClipboardProperty startActivatorProp = topStatusActPage.getProperty(".pyActivatorList");
        	Iterator sact1 = startActivatorProp.iterator();
        	int sactr = 0;
        while(sact1.hasNext()){
        	ClipboardProperty embedActProperty = (ClipboardProperty)sact1.next();
        	ClipboardPage embedActPage = embedActProperty.getPageValue();
        	String actName = embedActPage.getString(".pxSubscript");      
        	ClipboardProperty startDepProperty = embedActPage.getProperty(".pyHasStatusDependents");
        	Iterator act2 = startDepProperty.iterator();
            String dependentName = "";
            String dependentStatus = "";
        	while(act2.hasNext()){              
        		ClipboardProperty embedDepProperty = (ClipboardProperty)act2.next();
        		ClipboardPage embedDepPage = embedDepProperty.getPageValue();
        		
        		// Names and DependencyStatus values are joined into parallel comma lists and
        		// paired again by index at run time.
        		if(dependentName.equals("")){
        			dependentName = embedDepPage.getString(".pxSubscript"); 
        			dependentStatus = embedDepPage.getString(".DependencyStatus");
        		}else{        				
        			dependentName += ","+embedDepPage.getString(".pxSubscript") ; 
        			dependentStatus += ","+embedDepPage.getString(".DependencyStatus") ; 
        		}
            	
            }
        	
        	if(sactr++ == 0){        		       
        		fua.addCode( "\t\t\tif(ActivatorCaseTypeClass.equals(\"" + actName+ "\"))\n"); 
        	}else{
        		fua.addCode( "\t\t\telse if(ActivatorCaseTypeClass.equals(\"" +actName+"\"))\n");
        	}
        	
        	fua.addCode("\t\t\t{\n");
        	fua.addCode( "\t\t\t\t// Get a list of status Dependents for " +actName+"\n");
        	
        	fua.addCode( "\t\t\tString pyPageName = tools.getParamValue(\"pyPageName\");\n");
        	fua.addCode( "\t\t\tClipboardPage pgActivatorName = tools.createPage(\"Code-Pega-List\",pyPageName);\n");

        	if(!dependentName.equals("")){
        		fua.addCode("\t\t\t\tString dependentNameList = \""+dependentName+"\";\n");
        		fua.addCode("\t\t\t\tString dependentStatusList = \""+dependentStatus+"\";\n");
                fua.addCode("\t\t\tif(!dependentNameList.equals(\"\"))\n");
                fua.addCode("\t\t\t{\n");
                fua.addCode("\t\t\t\tString [] nameArr = dependentNameList.split(\",\");\n");
                fua.addCode("\t\t\t\tString [] statusArr = dependentStatusList.split(\",\");\n");
                fua.addCode("\t\t\t\tfor(int i = 0;i < nameArr.length;i++)\n");
                fua.addCode("\t\t\t\t{\n");
                fua.addCode("\t\t\t\t\tString statusdepName = nameArr[i];\n");
                fua.addCode("\t\t\t\t\tString statusdepStatus = statusArr[i];\n");
                fua.addCode("\t\t\tClipboardPage embedTopActivatorPage = tools.createPage(\"Rule-Obj-Class\",\"\");\n");
                fua.addCode("\t\t\t\t\tembedTopActivatorPage.putString(\"DependentName\",statusdepName);\n");
                fua.addCode("\t\t\t\t\tembedTopActivatorPage.putString(\"DependentStatus\",statusdepStatus);\n");
                fua.addCode("\t\t\tClipboardProperty pxResults = pgActivatorName.getProperty(\".pxResults\");\n");
                fua.addCode("\t\t\t\t\tpxResults.add(embedTopActivatorPage);\n");
                fua.addCode("\t\t\t\t}\n");
                fua.addCode("\t\t\t}\n");
        	}
        	fua.addCode ("\t\t\t}\n");
        	        	
    	}
        topStatusActPage.removeFromClipboard();
        }
        fua.addCode("\t\t}\n");
        fua.addCode( "\n");
        
        fua.addCode("\t\telse if(purpose.equals(\"GETSTATUSACTIVATORS\"))\n");
        fua.addCode("\t\t{\n");
        fua.addCode( "\t\t\tString DependentCaseTypeClass = tools.getParamValue(\"DependentCaseTypeClass\");\n");
        ClipboardProperty dependentStatusProperty = pgCaseType.getProperty(".pyDependents");
        Iterator sit1 = dependentStatusProperty.iterator();
        int scount = 0;
        while(sit1.hasNext()){
        	ClipboardProperty embedDepProperty = (ClipboardProperty)sit1.next();
        	ClipboardPage embedDepPage = embedDepProperty.getPageValue();
        	String depName = embedDepPage.getString(".pxSubscript");
        	ClipboardProperty actProperty = embedDepPage.getProperty(".pyActivators");
        	Iterator sit2 = actProperty.iterator();
            String actName = "";
            String status = "";
            while(sit2.hasNext()){              
        		ClipboardProperty embedActProperty = (ClipboardProperty)sit2.next();
        		ClipboardPage embedActPage = embedActProperty.getPageValue();
        		String depType = embedActPage.getString(".pyDependencyType");
        		String active = embedActPage.getString(".pyEnabled");
        		// Enabled HasStatus activators only; names and pyDependencyStatus values are
        		// paired by index after the split.
        		if(depType.equals("HasStatus")&&(active.equals("true"))){
        			if(actName.equals("")){
        				 actName = embedActPage.getString(".pxSubscript");
        				 status = embedActPage.getString(".pyDependencyStatus");        				
        			}else{        				
        				actName += ","+embedActPage.getString(".pxSubscript") ;
        				status += ","+embedActPage.getString(".pyDependencyStatus") ;
        			}
            	}
            }
        	if(scount++ == 0){        		       
        		fua.addCode( "\t\t\tif(DependentCaseTypeClass.equals(\"" + depName+ "\"))\n"); 
        	}else{
        		fua.addCode( "\t\t\telse if(DependentCaseTypeClass.equals(\"" +depName+"\"))\n");
        	}        	
        	fua.addCode("\t\t\t{\n");
        	fua.addCode( "\t\t\t\t// Get a list of Status Activators for " +depName+"\n");        	
        	fua.addCode( "\t\t\tString pyPageName = tools.getParamValue(\"pyPageName\");\n");
        	fua.addCode( "\t\t\tClipboardPage pgactivatorName = tools.createPage(\"Code-Pega-List\",pyPageName);\n");        	
        	if(!actName.equals("")){
        		fua.addCode("\t\t\t\tString activatorList = \""+actName+"\";\n");
        		fua.addCode("\t\t\t\tString statusList=\""+status+"\";\n");
                fua.addCode("\t\t\tif(!activatorList.equals(\"\"))\n");
                fua.addCode("\t\t\t{\n");
                fua.addCode("\t\t\t\tString [] actArr = activatorList.split(\",\");\n");
                fua.addCode("\t\t\t\tString [] statusArr = statusList.split(\",\");\n");
                fua.addCode("\t\t\t\tfor(int i = 0;i < actArr.length;i++)\n");
                fua.addCode("\t\t\t\t{\n");
                fua.addCode("\t\t\t\t\tString activatorName = actArr[i];\n");
                fua.addCode("\t\t\t\t\tString dependencyStatus = statusArr[i];\n");
                fua.addCode("\t\t\tClipboardPage embedTopActPage = tools.createPage(\"Rule-Obj-Class\",\"\");\n");
                fua.addCode("\t\t\t\t\tembedTopActPage.putString(\"ActivatorName\",activatorName);\n");
                fua.addCode("\t\t\t\t\tembedTopActPage.putString(\"DependencyStatus\",dependencyStatus);\n");
                fua.addCode("\t\t\tClipboardProperty pxResults = pgactivatorName.getProperty(\".pxResults\");\n");
                fua.addCode("\t\t\t\t\tpxResults.add(embedTopActPage);\n");
                fua.addCode("\t\t\t\t}\n");
                fua.addCode("\t\t\t}\n");
        	}
        	fua.addCode ("\t\t\t}\n");        	        	
    	}
        fua.addCode("\t\t}\n");
        fua.addCode("\n");
        
        // GetAdvancedSettings
        fua.addCode( "\t\telse if (purpose.equals(\"GETADVANCEDSETTINGS\"))\n");
        fua.addCode( "\t\t{\n");
        boolean cpPermitRemote = pgCaseType.getBoolean("pyAllowRemoteInstantiation");
        boolean cpRetrieveData = pgCaseType.getBoolean("pyDefaultValuesFromFedarated");
        boolean cpOfflineable = pgCaseType.getBoolean("pyOfflineEnabled");
        // containsKey decides the defaults: when a property is absent, offline attachments and
        // offline attachment processing default to true, and the two strings default to empty.
        boolean cpOfflineAttachmentsEnabled = (pgCaseType.containsKey("pyOfflineAttachmentsEnabled")) ? pgCaseType.getBoolean("pyOfflineAttachmentsEnabled") : true;
        boolean cpOptimisticOfflineable = pgCaseType.getBoolean("pyIsOptimisticPackaging");
        boolean cpOnlyPostProcessOnClient = pgCaseType.getBoolean("pyOnlyPostProcessOnClient");
        boolean bSEOEnabled = pgCaseType.getBoolean("pySEOEnabled");
        boolean cpLPGeolocationStatus = pgCaseType.getBoolean("pyLPGeolocationStatus"); 
        boolean cpConstantTrackingEnabled = pgCaseType.getBoolean("pyConstantTrackingEnabled");
        boolean cpProcessAttachmentsOffline = (pgCaseType.containsKey("pyProcessAttachmentsOffline")) ? pgCaseType.getBoolean("pyProcessAttachmentsOffline") : true;
        String pyOfflineSyncIssuesWorkbasket = (pgCaseType.containsKey("pyOfflineSyncIssuesWorkbasket")) ? pgCaseType.getStringIfPresent("pyOfflineSyncIssuesWorkbasket") : "";
        String pyAdditionalCasesDataPage = (pgCaseType.containsKey("pyAdditionalCasesDataPage")) ? pgCaseType.getStringIfPresent("pyAdditionalCasesDataPage") : "";

        fua.addCode("\t\ttools.putParamValue(\"PublishAsRemote\"," + cpPermitRemote + ");\n");
        fua.addCode("\t\ttools.putParamValue(\"PermitInstantiation\"," + cpRetrieveData + ");\n");        
        // The offline parameters are emitted only for offline-enabled case types; the remaining
        // settings are emitted in every case.
        if(cpOfflineable){
            fua.addCode("\t\ttools.putParamValue(\"OfflineEnabled\","+cpOfflineable+");\n");
            fua.addCode("\t\ttools.putParamValue(\"OfflineAttachmentsEnabled\","+cpOfflineAttachmentsEnabled+");\n");
            fua.addCode("\t\ttools.putParamValue(\"OptimisticOfflineEnabled\","+cpOptimisticOfflineable+");\n");
            fua.addCode("\t\ttools.putParamValue(\"pyOfflineSyncIssuesWorkbasket\",\"" + pyOfflineSyncIssuesWorkbasket + "\");\n");
            fua.addCode("\t\ttools.putParamValue(\"pyAdditionalCasesDataPage\",\"" + pyAdditionalCasesDataPage + "\");\n");
            fua.addCode("\t\ttools.putParamValue(\"ProcessAttachmentsOffline\","+cpProcessAttachmentsOffline+");\n");
            fua.addCode("\t\ttools.putParamValue(\"OnlyPostProcessOnClient\","+cpOnlyPostProcessOnClient+");\n");
        }
        fua.addCode("\t\ttools.putParamValue(\"SEOEnabled\"," + bSEOEnabled + ");\n");
        fua.addCode("\t\ttools.putParamValue(\"LPGeolocationStatus\"," + cpLPGeolocationStatus + ");\n");
        fua.addCode("\t\ttools.putParamValue(\"ConstantTrackingEnabled\"," + cpConstantTrackingEnabled + ");\n");
        fua.addCode( "\t\t}\n");
        fua.addCode( "\n");
       
        //Code for getting covered classes
        fua.addCode( "\t\telse if (purpose.equals(\"GETCOVERABLEWORKTYPEINFO\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\t\t\tString pageListName = tools.getParamValue(\"PageListName\");\n");
    	fua.addCode( "\t\t\tClipboardPage pgPopulate = tools.createPage(\"Code-Pega-List\", pageListName);\n");
    	fua.addCode( "\t\t\tpgPopulate.putString(\"pyObjClass\", \"Rule-Obj-CaseType\");\n");
    	ClipboardProperty pyCoverableClasses1 = pgCaseType.getProperty("pyCoverableClasses");    	
        for (Iterator iter = pyCoverableClasses1.iterator(); iter.hasNext(); )
        {    
        	ClipboardProperty clipboardProp =  (ClipboardProperty)iter.next();
        	ClipboardPage clipboardPage = clipboardProp.getPageValue();        	
        	String strClass = clipboardPage.getString("pyClass");
        	if(strClass.length() > 0){
        	// The short name is everything after the last dash: Org-App-Claim gives Claim. A name
        	// without a dash stays whole, because lastIndexOf returns -1.
        	int index  = strClass.lastIndexOf("-");
        	String strClassShort = strClass.substring(index + 1);
        	String strCircumVal = clipboardPage.getString("pyCircumstanceCaseTypeVal");
			String strCircumProp = clipboardPage.getString("pyCircumstanceCaseTypeProp");
			String strIsManualStart = clipboardPage.getString("pyManualStart");
			String strWhen = clipboardPage.getString("pyWhen");					
        	fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<APPEND>).pyClass\").setValue(" + site$48(strClass) + ");\n");
        	fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyClassShortName\").setValue(" + site$49(strClassShort) + ");\n");
        	fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyCircumstanceCaseTypeVal\").setValue(" + site$50(strCircumVal) + ");\n");
			fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyCircumstanceCaseTypeProp\").setValue(" + site$51(strCircumProp) + ");\n");		
			fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyManualStart\").setValue(" + site$52(strIsManualStart) + ");\n");
			fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyWhen\").setValue(" + site$53(strWhen) + ");\n");						
        	}        	
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\n");
        
        //Code for getting related classes
        fua.addCode( "\t\telse if (purpose.equals(\"GETRELATEDCLASSESINFO\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\t\t\tString pageListName = tools.getParamValue(\"PageListName\");\n");
    	fua.addCode( "\t\t\tClipboardPage pgPopulate = tools.createPage(\"Code-Pega-List\", pageListName);\n");
    	fua.addCode( "\t\t\tpgPopulate.putString(\"pyObjClass\", \"Rule-Obj-CaseType\");\n");
    	ClipboardProperty pyRelatedClasses1 = pgCaseType.getProperty("pyRelatedClasses");    	
        for (Iterator iter = pyRelatedClasses1.iterator(); iter.hasNext(); )
        {    
        	ClipboardProperty clipboardProp =  (ClipboardProperty)iter.next();
        	ClipboardPage clipboardPage = clipboardProp.getPageValue();        	
        	String strClass = clipboardPage.getString("pyClass");
        	if(strClass.length() > 0){
        	fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<APPEND>).pyClass\").setValue(" + site$54(strClass) + ");\n");
        	}        	
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\n");
        
      //Code for getting attachments
        fua.addCode( "\t\telse if (purpose.equals(\"GETATTACHMENTDETAILS\"))\n");
        fua.addCode( "\t\t{\n");
        fua.addCode( "\t\t\tString pageListName = tools.getParamValue(\"PageListName\");\n");
    	fua.addCode( "\t\t\tClipboardPage pgPopulate = tools.createPage(\"Code-Pega-List\", pageListName);\n");
    	fua.addCode( "\t\t\tpgPopulate.putString(\"pyObjClass\", \"Rule-Obj-CaseType\");\n");
    	ClipboardProperty pyAttachments1 = pgCaseType.getProperty("pyAttachments");    	
        for (Iterator iter = pyAttachments1.iterator(); iter.hasNext(); )
        {    
        	ClipboardProperty clipboardProp =  (ClipboardProperty)iter.next();
        	ClipboardPage clipboardPage = clipboardProp.getPageValue();        	
        	String attachmentCategory = clipboardPage.getString("pyAttachmentCategory");
        	if(attachmentCategory.length() > 0){
        		String isRequired = clipboardPage.getString("pyIsRequired");
        		String attachCategoryKey = clipboardPage.getString("pyAttachCategoryKey");
        		String type = clipboardPage.getString("pyType");
        		String autoAttach = clipboardPage.getString("pyAutoAttach");
        		String label = clipboardPage.getString("pyLabel");
        		String referencePath = clipboardPage.getString("pyReferencePath");
        		String createDateTime = clipboardPage.getString("pxCreateDateTime");
        		String createOpName = clipboardPage.getString("pxCreateOpName");
        		String objClass  = clipboardPage.getString("pxObjClass");
        		String createSystemID  = clipboardPage.getString("pxCreateSystemID");
        		String createOperator  = clipboardPage.getString("pxCreateOperator");	
        		// Twelve quoted columns per attachment; only rows with a category are listed.
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<APPEND>).pyAttachmentCategory\").setValue(" + site$55(attachmentCategory) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyIsRequired\").setValue(" + site$56(isRequired) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyAttachCategoryKey\").setValue(" + site$57(attachCategoryKey) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyType\").setValue(" + site$58(type) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyAutoAttach\").setValue(" + site$59(autoAttach) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyLabel\").setValue(" + site$60(label) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pyReferencePath\").setValue(" + site$61(referencePath) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pxCreateDateTime\").setValue(" + site$62(createDateTime) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pxCreateOpName\").setValue(" + site$63(createOpName) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pxObjClass\").setValue(" + site$64(objClass) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pxCreateSystemID\").setValue(" + site$65(createSystemID) + ");\n");
        		fua.addCode( "\t\t\t\t\tpgPopulate.getProperty(\".pxResults(<LAST>).pxCreateOperator\").setValue(" + site$66(createOperator) + ");\n");
        	}        	
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\n");
        
        // The remote-fields branch is emitted only when remote instantiation is allowed.
        if(cpPermitRemote){
        	// GetRemoteFields
            fua.addCode( "\t\telse if (purpose.equals(\"GETREMOTEFIELDS\"))\n");
            fua.addCode( "\t\t{\n");
            // This list page has the fixed name DataFieldsToPropagate, unlike the other list
            // branches, which take PageListName.
            fua.addCode( "\t\t\tClipboardPage pgRemoteFields = tools.createPage(\"Code-Pega-List\", \"DataFieldsToPropagate\");\n");
         
            ClipboardProperty remoteExposedProperties = pgCaseType.getProperty(".pyRemoteFields");
        
            fua.addCode( "\t\t\tClipboardProperty pxResults = pgRemoteFields.getProperty(\".pxResults\");\n");
        
            Iterator rpItr = remoteExposedProperties.iterator();
            ClipboardPage embedDepPage;
            ClipboardProperty embedDepProperty;
            String propName;
            fua.addCode( "\t\t\tClipboardPage tempExposePage = null;\n");
            while(rpItr.hasNext()){
	            	embedDepProperty = (ClipboardProperty)rpItr.next();
	                embedDepPage = embedDepProperty.getPageValue();
	                propName = embedDepPage.getString(".pyExposedProperty");
	                
	                // The normalized name is written back into the definition row and is not
	                // restored afterwards, unlike in the default-value branch above.
	                if (!propName.startsWith(".")) {
	                    propName = "." + propName;
	                }
	                
	                ClipboardProperty targetProp = embedDepPage.getProperty("pyExposedProperty");
	                targetProp.setValue(propName);
                
	                fua.addCode( "\t\t\ttempExposePage = tools.createPage(\"Embed-Rule-Obj-CaseType-FCM\", \"\");\n");
	                fua.addCode( "\t\t\ttempExposePage.putString(\"pyExposedProperty\",\"" + propName + "\");\n");
	                
	             // Code for property set (target is parameter) 
	                ClipboardProperty dummyProp = embedDepPage.getProperty("dummyProp");
	                String dummyPropName = embedDepPage.getString("dummyProp");
	                dummyPropName = "param.dummyProp";
	                dummyProp.setValue(dummyPropName);
	                if(isEditing){fua.addCode( fua.generateJavaForPropertySet(dummyProp, targetProp));}
	                
	               
	                fua.addCode( "\t\t\tpxResults.add(tempExposePage);\n");
	              
	        }
          fua.addCode( "\t\t}\n");
          fua.addCode( "\n");
        
        } 
        
        // Requires both remote instantiation and default values from the federated side.
        if (cpPermitRemote && cpRetrieveData ) {
            fua.addCode( "\t\telse if (purpose.equals(\"GETDEFAULTVALUESFROMFEDERATED\"))\n");
            fua.addCode( "\t\t{\n");
            fua.addCode( "\t\t\tString pageListName = tools.getParamValue(\"PageListName\");\n");
            fua.addCode( "\t\t\tClipboardPage pgRemoteFields = tools.createPage(\"Code-Pega-List\", pageListName);\n");
            fua.addCode( "\t\t\tpgRemoteFields.putString(\"pyObjClass\", \"Embed-Rule-Obj-CaseType-RemoteData\");\n\n");

            ClipboardProperty remoteFieldMapping = pgCaseType.getProperty(".pyPropertyValueFromFedarated");

            Iterator rpItr = remoteFieldMapping.iterator();
            ClipboardPage embedDepPage;
            ClipboardProperty embedDepProperty;
            while(rpItr.hasNext()){
                embedDepProperty = (ClipboardProperty)rpItr.next();
                embedDepPage = embedDepProperty.getPageValue();
                String targetPropName = embedDepPage.getString(".pyTargetPropertyName");

                // Rows without a target are skipped, and targets get a leading dot: Amount becomes
                // .Amount.
                if ("".equals(targetPropName)) {
                    continue;
                }
                
                if (!targetPropName.startsWith(".")) {
                    targetPropName = "." + targetPropName;
                }
                
             // Code for property set (target is parameter) 
                ClipboardProperty targetProp = embedDepPage.getProperty("pyTargetPropertyName");
                ClipboardProperty dummyProp = embedDepPage.getProperty("dummyProp");
                String dummyPropName = embedDepPage.getString("dummyProp");
                dummyPropName = "param.dummyProp";
                dummyProp.setValue(dummyPropName);
                
                targetProp.setValue(targetPropName);

                if(isEditing){fua.addCode( fua.generateJavaForPropertySet(dummyProp, targetProp));}

                
                fua.addCode( "\t\t\t\t\tpgRemoteFields.getProperty(\".pxResults(<APPEND>).pyTargetPropertyName\").setValue(" + site$67(targetPropName) + ");\n\n");
            }
            fua.addCode( "\t\t}\n");
            fua.addCode( "\n");
        }
        
        
        // Any purpose that starts with STAGE_ and matched no earlier branch goes to the suffixed
        // doStagePurposes helper with the full purpose string.
        fua.addCode( "\t\telse if (purpose.startsWith(\"STAGE_\")) {\n");
        fua.addCode( "\t\t\tdoStagePurposes" + strCircumSuffix + "(purpose);\n");
        fua.addCode( "\t\t}\n");
        fua.addCode( "\n");
        
        fua.addCode( "\t\telse if(purpose.equals(\"GETCASENOTIFICATIONS\")) {\n");
        boolean isEmailEnabled = pgCaseType.getBoolean(".pyIsEmailNotificationsEnabled");
        if (isEmailEnabled){
        	fua.addCode( "\t\ttools.putParamValue(\"EmailNotificationIsEnabled\",\"true\");\n");
        	String strEmailCorrespondence = pgCaseType.getString(".pyEmailCorrespondence");
        	String strEmailSubject = pgCaseType.getString(".pyEmailSubject");
        	fua.addCode( "\t\ttools.putParamValue(\"EmailCorrespondenceTemplate\",\"" + strEmailCorrespondence + "\");\n");
        	String paramValue = strEmailSubject;
        	ClipboardProperty cpSubject = pgCaseType.getProperty(".pyEmailSubject");
			// The subject is compiled as a string expression. If compiling leaves the message
			// Invalid expression or reference on the subject property, that message is replaced by
			// pyInvalidEmailSubject on the definition.
			CodeGenerator theCodeParam = fua.getJavaForExpression(paramValue, cpSubject, fua.getStringCodeGenerator(), true);
			if (cpSubject.getMessageCount() > 0 && cpSubject.getMessages().contains("Invalid expression or reference")){
				cpSubject.clearMessages();
				cpSubject.addMessage("pyInvalidEmailSubject");
			}
			paramValue = site$68(paramValue);
            paramValue = site$69(paramValue, "\"", "\\\"");
        	fua.addCode( "\t\ttools.putParamValue(\"EmailSubject\"," + theCodeParam.getTertiary() + ");\n");
        }else{
        	fua.addCode( "\t\ttools.putParamValue(\"EmailNotificationIsEnabled\",\"false\");\n");
        }
        boolean isPushNotificationEnabled = pgCaseType.getBoolean(".pyIsPushNotificationEnabled");
        
        if(isPushNotificationEnabled){
        	fua.addCode( "\t\ttools.putParamValue(\"PushNotificationIsEnabled\",\"true\");\n");	
        }else{
        	fua.addCode( "\t\ttools.putParamValue(\"PushNotificationIsEnabled\",\"false\");\n");
        }
        
        fua.addCode( "\t\t}\n");
        
        fua.addCode( "\n");
        
        fua.addCode( "\t\telse if(purpose.equals(\"GETCASEPREDICTIONS\"))\n");
        fua.addCode( "\t\t{\n");
        // Declares a local myStepPage inside the branch block, which shadows the field of the same
        // name within that block.
        fua.addCode( "\t\t ClipboardPage myStepPage = tools.getStepPage();\n");    

        ClipboardProperty pyCasePredictions = pgCaseType.getProperty("pyCasePredictions");
        int predictionsCount = 0;
        for (Iterator iter = pyCasePredictions.iterator(); iter.hasNext(); )
        {
            ClipboardProperty casePrediction = (ClipboardProperty)iter.next();
            String purpose = casePrediction.getStringValue("pyPurpose");
            
            // Only predictions with a purpose are copied. predictionsCount numbers them 1, 2 and
            // so on and addresses that entry of the step page's pyCasePredictions, so rows P1,
            // blank, P2 write entries 1 and 2.
            if (!purpose.equals("")){
                fua.addCode( "\t\t {\n");
	            predictionsCount++;
				fua.addCode( "\t\t ClipboardProperty CasePrediction = myStepPage.getProperty(\"pyCasePredictions\");\n"); 
				fua.addCode( "\t\t ClipboardPage CasePredictionPg = CasePrediction.getPageValue(" +predictionsCount+");\n"); 
				fua.addCode( "\t\t CasePredictionPg.putString(\".pyPurpose\" , " + site$70(purpose)+ ");\n"); 
				fua.addCode( "\t\t CasePredictionPg.putString(\".pyClassName\" , " + site$71(casePrediction.getStringValue("pyClassName"))+ ");\n"); 
				fua.addCode( "\t\t CasePredictionPg.putString(\".pyCasePredictionOutcome\" , " + site$72(casePrediction.getStringValue("pyCasePredictionOutcome"))+ ");\n");
				fua.addCode( "\t\t CasePredictionPg.putString(\".pyCasePredictionResponse\" , " + site$73(casePrediction.getStringValue("pyCasePredictionResponse"))+ ");\n");
				fua.addCode( "\t\t CasePredictionPg.putString(\".pyPredictionObjective\" , " + site$74(casePrediction.getStringValue("pyPredictionObjective"))+ ");\n");
				fua.addCode( "\t\t }\n");
            }
            
        }    
        if (predictionsCount> 0 ){
    	    fua.addCode( "\t\t myStepPage.putString(\"pyCaseHasPredictions\" , \"true\");\n");
    	    fua.addCode( "\t\ttools.putParamValue(\"CaseHasPredictions\",\"true\");\n");    	    
            }
        else{
        	fua.addCode( "\t\t myStepPage.putString(\"pyCaseHasPredictions\" , \"false\");\n");	
        	fua.addCode( "\t\ttools.putParamValue(\"CaseHasPredictions\",\"false\");\n");
        }
        fua.addCode( "\t\t}\n");
        fua.addCode( "\n");
        
        fua.addCode( "\t\telse if(purpose.equals(\"GETPERSONAS\"))\n");
        fua.addCode( "\t\t{\n");
        ClipboardProperty pyDataObjects;
        ClipboardPage pgDataObject;
        ClipboardProperty pySystems; 
        ClipboardPage pgSystem; 
        ClipboardPage pgStage;
        
        ClipboardProperty attachments;
        ClipboardProperty pyCategories;
        ClipboardPage pgCategory;
        ClipboardPage pgAttachment;
        
		int personaCount = 0;
        ClipboardProperty cpPersonas, cpChannels;
        ClipboardPage pgPersona, pgChannel;
        
        // The main and alternate stage lists are scanned alike, and either may be absent or empty.
        ClipboardProperty[] aStages = new ClipboardProperty[2];
        aStages[0] = pgCaseType.getProperty("pyStages");
        aStages[1] = pgCaseType.getProperty("pyAlternateStages");
                
        fua.addCode("\t\tString pageName = tools.getParamValue(\"pyPageName\");\n");
        fua.addCode("\t\tClipboardPage pgPersonaList = tools.createPage(\"Code-Pega-List\", pageName);\n");
        fua.addCode("\t\tpgPersonaList.putString(\"pyObjClass\", \"Embed-CasePersona\");\n");
        fua.addCode("\t\tClipboardProperty pxResults = pgPersonaList.getProperty(\".pxResults\");\n");
        for (int idx = 0; idx < aStages.length; idx++){
        	ClipboardProperty stages = aStages[idx];
        
	        if (stages != null && stages.size() >0){
	        	
	        for (Iterator stageItr = stages.iterator(); stageItr.hasNext();){
	        	pgStage = ((ClipboardProperty)stageItr.next()).getPageValue();
			cpPersonas = pgStage.getIfPresent(".pyPersonas");
			if (cpPersonas != null && cpPersonas.size() > 0){
	                Iterator personaItr = cpPersonas.iterator();
	            	
	            	// Each stage with personas gets its own brace block, so pgPersonaToAdd can be
	            	// declared again in each block.
	            	fua.addCode("\t\t{ClipboardPage pgPersonaToAdd = null;\n");
	                while(personaItr.hasNext()){ 
	                    pgPersona = ((ClipboardProperty)personaItr.next()).getPageValue();
	                    cpChannels = pgPersona.getIfPresent(".pyChannels");
	                    if (cpChannels != null && cpChannels.size() > 0){
	                        Iterator channelItr = cpChannels.iterator();
	                        while(channelItr.hasNext()){
	                            pgChannel = ((ClipboardProperty)channelItr.next()).getPageValue();
	                            // One row per channel; a persona with no channels gets one row
	                            // built from its own fields. personaCount tracks the rows emitted
	                            // and is fixed into pxResultCount.
	                            personaCount++;
	                            fua.addCode("\t\tpgPersonaToAdd = tools.createPage(\"Embed-CasePersona\",\"\");\n");
	                            fua.addCode("\t\tpgPersonaToAdd.putString(\".pyCaseType\", \"" + pgCaseType.getString(".pxInsName")+ "\");\n");
	                            fua.addCode("\t\tpgPersonaToAdd.putString(\".pyStageID\", \"" + pgStage.getString(".pyStageID")+ "\");\n");
	                            fua.addCode("\t\tpgPersonaToAdd.putString(\".pyPersona\", \"" + pgPersona.getString("pyPersona")+ "\");\n");
	                            fua.addCode("\t\tpgPersonaToAdd.putString(\".pyChannelID\", \"" + pgChannel.getString("pyChannelID")+ "\");\n");
	                            fua.addCode("\t\tpgPersonaToAdd.putString(\".pyRelease\", \"" + pgChannel.getString("pyRelease")+ "\");\n");
	                            // quoteAndEscape forms the literal, and any remaining newlines
	                            // become the two characters backslash and n, so the literal stays
	                            // on one source line.
	                            fua.addCode("\t\tpgPersonaToAdd.putString(\".pyNote\"," + site$75(pgChannel.getString("pyNote")).replaceAll("\\n", "\\\\n")+ " );\n");
	                            fua.addCode("\t\tpgPersonaToAdd.putString(\".pyIsDone\", \"" + pgChannel.getString("pyIsDone")+ "\");\n");
	                            fua.addCode("\t\tpgPersonaToAdd.putString(\".pyInventoryComplexity\", \"" + pgChannel.getString("pyInventoryComplexity")+ "\");\n");
	                            fua.addCode("\t\tpxResults.add(pgPersonaToAdd);\n");
	                        }
	                    }else{
	                        personaCount++;
	                        fua.addCode("\t\tpgPersonaToAdd = tools.createPage(\"Embed-CasePersona\",\"\");\n");
	                        fua.addCode("\t\tpgPersonaToAdd.putString(\".pyCaseType\", \"" + pgCaseType.getString(".pxInsName")+ "\");\n");
	                        fua.addCode("\t\tpgPersonaToAdd.putString(\".pyStageID\", \"" + pgStage.getString(".pyStageID")+ "\");\n");
	                        fua.addCode("\t\tpgPersonaToAdd.putString(\".pyPersona\", \"" + pgPersona.getString("pyPersona")+ "\");\n");
	                        fua.addCode("\t\tpgPersonaToAdd.putString(\".pyChannelID\", \"" + pgPersona.getString("pyChannelID")+ "\");\n");
	                        fua.addCode("\t\tpgPersonaToAdd.putString(\".pyRelease\", \"" + pgPersona.getString("pyRelease")+ "\");\n");
	                        fua.addCode("\t\tpgPersonaToAdd.putString(\".pyNote\"," + site$76(pgPersona.getString("pyNote")).replaceAll("\\n", "\\\\n")+ " );\n");
	                        fua.addCode("\t\tpgPersonaToAdd.putString(\".pyIsDone\", \"" + pgPersona.getString("pyIsDone")+ "\");\n");
	                        fua.addCode("\t\tpgPersonaToAdd.putString(\".pyInventoryComplexity\", \"" + pgPersona.getString("pyInventoryComplexity")+ "\");\n");
	                        fua.addCode("\t\tpxResults.add(pgPersonaToAdd);\n");
	                    }
	                }
	                fua.addCode("}");
	            }
	        }
	        }
        }
        fua.addCode("\t\tClipboardProperty pxResultCount = pgPersonaList.getProperty(\".pxResultCount\");\n");
        fua.addCode("\t\tpxResultCount.setValue("+personaCount+");\n");
        
        fua.addCode("\t\t}\n");
        fua.addCode("\n");
        
       
        
        fua.addCode( "\t\telse if(purpose.equals(\"GETDATAOBJECTS\"))\n");
        fua.addCode( "\t\t{\n");
        
		int dataObjectCount = 0;
		
        fua.addCode("\t\tString pageName = tools.getParamValue(\"pyPageName\");\n");
        fua.addCode("\t\tClipboardPage pgDataObjectList = tools.createPage(\"Code-Pega-List\", pageName);\n");
        fua.addCode("\t\tpgDataObjectList.putString(\"pyObjClass\", \"Embed-CaseDataObject\");\n");
        fua.addCode("\t\tClipboardProperty pxResults = pgDataObjectList.getProperty(\".pxResults\");\n");
        for (int idx = 0; idx < aStages.length; idx++){
        	ClipboardProperty stages = aStages[idx];
        
	        if (stages != null && stages.size() > 0){
	        for (Iterator stageItr = stages.iterator(); stageItr.hasNext();){
			pgStage = ((ClipboardProperty)stageItr.next()).getPageValue();
			pyDataObjects = pgStage.getIfPresent(".pyDataObjects");
			if (pyDataObjects != null && pyDataObjects.size() > 0){
	                Iterator dataObjectItr = pyDataObjects.iterator();
	            	
	            	fua.addCode("\t\t{ClipboardPage pgDataObjectToAdd = null;\n");
	                while(dataObjectItr.hasNext()){ 
	                    pgDataObject = ((ClipboardProperty)dataObjectItr.next()).getPageValue();
	                    // One row per system; a data object without systems gets one row built
	                    // from its own fields.
	                    pySystems = pgDataObject.getIfPresent(".pySystems");
	                    if (pySystems != null && pySystems.size() > 0){
	                    	Iterator systemsItr = pySystems.iterator();
	                	    while(systemsItr.hasNext()){
	                	    	pgSystem = ((ClipboardProperty)systemsItr.next()).getPageValue();
	                	    	dataObjectCount++;
	                            fua.addCode("\t\tpgDataObjectToAdd = tools.createPage(\"Embed-CaseDataObject\",\"\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyCaseType\", \"" + pgCaseType.getString(".pxInsName")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyStageID\", \"" + pgStage.getString(".pyStageID")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyDataObject\", \"" + pgDataObject.getString("pyDataObject")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pySystem\", \"" + pgSystem.getString("pySystem")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyCanRead\", \"" + pgSystem.getString("pyCanRead")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyCanWrite\", \"" + pgSystem.getString("pyCanWrite")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyRelease\", \"" + pgSystem.getString("pyRelease")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyNote\"," + site$77(pgSystem.getString("pyNote")).replaceAll("\\n", "\\\\n")+ " );\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyIsDone\", \"" + pgSystem.getString("pyIsDone")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyInventoryComplexity\", \"" + pgSystem.getString("pyInventoryComplexity")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyIsExistingAPI\", \"" + pgSystem.getString("pyIsExistingAPI")+ "\");\n");
	                            fua.addCode("\t\tpxResults.add(pgDataObjectToAdd);\n");
	                        }	                  
	                    }else{
	                    		dataObjectCount++;
	                            fua.addCode("\t\tpgDataObjectToAdd = tools.createPage(\"Embed-CaseDataObject\",\"\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyCaseType\", \"" + pgCaseType.getString(".pxInsName")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyStageID\", \"" + pgStage.getString(".pyStageID")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyDataObject\", \"" + pgDataObject.getString("pyDataObject")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pySystem\", \"" + pgDataObject.getString("pySystem")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyCanRead\", \"" + pgDataObject.getString("pyCanRead")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyCanWrite\", \"" + pgDataObject.getString("pyCanWrite")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyRelease\", \"" + pgDataObject.getString("pyRelease")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyNote\"," + site$78(pgDataObject.getString("pyNote")).replaceAll("\\n", "\\\\n")+ " );\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyIsDone\", \"" + pgDataObject.getString("pyIsDone")+ "\");\n");
	                            fua.addCode("\t\tpgDataObjectToAdd.putString(\".pyInventoryComplexity\", \"" + pgDataObject.getString("pyInventoryComplexity")+ "\");\n");
	                            fua.addCode("\t\tpxResults.add(pgDataObjectToAdd);\n");
	                    }
	                }
	                fua.addCode("}");
	            }
		}
	}
        }
        
        fua.addCode("\t\tClipboardProperty pxResultCount = pgDataObjectList.getProperty(\".pxResultCount\");\n");
        fua.addCode("\t\tpxResultCount.setValue(" + dataObjectCount + ");\n");
        
        fua.addCode("\t\t}\n");
        fua.addCode("\n");
        
        
        fua.addCode( "\t\telse if(purpose.equals(\"GETATTACHMENTS\"))\n");
        fua.addCode( "\t\t{\n");
        
		int attachmentCount = 0;
		
        fua.addCode("\t\tString pageName = tools.getParamValue(\"pyPageName\");\n");
        fua.addCode("\t\tClipboardPage pgAttachmentsList = tools.createPage(\"Code-Pega-List\", pageName);\n");
        fua.addCode("\t\tpgAttachmentsList.putString(\"pyObjClass\", \"Embed-CaseAttachmentCategory\");\n");
        fua.addCode("\t\tClipboardProperty pxResults = pgAttachmentsList.getProperty(\".pxResults\");\n");
        for (int idx = 0; idx < aStages.length; idx++){
        	ClipboardProperty stages = aStages[idx];
        
	        if (stages != null && stages.size() > 0){
	        for (Iterator stageItr = stages.iterator(); stageItr.hasNext();){
			pgStage = ((ClipboardProperty)stageItr.next()).getPageValue();
			attachments = pgStage.getIfPresent(".pyAttachments");
			if (attachments != null && attachments.size() > 0){
			        Iterator attachmentItr = attachments.iterator();
	            	
	            	fua.addCode("\t\t{ClipboardPage pgAttachmentToAdd = null;\n");
	                while(attachmentItr.hasNext()){ 
	                    pgAttachment = ((ClipboardProperty)attachmentItr.next()).getPageValue();
	                    // Unlike personas and data objects, an attachment without categories adds
	                    // no row.
	                    pyCategories = pgAttachment.getIfPresent(".pyAttachmentCategories");
	                    if (pyCategories != null && pyCategories.size() > 0){
	                    	Iterator categoryItr = pyCategories.iterator();
	                    	while(categoryItr.hasNext()){
	                    		pgCategory = ((ClipboardProperty)categoryItr.next()).getPageValue();
	                    		attachmentCount++;
	                            fua.addCode("\t\tpgAttachmentToAdd = tools.createPage(\"Embed-CaseAttachmentCategory\",\"\");\n");
	                            fua.addCode("\t\tpgAttachmentToAdd.putString(\".pyCaseType\", \"" + pgCaseType.getString(".pxInsName")+ "\");\n");
	                            fua.addCode("\t\tpgAttachmentToAdd.putString(\".pyStageID\", \"" + pgStage.getString(".pyStageID")+ "\");\n");
	                            fua.addCode("\t\tpgAttachmentToAdd.putString(\".pyCategory\", \"" + pgCategory.getString("pyCategory")+ "\");\n");
	                            // Backslashes are doubled before quotes are escaped, so the
	                            // backslash added for a quote is not doubled in turn; newlines
	                            // then become backslash-n.
	                            fua.addCode("\t\tpgAttachmentToAdd.putString(\".pyNote\", \"" + pgCategory.getString("pyNote").replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("\\n", "\\\\n")+ "\");\n");
	                            fua.addCode("\t\tpgAttachmentToAdd.putString(\".pyRelease\", \"" + pgCategory.getString("pyRelease")+ "\");\n");
	                            fua.addCode("\t\tpgAttachmentToAdd.putString(\".pyIsDone\", \"" + pgCategory.getString("pyIsDone")+ "\");\n");
	                            fua.addCode("\t\tpgAttachmentToAdd.putString(\".pyInventoryComplexity\", \"" + pgCategory.getString("pyInventoryComplexity")+ "\");\n");
	                            fua.addCode("\t\tpxResults.add(pgAttachmentToAdd);\n");
	                    	}
	                    }	                   
	                }
	                fua.addCode("}");
	            }
		}
	}
        }
        
        fua.addCode("\t\tClipboardProperty pxResultCount = pgAttachmentsList.getProperty(\".pxResultCount\");\n");
        fua.addCode("\t\tpxResultCount.setValue(" + attachmentCount + ");\n");
        
        fua.addCode("\t\t}\n");
        fua.addCode("\n");
        

    ClipboardProperty cpCreateView = pgCaseType.getIfPresent("pyCreateCaseView");
    ClipboardProperty cpPerformView = pgCaseType.getIfPresent("pyPerformCaseView");

    // GETVIEW exists only when both view properties are present. The emitted code picks the create
    // view when the pzIsCreateStage when rule is true, and the perform view otherwise.
    if (cpCreateView != null && cpPerformView != null)
    {
        ClipboardPage createViewPage = cpCreateView.getPageValue();
		ClipboardPage performViewPage = cpPerformView.getPageValue();      
		
    	 fua.addCode( "\t\telse if(purpose.equals(\"GETVIEW\"))\n");
         fua.addCode( "\t\t{\n");
         fua.addCode( "\t\t\t\tboolean isCreateStage = pega_rules_utilities.callWhen(tools, " + site$79("pzIsCreateStage") + ", myStepPage);\n");
         fua.addCode("\t\t\t\tif(isCreateStage)\n");
         fua.addCode("\t\t\t\t{\n");
         fua.addCode("\t\t\t\t\ttools.putParamValue(\"viewType\"," + site$80(createViewPage.getString("pyType")) +");\n");
         fua.addCode("\t\t\t\t\ttools.putParamValue(\"viewPurpose\"," + site$81(createViewPage.getString("pyLabel")) + ");\n");
         fua.addCode("\t\t\t\t}\n");
         fua.addCode("\t\t\t\telse\n");
         fua.addCode("\t\t\t\t{\n");
         fua.addCode("\t\t\t\t\ttools.putParamValue(\"viewType\"," + site$82(performViewPage.getString("pyType")) +");\n");
         fua.addCode("\t\t\t\t\ttools.putParamValue(\"viewPurpose\"," + site$83(performViewPage.getString("pyLabel")) + ");\n");
         fua.addCode("\t\t\t\t}\n");
         fua.addCode( "\t\t}\n");
    }



        // Emitted after the chain, so it runs for every purpose except where the emitted code
        // returned early, as in the ad hoc guard or GETMILESTONE with no primary page.
        fua.addCode( "\t\tLogTraceEvent(mCaseTypeHandle, purpose, \"CaseType End\");\n");
        fua.addCode( "\t\t\n");

        
        // From here on, addCode writes to the support section until restoreFocus, so the helper
        // methods emitted by the calls below land outside the body.
        fua.focusOnSupport();
        // START placeholder support section method
        
        pzUpdateCalculation(tools, aAssemblerContext);

        pzRecalculate(tools, aAssemblerContext);

        // fetchCaseCreationInfo is emitted under the same condition as the branches that call it.
        if(CaseTypeWithInitializationStage){
        fua.addCode( "\t\tprivate void fetchCaseCreationInfo() {\n");
        fua.addCode("\t\t\t\ttools.putParamValue(\"SkipNewHarness\",\"true\");\n");
        fua.addCode("\t\t\t\ttools.putParamValue(\"CaseTypeWithInitializationStage\",\"true\");\n");
        // CreatesTemporaryObject is fixed in from the definition's boolean at assembly time.
        fua.addCode("\t\t\t\ttools.putParamValue(\"CreatesTemporaryObject\",\"" + pgCaseType.getBoolean(".pyCreateTemporaryObject") +"\");\n");
        fua.addCode("\t\t\t\ttools.putParamValue(\"pyPurpose\",\"pyDefault\");\n");
        fua.addCode("\t\t\t\ttools.putParamValue(\"StartingModel\",\"pyDefault\");\n");
        if(!WorkPartiesRule.equals("")){
        	fua.addCode( "\t\t\t\ttools.putParamValue(\"WorkPartiesRule\", \"" + WorkPartiesRule + "\");\n");
        }
        fua.addCode( "\t\t}\n");
        }
        
       
        
        // noteKeys is passed on with whatever keys the earlier lookups left in it.
        pzStageMethods(tools, aAssemblerContext, noteKeys);
        
        pzCoverableFlows(tools, aAssemblerContext);        
        
        // END placeholder support section method
        fua.restoreFocus();
    }

	/**
	 * getRuleSetForUnqualifiedVersion reads elements 4 and 2 of this array.
	 */
	private static final String[] pzMetadataString = {"caseTypeMethodBody", "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODBODY #20200325T130221.184 GMT", "08-05-01", "20200529T114047.010 GMT", "Pega-ProcessEngine", "Final"};

	@Override
	public final String[] pzGetMetaData()
	{
		// Returns the shared static array itself, so every caller sees the same instance.
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// A fresh two-element array holding element 4 and then element 2 of the metadata.
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

	// Links the library call site on first use and caches it, or the linkage error, in its cell.
	private static String site$0(String value)
	{
		// Cell 0 holds this site's linked call site; a null cell means no thread has linked it
		// yet.
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				// The bootstrap receives the lookup, the name quote, the (String)String type, the
				// library name and the signature. If two threads race, keep stores only the first
				// result.
				linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the call's static type to be exactly (String)String, hence the
			// cast. Any throwable from the target, checked or not, is rethrown unchanged through
			// pass.
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Cell 1 caches the bootstrap handle shared by every site$N:
	 * IdyLibraryCallLinkageHandler.linkFunction, found as a static method of type$0. Reflective
	 * failures are turned into the matching LinkageError by failure and cached like any other
	 * error.
	 */
	private static MethodHandle handle$0()
	{
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", type$0()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage$.keep(1, null, Linkage$.failure(e));
			} catch (LinkageError e) {
				linked = Linkage$.keep(1, null, e);
			}
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Bootstrap shape: lookup, name and requested type, with the remaining static arguments in an
	 * Object[], returning a CallSite.
	 */
	private static MethodType type$0()
	{
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * (String)String, the type shared by the quote, unquote and quoteAndEscape sites.
	 */
	private static MethodType type$1()
	{
		Class<?>[] parameters = {String.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Quote site for the remote class name in GETREMOTESYSSETTINGS, cached in cell 2.
	 */
	private static String site$1(String value)
	{
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(2, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the remote starting flow, cached in cell 3.
	 */
	private static String site$2(String value)
	{
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(3, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Links findInPageList(String, String, ClipboardProperty), which returns an ArrayList of
	 * matching rows; cached in cell 4.
	 */
	private static ArrayList site$3(String first, String second, ClipboardProperty property)
	{
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "findInPageList", type$2(), "pega_rules_utilities", "findInPageList--(String,String,ClipboardProperty)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(4, null, e);
			}
		}
		try {
			return (ArrayList)((CallSite)linked.get()).getTarget().invokeExact(first, second, property);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * (String, String, ClipboardProperty)ArrayList, matching findInPageList.
	 */
	private static MethodType type$2()
	{
		Class<?>[] parameters = {String.class, String.class, ClipboardProperty.class};
		return MethodType.methodType(ArrayList.class, parameters);
	}

	/**
	 * Quote site for the source property name in remote-field rows; cell 5.
	 */
	private static String site$4(String value)
	{
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(5, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the target property name in remote-field rows; cell 6.
	 */
	private static String site$5(String value)
	{
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(6, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the page name in remote-field rows; cell 7.
	 */
	private static String site$6(String value)
	{
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(7, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the page class name in remote-field rows; cell 8.
	 */
	private static String site$7(String value)
	{
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(8, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * pzPageNameClean site used to build the param. destination for remote default values; cell 9.
	 */
	private static String site$8(PublicAPI tools, String pageName)
	{
		Linkage$ linked = Linkage$.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPageNameClean", type$3(), "pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(9, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(tools, pageName);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * (PublicAPI, String)String, matching pzPageNameClean.
	 */
	private static MethodType type$3()
	{
		Class<?>[] parameters = {PublicAPI.class, String.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Quote site for the remote harness name; cell 10.
	 */
	private static String site$9(String value)
	{
		Linkage$ linked = Linkage$.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(10, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Unquote site for the calculated property name; cell 11.
	 */
	private static String site$10(String value)
	{
		Linkage$ linked = Linkage$.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "unquote", type$1(), "pega_rules_default", "unquote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(11, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Unquote site for each calculation input's property name; cell 12.
	 */
	private static String site$11(String value)
	{
		Linkage$ linked = Linkage$.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "unquote", type$1(), "pega_rules_default", "unquote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(12, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the automatic-start when rule name; cell 13.
	 */
	private static String site$12(String value)
	{
		Linkage$ linked = Linkage$.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(13, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the manual-start when rule name; cell 14.
	 */
	private static String site$13(String value)
	{
		Linkage$ linked = Linkage$.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(14, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the flow type used in the security check; cell 15.
	 */
	private static String site$14(String value)
	{
		Linkage$ linked = Linkage$.cells.get(15);
		if (linked == null) {
			try {
				linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(15, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the flow type written on the result page; cell 16.
	 */
	private static String site$15(String value)
	{
		Linkage$ linked = Linkage$.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(16, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Unquote site for flow call parameter values; cell 17.
	 */
	private static String site$16(String value)
	{
		Linkage$ linked = Linkage$.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "unquote", type$1(), "pega_rules_default", "unquote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(17, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Links replaceAll from pega_rules_string with source, target and replacement strings; cell
	 * 18.
	 */
	private static String site$17(String source, String target, String replacement)
	{
		Linkage$ linked = Linkage$.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "replaceAll", type$4(), "pega_rules_string", "replaceAll--(String,String,String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(18, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(source, target, replacement);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * (String, String, String)String, matching replaceAll.
	 */
	private static MethodType type$4()
	{
		Class<?>[] parameters = {String.class, String.class, String.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Unquote site for stage optional-process parameter values; cell 19.
	 */
	private static String site$18(String value)
	{
		Linkage$ linked = Linkage$.cells.get(19);
		if (linked == null) {
			try {
				linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "unquote", type$1(), "pega_rules_default", "unquote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(19, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * replaceAll site for stage optional-process parameter values; cell 20.
	 */
	private static String site$19(String source, String target, String replacement)
	{
		Linkage$ linked = Linkage$.cells.get(20);
		if (linked == null) {
			try {
				linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "replaceAll", type$4(), "pega_rules_string", "replaceAll--(String,String,String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(20, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(source, target, replacement);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the auto-start when rule in AUTOSTARTFLOWS; cell 21.
	 */
	private static String site$20(String value)
	{
		Linkage$ linked = Linkage$.cells.get(21);
		if (linked == null) {
			try {
				linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(21, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for pyBaseClass on paramsPage; cell 22.
	 */
	private static String site$21(String value)
	{
		Linkage$ linked = Linkage$.cells.get(22);
		if (linked == null) {
			try {
				linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(22, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the circumstance value put on the temporary case page; cell 23.
	 */
	private static String site$22(String value)
	{
		Linkage$ linked = Linkage$.cells.get(23);
		if (linked == null) {
			try {
				linked = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(23, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for the circumstance property name on the temporary case page; cell 24.
	 */
	private static String site$23(String value)
	{
		Linkage$ linked = Linkage$.cells.get(24);
		if (linked == null) {
			try {
				linked = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(24, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for CircumProp on copied starting flows; cell 25.
	 */
	private static String site$24(String value)
	{
		Linkage$ linked = Linkage$.cells.get(25);
		if (linked == null) {
			try {
				linked = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(25, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for CircumValue on copied starting flows; cell 26.
	 */
	private static String site$25(String value)
	{
		Linkage$ linked = Linkage$.cells.get(26);
		if (linked == null) {
			try {
				linked = Linkage$.keep(26, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(26, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for pyBaseClass on newParamsPage in the no-list path; cell 27.
	 */
	private static String site$26(String value)
	{
		Linkage$ linked = Linkage$.cells.get(27);
		if (linked == null) {
			try {
				linked = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(27, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for CircumProp on flows from the no-list path; cell 28.
	 */
	private static String site$27(String value)
	{
		Linkage$ linked = Linkage$.cells.get(28);
		if (linked == null) {
			try {
				linked = Linkage$.keep(28, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), null);
			} catch (LinkageError e) {
				linked = Linkage$.keep(28, null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
		} catch (Throwable e) {
			throw Linkage$.pass(e);
		}
	}

	/**
	 * Quote site for CircumValue on flows from the no-list path; cell 29.
	 */
	private static String site$28(String input) {
		Linkage$ cell = Linkage$.cells.get(29);
		if (cell == null) {
			// fault stays null here, so a successful link stores no error and get returns the call
			// site.
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(29, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * pzPageNameClean site that builds the ChildPage parameter name in PROPAGATE; cell 30.
	 */
	private static String site$29(PublicAPI api, String pageName) {
		Linkage$ cell = Linkage$.cells.get(30);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(30, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPageNameClean", type$3(), "pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(30, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(api, pageName);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * (ClipboardProperty, String, String, PublicAPI, ClipboardPage)void, matching
	 * pzPropagatePropCode.
	 */
	private static MethodType type$5() {
		Class<?>[] types = new Class[5];
		types[0] = ClipboardProperty.class;
		types[1] = String.class;
		types[2] = String.class;
		types[3] = PublicAPI.class;
		types[4] = ClipboardPage.class;
		MethodType type = MethodType.methodType(void.class, types);
		return type;
	}

	/**
	 * pzPropagatePropCode site for a circumstanced row, called with the row's properties, class
	 * name, circumstance value, API and assembler context; it returns nothing. Cell 31.
	 */
	private static void site$30(ClipboardProperty property, String sourcePage, String destinationPage, PublicAPI api, ClipboardPage clipboard) {
		Linkage$ cell = Linkage$.cells.get(31);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPropagatePropCode", type$5(), "pega_processengine_casetypefua", "pzPropagatePropCode--(ClipboardP879f53c5c4ad19556b6d3b98f90c6c39"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(31, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(property, sourcePage, destinationPage, api, clipboard);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * pzPropagatePropCode site for a base row reached without any circumstanced branch; cell 32.
	 */
	private static void site$31(ClipboardProperty property, String sourcePage, String destinationPage, PublicAPI api, ClipboardPage clipboard) {
		Linkage$ cell = Linkage$.cells.get(32);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(32, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPropagatePropCode", type$5(), "pega_processengine_casetypefua", "pzPropagatePropCode--(ClipboardP879f53c5c4ad19556b6d3b98f90c6c39"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(32, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(property, sourcePage, destinationPage, api, clipboard);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * pzPropagatePropCode site for a base row inside the final else; cell 33.
	 */
	private static void site$32(ClipboardProperty property, String sourcePage, String destinationPage, PublicAPI api, ClipboardPage clipboard) {
		Linkage$ cell = Linkage$.cells.get(33);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(33, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPropagatePropCode", type$5(), "pega_processengine_casetypefua", "pzPropagatePropCode--(ClipboardP879f53c5c4ad19556b6d3b98f90c6c39"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(33, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(property, sourcePage, destinationPage, api, clipboard);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * pzPageNameClean site for base-only classes in PROPAGATE; cell 34.
	 */
	private static String site$33(PublicAPI api, String pageName) {
		Linkage$ cell = Linkage$.cells.get(34);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(34, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPageNameClean", type$3(), "pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(34, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(api, pageName);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * pzPropagatePropCode site for base-only classes; cell 35.
	 */
	private static void site$34(ClipboardProperty property, String sourcePage, String destinationPage, PublicAPI api, ClipboardPage clipboard) {
		Linkage$ cell = Linkage$.cells.get(35);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(35, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPropagatePropCode", type$5(), "pega_processengine_casetypefua", "pzPropagatePropCode--(ClipboardP879f53c5c4ad19556b6d3b98f90c6c39"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(35, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(property, sourcePage, destinationPage, api, clipboard);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for the status value opening the milestone chain; cell 36.
	 */
	private static String site$35(String input) {
		Linkage$ cell = Linkage$.cells.get(36);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(36, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(36, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for status values in later else-if arms; cell 37.
	 */
	private static String site$36(String input) {
		Linkage$ cell = Linkage$.cells.get(37);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(37, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(37, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for the milestone group name assigned to CurrentMilestone; cell 38.
	 */
	private static String site$37(String input) {
		Linkage$ cell = Linkage$.cells.get(38);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(38, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(38, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for status group rows in STATUSCATEGORIES; cell 39.
	 */
	private static String site$38(String input) {
		Linkage$ cell = Linkage$.cells.get(39);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(39, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(39, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * quoteAndEscape site for the circumstance value in GETCIRCUMSTANCEKEY; cell 40.
	 */
	private static String site$39(String input) {
		Linkage$ cell = Linkage$.cells.get(40);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(40, Linkage$.site(handle$0(), MethodHandles.lookup(), "quoteAndEscape", type$1(), "pega_rules_default", "quoteAndEscape--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(40, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * quoteAndEscape site for the circumstance date in GETCIRCUMSTANCEKEY; cell 41.
	 */
	private static String site$40(String input) {
		Linkage$ cell = Linkage$.cells.get(41);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(41, Linkage$.site(handle$0(), MethodHandles.lookup(), "quoteAndEscape", type$1(), "pega_rules_default", "quoteAndEscape--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(41, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * pzPageNameClean site for class names compared in GETAUTOSTARTOPTION; cell 42.
	 */
	private static String site$41(PublicAPI api, String pageName) {
		Linkage$ cell = Linkage$.cells.get(42);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(42, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzPageNameClean", type$3(), "pega_processengine_workutilities", "pzPageNameClean--(PublicAPI,String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(42, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(api, pageName);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * (ClipboardPage, String, ParameterPage)void, matching callActivity.
	 */
	private static MethodType type$6() {
		Class<?>[] types = new Class[3];
		types[0] = ClipboardPage.class;
		types[1] = String.class;
		types[2] = ParameterPage.class;
		MethodType type = MethodType.methodType(void.class, types);
		return type;
	}

	/**
	 * callActivity site that runs pzGetActivatorListFromDep for GETCREATEDEPENDENCIES at assembly
	 * time; cell 43.
	 */
	private static void site$42(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(43);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(43, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(43, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * callActivity site for GETCOMPLETEDEPENDENCIES; cell 44.
	 */
	private static void site$43(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(44);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(44, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(44, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * callActivity site for HASCREATEDEPENDENCIES; cell 45.
	 */
	private static void site$44(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(45);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(45, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(45, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * callActivity site for HASCOMPLETEDEPENDENCIES; cell 46.
	 */
	private static void site$45(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(46);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(46, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(46, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * callActivity site for HASSTATUSDEPENDENCIES; cell 47.
	 */
	private static void site$46(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(47);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(47, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(47, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * callActivity site for GETSTATUSDEPENDENCIES; cell 48.
	 */
	private static void site$47(ClipboardPage clipboard, String activityName, ParameterPage parameters) {
		Linkage$ cell = Linkage$.cells.get(48);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(48, Linkage$.site(handle$0(), MethodHandles.lookup(), "callActivity", type$6(), "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(48, null, error);
			}
		}
		try {
			((CallSite) cell.get()).getTarget().invokeExact(clipboard, activityName, parameters);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for pyClass in GETCOVERABLEWORKTYPEINFO rows; cell 49.
	 */
	private static String site$48(String input) {
		Linkage$ cell = Linkage$.cells.get(49);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(49, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(49, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for the short class name; cell 50.
	 */
	private static String site$49(String input) {
		Linkage$ cell = Linkage$.cells.get(50);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(50, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(50, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for the circumstance value; cell 51.
	 */
	private static String site$50(String input) {
		Linkage$ cell = Linkage$.cells.get(51);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(51, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(51, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for the circumstance property; cell 52.
	 */
	private static String site$51(String input) {
		Linkage$ cell = Linkage$.cells.get(52);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(52, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(52, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for the manual start setting; cell 53.
	 */
	private static String site$52(String input) {
		Linkage$ cell = Linkage$.cells.get(53);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(53, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(53, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for the when rule name; cell 54.
	 */
	private static String site$53(String input) {
		Linkage$ cell = Linkage$.cells.get(54);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(54, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(54, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for related class names in GETRELATEDCLASSESINFO; cell 55.
	 */
	private static String site$54(String input) {
		Linkage$ cell = Linkage$.cells.get(55);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(55, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(55, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

	/**
	 * Quote site for the attachment category in GETATTACHMENTDETAILS; cell 56.
	 */
	private static String site$55(String input) {
		Linkage$ cell = Linkage$.cells.get(56);
		if (cell == null) {
			LinkageError fault = null;
			try {
				cell = Linkage$.keep(56, Linkage$.site(handle$0(), MethodHandles.lookup(), "quote", type$1(), "pega_rules_default", "quote--(String)"), fault);
			} catch (LinkageError error) {
				cell = Linkage$.keep(56, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(input);
		} catch (Throwable throwable) {
			throw Linkage$.pass(throwable);
		}
	}

  /**
   * Quote site for pyIsRequired; cell 57.
   */
  private static String site$56 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 57 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 57,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 57, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for pyAttachCategoryKey; cell 58.
   */
  private static String site$57 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 58 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 58,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 58, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for pyType; cell 59.
   */
  private static String site$58 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 59 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 59,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 59, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for pyAutoAttach; cell 60.
   */
  private static String site$59 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 60 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 60,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 60, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for pyLabel; cell 61.
   */
  private static String site$60 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 61 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 61,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 61, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for pyReferencePath; cell 62.
   */
  private static String site$61 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 62 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 62,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 62, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for pxCreateDateTime; cell 63.
   */
  private static String site$62 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 63 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 63,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 63, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for pxCreateOpName; cell 64.
   */
  private static String site$63 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 64 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 64,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 64, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for pxObjClass; cell 65.
   */
  private static String site$64 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 65 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 65,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 65, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for pxCreateSystemID; cell 66.
   */
  private static String site$65 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 66 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 66,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 66, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for pxCreateOperator; cell 67.
   */
  private static String site$66 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 67 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 67,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 67, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the federated target property name; cell 68.
   */
  private static String site$67 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 68 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 68,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 68, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Unquote site for the email subject; cell 69.
   */
  private static String site$68 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 69 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 69,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "unquote",
            type$1(), "pega_rules_default", "unquote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 69, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * replaceAll site for the email subject; cell 70.
   */
  private static String site$69 ( String source, String target, String replacement )
  {
    Linkage$ h = Linkage$.cells.get( 70 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 70,
          Linkage$.site( handle$0(), MethodHandles.lookup(),
            "replaceAll", type$4(), "pega_rules_string",
            "replaceAll--(String,String,String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 70, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( source, target, replacement );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the prediction purpose; cell 71.
   */
  private static String site$70 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 71 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 71,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 71, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the prediction class name; cell 72.
   */
  private static String site$71 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 72 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 72,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 72, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the prediction outcome; cell 73.
   */
  private static String site$72 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 73 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 73,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 73, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the prediction response; cell 74.
   */
  private static String site$73 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 74 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 74,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 74, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the prediction objective; cell 75.
   */
  private static String site$74 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 75 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 75,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 75, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * quoteAndEscape site for a persona channel's note; cell 76.
   */
  private static String site$75 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 76 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 76,
          Linkage$.site( handle$0(), MethodHandles.lookup(),
            "quoteAndEscape", type$1(), "pega_rules_default",
            "quoteAndEscape--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 76, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * quoteAndEscape site for a persona's own note; cell 77.
   */
  private static String site$76 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 77 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 77,
          Linkage$.site( handle$0(), MethodHandles.lookup(),
            "quoteAndEscape", type$1(), "pega_rules_default",
            "quoteAndEscape--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 77, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * quoteAndEscape site for a data object system's note; cell 78.
   */
  private static String site$77 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 78 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 78,
          Linkage$.site( handle$0(), MethodHandles.lookup(),
            "quoteAndEscape", type$1(), "pega_rules_default",
            "quoteAndEscape--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 78, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * quoteAndEscape site for a data object's own note; cell 79.
   */
  private static String site$78 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 79 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 79,
          Linkage$.site( handle$0(), MethodHandles.lookup(),
            "quoteAndEscape", type$1(), "pega_rules_default",
            "quoteAndEscape--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 79, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the fixed when rule name pzIsCreateStage in GETVIEW; cell 80.
   */
  private static String site$79 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 80 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 80,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 80, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the create view's pyType; cell 81.
   */
  private static String site$80 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 81 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 81,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 81, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the create view's pyLabel; cell 82.
   */
  private static String site$81 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 82 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 82,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 82, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the perform view's pyType; cell 83.
   */
  private static String site$82 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 83 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 83,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 83, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * Quote site for the perform view's pyLabel; cell 84.
   */
  private static String site$83 ( String text )
  {
    Linkage$ h = Linkage$.cells.get( 84 );
    if ( h == null )
      try
      {
        h = Linkage$.keep( 84,
          Linkage$.site( handle$0(), MethodHandles.lookup(), "quote",
            type$1(), "pega_rules_default", "quote--(String)" ),
          null);
      }
      catch (LinkageError e)
      {
        h = Linkage$.keep( 84, null, e );
      }

    try
    {
      return (String) ((CallSite) h.get()).getTarget().invokeExact( text );
    }
    catch (Throwable t)
    {
      throw Linkage$.pass( t );
    }
  }

  /**
   * One immutable record per call site, holding either the linked object or the LinkageError met
   * while linking, never replaced once stored.
   */
  private static final class Linkage$
  {
    /**
     * 85 cells: cell 0 for site$0, cell 1 for the bootstrap handle, and cell n+1 for site$n, up to
     * cell 84 for site$83.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(85);
    final Object value;
    final LinkageError error;

    Linkage$ ( Object v, LinkageError e )
    {
      value = v;
      error = e;
    }

    /**
     * compareAndSet only fills an empty cell, so when threads race the first stored record wins
     * and every caller gets that record back, success or failure alike.
     */
    static Linkage$ keep ( int i, Object v, LinkageError e )
    {
      cells.compareAndSet( i, null, new Linkage$( v, e ) );
      return cells.get( i );
    }

    /**
     * Rethrows a stored error on every call, so a failed link fails each later use the same way
     * without linking again.
     */
    Object get ()
    {
      if ( error != null )
        throw error;
      return value;
    }

    /**
     * Invokes the bootstrap with the lookup, name, type and static arguments, and checks that the
     * result is a CallSite whose target type equals the requested type in args[2]. Errors pass
     * through unchanged; any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site ( MethodHandle bsm, Object... args )
    {
      try
      {
        Object r = bsm.invokeWithArguments( args );
        if ( !(r instanceof CallSite) )
          throw new ClassCastException();
        if ( !((CallSite) r).getTarget().type().equals( args[2] ) )
          throw new WrongMethodTypeException();
        return r;
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable t)
      {
        throw new BootstrapMethodError( t );
      }
    }

    /**
     * Requires a bootstrap whose first of at least two parameters is a Lookup; the bootstrap's
     * result is passed through an identity handle of the class in args[2], which converts it to
     * that type.
     */
    static Object constant ( MethodHandle bsm, Object... args )
    {
      try
      {
        if ( bsm.type().parameterCount() < 2 ||
             bsm.type().parameterType( 0 ) != MethodHandles.Lookup.class )
          throw new BootstrapMethodError();
        return MethodHandles.identity( (Class<?>) args[2] ).invoke(
                 bsm.invokeWithArguments( args ) );
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable t)
      {
        throw new BootstrapMethodError( t );
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError: a LinkageError cause is returned as
     * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException give
     * their error counterparts and anything else IncompatibleClassChangeError. The cause is the
     * original cause, or the exception itself when it has none.
     */
    static LinkageError failure ( ReflectiveOperationException roe )
    {
      if ( roe.getCause() instanceof LinkageError )
        return (LinkageError) roe.getCause();
      LinkageError e = new IncompatibleClassChangeError( roe.getMessage() );
      if ( roe instanceof IllegalAccessException )
        e = new IllegalAccessError( roe.getMessage() );
      if ( roe instanceof NoSuchMethodException )
        e = new NoSuchMethodError( roe.getMessage() );
      if ( roe instanceof NoSuchFieldException )
        e = new NoSuchFieldError( roe.getMessage() );
      e.initCause( roe.getCause() == null ? roe : roe.getCause() );
      return e;
    }

    /**
     * Throws its argument unchanged; since T is inferred as an unchecked type at each call,
     * checked throwables escape without a throws clause. It never returns, and its return type
     * lets callers write throw pass(e).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass ( Throwable t ) throws T
    {
      throw (T) t;
    }
  }
}
