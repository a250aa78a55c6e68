/*
 * Appends the Java source text of a private boolean method, EvaluateConnector, to a
 * FirstUseAssembler's support section, one source line per addToSupport call, in the order the
 * lines must appear. The emitter is exposed through the Function interface, so a caller runs it by
 * passing the assembler as the only argument. The emitted method chooses a branch by connector
 * type, compared case-insensitively. ALWAYS and ELSE yield true, STATUS compares against the
 * flow's last activity status, PERCENTAGE tests a random number against a range, WHEN evaluates a
 * condition record, and any other type yields true. The emitted text uses names such as
 * currentFlow, tools, pega, bDraftMode and connectorFlowProblem, so it only compiles where those
 * are in scope.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class EvaluateConnector_080101__2920144313714981969 extends pega_processengine_flowfua implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

    
    /**
     * aoArgs[0] must be a FirstUseAssembler, or the cast throws ClassCastException. The emitter
     * produces no value, so null is returned.
     */
    public Object invoke(Object[] aoArgs) throws Exception
    {
        EvaluateConnector08_01_01((FirstUseAssembler)aoArgs[0]);
        return null;
    }

    /**
     * The tabs and \n inside each literal give the emitted indentation and line breaks, so the
     * order of these calls is the order of the emitted source.
     */
    public static final void EvaluateConnector08_01_01(FirstUseAssembler oFUA) 
    {
        oFUA.addToSupport("	private boolean EvaluateConnector(String connectorType, String connectorValue, ClipboardPage useAsPrimPage)\n");
        oFUA.addToSupport("	{\n");
        oFUA.addToSupport("		if (connectorType.equalsIgnoreCase(\"ALWAYS\") || connectorType.equalsIgnoreCase(\"ELSE\"))\n");
        oFUA.addToSupport("		{\n");
        oFUA.addToSupport("			return true;\n");
        oFUA.addToSupport("		}\n");
        oFUA.addToSupport("		else if (connectorType.equalsIgnoreCase(\"STATUS\"))\n");
        oFUA.addToSupport("		{\n");
        // STATUS matches when connectorValue equals currentFlow's .pxLastActivityStatus, ignoring
        // case.
        oFUA.addToSupport("			return connectorValue.equalsIgnoreCase(currentFlow.getString(\".pxLastActivityStatus\"));\n");
        oFUA.addToSupport("		}\n");
        oFUA.addToSupport("		else if (connectorType.equalsIgnoreCase(\"PERCENTAGE\"))\n");
        oFUA.addToSupport("		{\n");
        // Both bounds are inclusive and the value is split at its first '-'. With connectorValue
        // "10-40", a pyRandomNumber of 10 or 40 gives true and 41 gives false.
        oFUA.addToSupport("			int random = useAsPrimPage.getInteger(\"pyRandomNumber\");\n");
        oFUA.addToSupport("			String rangeStart = pega_rules_string.whatComesBeforeFirst(connectorValue, '-');\n");
        oFUA.addToSupport("			int rangeStartVal = Integer.parseInt(rangeStart);\n");
        oFUA.addToSupport("			String rangeEnd = pega_rules_string.whatComesAfterFirst(connectorValue, '-');\n");
        oFUA.addToSupport("			int rangeEndVal = Integer.parseInt(rangeEnd);\n");
        oFUA.addToSupport("			return (random >= rangeStartVal) && (random <= rangeEndVal);\n");
        oFUA.addToSupport("		}\n");
        oFUA.addToSupport("		else if (connectorType.equalsIgnoreCase(\"WHEN\"))\n");
        oFUA.addToSupport("		{\n");
        oFUA.addToSupport("			// First create a new parameter page for this when\n");
        // The parameter page is built before the literal true/false shortcut, so it is created
        // even when connectorValue is one of those literals.
        oFUA.addToSupport("			ParameterPage newParamsPage = createNewParamsPage(currentFlow.getString(\".pyLastFlowStep\"));\n");
        oFUA.addToSupport("			\n");
        oFUA.addToSupport("			if (connectorValue.equalsIgnoreCase(\"true\"))\n");
        oFUA.addToSupport("				return true;\n");
        oFUA.addToSupport("			else if (connectorValue.equalsIgnoreCase(\"false\"))\n");
        oFUA.addToSupport("				return false;\n");
        oFUA.addToSupport("			\n");
        oFUA.addToSupport("			// call a Rule-Obj-When record\n");
        oFUA.addToSupport("			boolean retVal = false;\n");
        // The pushed frame is popped in the finally block on every path, including the early
        // return false in the catch blocks. Because that finally block itself returns retVal, the
        // method's result is retVal, which stays false whenever evaluateWhen threw.
        oFUA.addToSupport("			PRStackFrame frame = pega.pushStackFrame(\"ProcessWhenConnector\", newParamsPage, useAsPrimPage, false, false);\n");
        oFUA.addToSupport("			try\n");
        oFUA.addToSupport("			{\n");
        oFUA.addToSupport("				StringMap params = new HashStringMap();\n");
        oFUA.addToSupport("				params.putString(\"pxObjClass\", \"Rule-Obj-When\");\n");
        oFUA.addToSupport("				params.putString(\"pyClassName\", useAsPrimPage.getClassName());\n");
        oFUA.addToSupport("				params.putString(\"pyBlockName\", connectorValue);\n");
        oFUA.addToSupport("				retVal = tools.evaluateWhen(params);\n");
        oFUA.addToSupport("			}\n");
        oFUA.addToSupport("			catch (PRRuntimeError e)\n");
        oFUA.addToSupport("			{\n");
        // When the GetNavigationPath parameter is exactly "true", a failure only yields false.
        // Otherwise the flow is sent to a draft-mode or problem flow and connectorFlowProblem is
        // set.
        oFUA.addToSupport("				String getNavigationPath = tools.getParamValue(\"GetNavigationPath\");\n");
        oFUA.addToSupport("				if (getNavigationPath != null && getNavigationPath.equals(\"true\"))\n");
        oFUA.addToSupport("					return false;\n");
        oFUA.addToSupport("				else\n");
        oFUA.addToSupport("				{\n");
        // Only an IndeterminateConditionalException raised while bDraftMode is set goes to
        // DraftModeFlow. Every other PRRuntimeError goes to ProblemFlow.
        oFUA.addToSupport("					if (e instanceof com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException && bDraftMode)\n");
        oFUA.addToSupport("						DraftModeFlow(\"DraftModeChoice\", currentFlow.getString(\".pyLastFlowStep\"));\n");
        oFUA.addToSupport("					else\n");
        oFUA.addToSupport("						ProblemFlow(e, currentFlow.getString(\".pyLastFlowStep\"));\n");
        oFUA.addToSupport("					connectorFlowProblem = true;\n");
        oFUA.addToSupport("				}\n");
        oFUA.addToSupport("			}\n");
        oFUA.addToSupport("			catch (RuntimeException e)\n");
        oFUA.addToSupport("			{\n");
        oFUA.addToSupport("				String getNavigationPath = tools.getParamValue(\"GetNavigationPath\");\n");
        oFUA.addToSupport("				if (getNavigationPath != null && getNavigationPath.equals(\"true\"))\n");
        oFUA.addToSupport("					return false;\n");
        oFUA.addToSupport("				else\n");
        oFUA.addToSupport("				{\n");
        oFUA.addToSupport("					ProblemFlow(e, currentFlow.getString(\".pyLastFlowStep\"));\n");
        oFUA.addToSupport("					connectorFlowProblem = true;\n");
        oFUA.addToSupport("				}\n");
        oFUA.addToSupport("			}\n");
        oFUA.addToSupport("			\n");
        oFUA.addToSupport("			finally\n");
        oFUA.addToSupport("			{\n");
        oFUA.addToSupport("				pega.popStackFrame(frame, false);\n");
        oFUA.addToSupport("				return retVal;\n");
        oFUA.addToSupport("			}\n");
        oFUA.addToSupport("		}\n");
        oFUA.addToSupport("		else\n");
        oFUA.addToSupport("		{\n");
        oFUA.addToSupport("			// not one of our standard types, just return true\n");
        oFUA.addToSupport("			return true;\n");
        oFUA.addToSupport("		}\n");
        oFUA.addToSupport("	}\n");
        oFUA.addToSupport("	\n");
    }

    /**
     * getRuleSetForUnqualifiedVersion reads entries 2 and 4 of this array, so their positions must
     * stay fixed.
     */
    private static final String[] pzMetadataString = {"EvaluateConnector","RULE-UTILITY-FUNCTION FLOWFUA EVALUATECONNECTOR #20180713T133137.644 GMT","08-01-01","20180713T133137.644 GMT","Pega-ProcessEngine","Final"};

    /**
     * Returns the shared static array itself, not a copy.
     */
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    /**
     * Builds a new two-element array on each call, holding metadata entry 4 followed by entry 2.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{pzMetadataString[4],pzMetadataString[2]};
    }
}
