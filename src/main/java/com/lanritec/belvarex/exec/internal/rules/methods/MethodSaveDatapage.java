/*
 * Generates Java for a Save-DataPage step, which calls the save-data-page API on a named data page
 * with a parameter page built from the step's other named parameters. The data page definition is
 * resolved first. When it is rejected, an error message is attached to the DataPage parameter and
 * a comment is emitted; at runtime a PRRuntimeException is then thrown, while at edit time
 * generation just ends. Otherwise the WriteNow expression, the parameter-page code from
 * addParametersCode and a guarded save call are appended in that order.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;

/**
 * MethodSaveDatapage - step method for Save-DataPage
 */

public class MethodSaveDatapage implements ExecuteStepMethod {
    public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodSaveDatapage.java 0 2019-10-10 14:59:03Z - $");

    /**
     * Step parameters whose names match any of these three, ignoring case, are controls of the
     * step itself and are skipped when collecting data page parameter values.
     */
    private static final String PY_TEMP_PLACE_HOLDER = "pyTempPlaceHolder";
    public static final String WRITE_NOW = "WriteNow";
    public static final String DATA_PAGE = "DataPage";

    // execute method
    public void executeActivityMethod( ActivityAssemblerContext aContext )
    {
        FirstUseAssembler aFUA = aContext.mFUA;

        if(aFUA.isEditing())
        {
            // At edit time a missing required parameter ends generation before the data page
            // lookup, so no code is emitted for the step.
            if(!ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName))
            {
                return ;
            }
        }

        DeclarativePageDefinition dpDef = getDataPageDefinition(aContext);
        // A null definition has already attached its message and emitted a comment; only at
        // runtime is this escalated to an exception.
        if(dpDef == null)
        {
            if(!aFUA.isEditing())
            {
                //Throw runtime exception
                ClipboardProperty dataPageProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty(DATA_PAGE);
                String nameOfDPToSave = dataPageProp.getStringValue();
                throw new PRRuntimeException("Data page does not exist with name "+nameOfDPToSave);
            }
            return;
        }

        ClipboardProperty writeNowRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(WRITE_NOW);
        String writenow = writeNowRef.getStringValue();
        // WriteNow is pasted as raw Java source, so its value must be a boolean expression that
        // compiles in the generated code.
        aFUA.addCode("\nboolean bWriteNow = "+writenow+";\n");
        // The page is declared null first so the save call still compiles when addParametersCode
        // emits nothing; a data page without parameters is then saved with a null parameter page.
        aFUA.addCode("\nParameterPage sdpParameterPage = null;\n");
        addParametersCode(aContext, dpDef);
        aFUA.addCode("try {\n");
        aFUA.addCode("  //Calling Save data page api\n");
        aFUA.addCode("  pega.saveDataPage(\""+dpDef.getPageName()+"\" , sdpParameterPage,bWriteNow);\n");
        // A save failure is logged and its message is added to the step page instead of being
        // propagated.
        aFUA.addCode("} catch (PRRuntimeException pre) {\n");
        aFUA.addCode("  oLog.error(\"Save-DataPage failed.\", pre);\n");
        aFUA.addCode("  myStepPage.addMessage(pre.getMessage());\n");
        aFUA.addCode("}\n");
    }

    private void addParametersCode(ActivityAssemblerContext aContext, DeclarativePageDefinition dpDef)
    {
        if(dpDef.getParameters().isEmpty())
        {
            //No parameters for data page found, so no parameter page code is generated.
            return;
        }
        // inputPP exists only at generation time as a lookup from parameter name to the Java
        // expression text of its value; it never appears in the generated code.
        ParameterPage inputPP = new ParameterPage();
        //Iterate through each property and add to the parm page.
        String paramName = null;
        ClipboardProperty paramValueProp = null;
        CodeGenerator paramValueCode = null;
        ClipboardPage dpParamsPage = aContext.mCurrentStepContext.mStepNamedParm;
        Iterator ppItr = dpParamsPage.keySet().iterator();
        while (ppItr.hasNext())
        {
            paramName = (ppItr.next()).toString();
            if(paramName.equalsIgnoreCase(WRITE_NOW) || paramName.equalsIgnoreCase(PY_TEMP_PLACE_HOLDER) || paramName.equalsIgnoreCase(DATA_PAGE))
            {
                continue;
            }
            paramValueProp = dpParamsPage.getProperty(paramName);
            // Only properties whose mode is 's' are converted; any other property is left out of
            // the lookup and is treated as having no value below.
            if (paramValueProp.getMode() == 's')
            {
                paramValueCode = aContext.mFUA.getStringForExpression(paramValueProp.getStringValue(), paramValueProp, true);
                inputPP.putString(paramName, paramValueCode.getTertiary());
            }

        }

        aContext.mFUA.addCode("// Building parameter page required for saving it.\n");
        aContext.mFUA.addCode("sdpParameterPage = new ParameterPage();\n");
        String paramValue = null;
        // The loop follows the parameters declared by the definition, so step parameters the data
        // page does not declare are ignored. Index 0 of each details array is the name, and index
        // 2 is parsed as an integer where -1 marks a required parameter.
        for (String[] dpParamDetails : dpDef.getParameterDetails())
        {
            paramName = dpParamDetails[0];
            paramValue = inputPP.getString(paramName);
            // An expression that is exactly the empty literal "" is held back from this branch so
            // an empty required value gets reported. For example, a required parameter with value
            // "" reaches the -1 check, while an optional one falls through to the last branch and
            // is still written.
            if(paramValue != null && !paramValue.trim().equals("\"\""))
            {
                aContext.mFUA.addCode("sdpParameterPage.putString(\""+paramName+"\", "+paramValue+");\n");
            }
            else if(dpParamDetails[2] != null && Integer.parseInt(dpParamDetails[2]) == -1 ) // required parameter without a value
            {
                // A missing required value yields a message on the DataPage parameter and a
                // comment in the generated code. No putString is emitted for it, and the loop goes
                // on with the remaining parameters.
                ClipboardProperty dataPageProperty = aContext.mCurrentStepContext.mStepNamedParm.getProperty(DATA_PAGE);
                // pzParameter Required For Data Page parameterName DataPageName
                String errMsg = String.format("Parameter '%s' is required for data page '%s'", paramName, dataPageProperty.getStringValue());
                dataPageProperty.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzParameter Required For Data Page\t" + paramName + "\t" + dataPageProperty.getStringValue());
                aContext.mFUA.addCode(String.format("/* %s */\n",errMsg));
            }
            else if(paramValue != null && paramValue.trim().equals("\"\""))
            {
                aContext.mFUA.addCode("sdpParameterPage.putString(\""+paramName+"\", "+paramValue+");\n");
            }
        }
    }

    /**
     * Accepts only a name the declarative page directory knows whose definition exists for the
     * current thread, has thread or requestor scope, and is savable. On any other path it attaches
     * the invalid-name message, emits the same text as a comment and returns null.
     */
    private DeclarativePageDefinition getDataPageDefinition(ActivityAssemblerContext aContext)
    {
        DeclarativePageDefinition dpDef = null;

        //In edit (Assembly/Validation time) or runtime, we just need to assert the data page is present.
        //starting with checking if it is known data page or not.

        ClipboardProperty dataPageProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty(DATA_PAGE);
        String nameOfDPToSave = dataPageProp.getStringValue();

        if(PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(nameOfDPToSave))
        {
            PRThread currThread = aContext.mFUA.getThread();
            // The assembler's thread is cast to IPRThread to reach getDataPageDefinitionIfExists;
            // the directory check before it keeps unknown names from reaching this lookup.
            dpDef = ((IPRThread) currThread).getDataPageDefinitionIfExists(nameOfDPToSave);
            if(dpDef != null && (dpDef.getScope() == DeclarativePageConstantsAPI.Scope.thread ||  dpDef.getScope() == DeclarativePageConstantsAPI.Scope.requestor) && dpDef.isDataPageSavable())
            {
                return dpDef;
            }
        }
        String errMsg = String.format("%s : Invalid data page name '%s'. Only Savable data pages can be saved using this method" ,aContext.mCurrentStepContext.mStepMethodName, nameOfDPToSave);
        dataPageProp.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid SaveDataPage Name\t" + aContext.mCurrentStepContext.mStepMethodName + "\t" + nameOfDPToSave);
        aContext.mFUA.addCode(String.format("/* %s */\n",errMsg));
        return null;
    }
}
