/*
 * Writes Java source text for a navigation rule into a FirstUseAssembler: text passed to addCode
 * goes into the main body, and text passed to addToSupport goes into helper methods. invoke
 * unpacks a ten-element argument array and forwards it to pzProcess08_01_01. That method advances
 * a shared "globalPageIndex" parameter on tools and writes setup code only on the first call. It
 * then either handles one child node, when calledFromChildNode is "true", or walks the pyElements
 * of navPage, writing one private method per element plus a call to it. Each node goes to an
 * inherited helper chosen by its pyType.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.runtime.Function;

public class pzProcess_080101__4928027395790491243 extends pega_uiengine_navigationfua implements Function
  {
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_navigationfua.class);
    @Override
    public Object invoke(Object pegaUsage_aArgs[]) throws Exception {
        // The casts follow the fixed argument order of pzProcess08_01_01. A shorter array or a
        // wrong element type throws here, and a null seventh element fails when the Integer is
        // unboxed to int. The method returns null because all of its output goes into the
        // assembler.
        pzProcess08_01_01((String)pegaUsage_aArgs[0],(String)pegaUsage_aArgs[1],(com.lanritec.belvarex.pub.clipboard.ClipboardPage)pegaUsage_aArgs[2],(String)pegaUsage_aArgs[3],(com.lanritec.belvarex.pub.generator.FirstUseAssembler)pegaUsage_aArgs[4],(com.lanritec.belvarex.pub.runtime.PublicAPI)pegaUsage_aArgs[5],(Integer)pegaUsage_aArgs[6],(String)pegaUsage_aArgs[7],(String)pegaUsage_aArgs[8],(String)pegaUsage_aArgs[9]);
        return null;
    }

    /**
     *  <p>This function assembles Java code for a Function-type Rule.</p>
     *
     *  @param Class
     *  @param Name
     *  @param navPage
     *  @param PageName
     *  @param fua
     *  @param tools
     *  @param aCircumstanceCount   the number of circumstanced variants in this set
     *  @param calledFromChildNode
     *  @param parentPage   can be outputPage or actionPageX/actionPageList based on context.
     *  @param isParentReference
     */
    public static final void pzProcess08_01_01(String Class,String Name,com.lanritec.belvarex.pub.clipboard.ClipboardPage navPage,String PageName,com.lanritec.belvarex.pub.generator.FirstUseAssembler fua,com.lanritec.belvarex.pub.runtime.PublicAPI tools,int aCircumstanceCount,String calledFromChildNode,String parentPage,String isParentReference)
    {
        // Marks this function instance as used in the assembler, keyed by object class, library
        // name and function name.
        com.lanritec.belvarex.pub.util.StringMap instanceKeys = new com.lanritec.belvarex.pub.util.HashStringMap();
        instanceKeys.putString("pxObjClass","Rule-Utility-Function");
        instanceKeys.putString("pyLibraryName","NavigationFUA");
        instanceKeys.putString("pyFunctionName","pzProcess");
        fua.noteInstanceUsed(instanceKeys);
        // Keeps method names distinct across circumstanced variants. For example,
        // aCircumstanceCount 2 gives "_circum2", so the node with index 3 produces
        // method3_circum2.
        String circumSuffix = "_circum" + aCircumstanceCount;
        // pageName is never reassigned below and is passed to every helper as it stands.
        String pageName=null;
        // Each call advances the shared counter before anything else, so the check below can tell
        // the first call apart from later and nested calls.
        tools.putParamValue("globalPageIndex",tools.getParamAsInteger('N',"globalPageIndex")+1);
        // The setup variables are written once, at the top of the main body. Every method call
        // appended at the end of the loop passes them as arguments, so they must come before those
        // calls.
        if(tools.getParamAsInteger('N',"globalPageIndex")==1)
        {
                     //Code for computing necessary params at top level
            fua.addCode("String actionType=tools.getParamValue(\"Action\");\n");
            fua.addCode("boolean processShortcut= actionType.equals(\"pxProcessShortcut\")?true:false;\n");
            fua.addCode("boolean processAction= actionType.equals(\"pxProcessAction\")?true:false;\n");
            fua.addCode("String nodePath=tools.getParamValue(\"nodePath\");\n");
            // nodePath is split on "/": "Home/Reports" gives {"Home","Reports"}, and an empty
            // nodePath gives {""}. nodePathArr[0] therefore always exists, and isNodePathEmpty
            // guards the shortcut comparisons.
            fua.addCode("boolean isNodePathEmpty=nodePath.equals(\"\")?true:false;\n");
            fua.addCode("String [] nodePathArr=nodePath.split(\"/\");\n");
        }

        //There is a scenario where the children come at the node level so again we have to iterate over
        //pyElements, if any.
        if(calledFromChildNode.equals("true")) {
            com.lanritec.belvarex.pub.clipboard.ClipboardPage childPage= navPage;
            String nodeType =childPage.getString("pyType");
            if (nodeType.equals("Navigation")) { //Navigation Node
                com.lanritec.belvarex.pub.clipboard.ClipboardPage elemRefPage=childPage.getProperty("pyElementRef").getPageValue();
                String targetNameRef=elemRefPage.getString("pyPurpose");

                // The enclosing written method shares these flags among sibling nodes, so each
                // node starts from visible and enabled.
                fua.addToSupport("disableElement = false;\n");
                fua.addToSupport("hideElement = false;\n");

                com.lanritec.belvarex.pub.clipboard.ClipboardProperty pyShowPage = childPage.getProperty("pyShow");
                String showWhenRule = pyShowPage.getProperty("pyWhen").getStringValue();
                String showPrivilegeRule = pyShowPage.getProperty("pyPrivilege").getStringValue();
                // An empty pyWhen means no visibility condition, so no evaluation code is written.
                if(!"".equals(showWhenRule)){
                    fua.addToSupport("showWhenCondition = true;\n");
                    // The rule name is spliced into the written call as a string literal and is
                    // evaluated against the class of the step page when the method runs.
                    fua.addToSupport("showWhenCondition = pega_uiengine_pznavigation" +".evaluateWhen(\"" +
                            showWhenRule + "\",tools.getStepPage().getClassName(),tools);\n");
                    fua.addToSupport("hideElement = !showWhenCondition;\n");
                }
                if(!"".equals(showPrivilegeRule)){
                    fua.addToSupport("showHavePrivilege = true;\n");
                    fua.addToSupport("showHavePrivilege = tools.getThread().getAuthorization().havePrivilege(tools.getThread(),\"" +
                            showPrivilegeRule + "\",\"\",stepPage);\n");
                    // The privilege check can only hide an element. If the when condition already
                    // set hideElement, it stays true.
                    fua.addToSupport("if(!hideElement) {hideElement = !showHavePrivilege;}\n");
                }
                // Opens a block around the node's output only when a condition exists. The
                // matching close below uses the same test, so the braces balance.
                if(!"".equals(showWhenRule)||!"".equals(showPrivilegeRule)){
                    fua.addToSupport("if (!hideElement) { \n");
                }

                fua.addToSupport("currentDeferPath=\"\";\n");
                // The written loop rebuilds the rest of the defer path from deferIndex in reverse
                // order. For example, {"A","B","C"} with deferIndex 1 gives "B/" and then "C/B/".
                fua.addToSupport("for(int i=deferIndex; i<deferPathArr.length; i++){\n");
                fua.addToSupport("currentDeferPath = deferPathArr[i] + \"/\" + currentDeferPath;\n");
                fua.addToSupport("}\n");
                // The trimmed path is stored in the parameter for the nested call, and the
                // original deferLoadPath is restored right after the call.
                fua.addToSupport("tools.putParamValue(\"deferLoadPath\", currentDeferPath);\n");

                // parentPage is written both as a bare identifier and as a quoted string, so it
                // must name a variable in scope in the written code.
                fua.addToSupport("pega_uiengine_pznavigation" +".pzProcessNavigationNode(\"" + Class + "\",\"" + targetNameRef + "\",commonPrefix,uniqueSuffix," + parentPage + ", tools, \"" + parentPage + "\",\"" + "false" + "\"," + parentPage + ");\n");
                fua.addToSupport("tools.putParamValue(\"deferLoadPath\", deferLoadPath);\n");
                // Recurses into this node's own child elements, passing "false" where the
                // top-level branch passes "true".
                pzProcessChildElements(childPage,fua,tools,pageName,aCircumstanceCount,Class,parentPage,"false");
                if(!"".equals(showWhenRule)||!"".equals(showPrivilegeRule)){
                    fua.addToSupport("}//END OF WHEN CONDITION\n");
                }

            } else if (nodeType.equals("Action List")) { // Action List Node.
                pzProcessActionListNode(fua, childPage, pageName,tools,Class, calledFromChildNode,parentPage,isParentReference);
            } else if (nodeType.equals("Custom")) {//Custom Node
                com.lanritec.belvarex.pub.clipboard.ClipboardPage cp_elemRefPage = childPage.getProperty("pyElementRef").getPageValue();
                String strClassName=cp_elemRefPage.getString("pyClassName");
                String strCustActivity = cp_elemRefPage.getString("pyPurpose");
                pzProcessCustomNode(fua, strClassName, strCustActivity, childPage, pageName, Class, tools,calledFromChildNode,parentPage,isParentReference);

            } else { //Action Page
                // Any pyType other than Navigation, Action List or Custom is treated as an action
                // page, and the type is passed on.
                pzProcessAction(fua,childPage,pageName,childPage.getString("pyType"),tools,aCircumstanceCount,Class,calledFromChildNode,parentPage,isParentReference,"false");
                }
            // The counter is advanced once more for the child, and the early return keeps the
            // pyElements loop below from running for a single node.
            tools.putParamValue("globalPageIndex",tools.getParamAsInteger('N',"globalPageIndex")+1);
            return;
        }//child node call ends

        // When pyElements is null, nothing is written after the setup code.
        com.lanritec.belvarex.pub.clipboard.ClipboardProperty results = navPage.getProperty("pyElements");
        if (results != null)
        {
            java.util.Iterator iter = results.iterator();
            com.lanritec.belvarex.pub.clipboard.ClipboardPage childPage=null;
            com.lanritec.belvarex.pub.clipboard.ClipboardProperty iterResult=null;
            String nodeType=null;
            int tempIndex=0;
            String nameForComments=null;

            while(iter.hasNext()) {
                // Takes a snapshot of the counter before the node is processed. The helpers can
                // advance it further, and this snapshot keeps the method name and the call written
                // at the end of the loop in step.
                tempIndex=tools.getParamAsInteger('N',"globalPageIndex");

                iterResult=(com.lanritec.belvarex.pub.clipboard.ClipboardProperty)iter.next();
                childPage =iterResult.getPageValue();
                String nodeName=childPage.getString("pyName");
                nodeType =childPage.getString("pyType");
                //Body of the generated "method<index>" starts
                nameForComments = childPage.getString("pyCaption");
                // The header comment prefers pyCaption and falls back to the pyPurpose of the
                // element reference. When both are null, no header is written.
                if(nameForComments != null)
                {
                    fua.addToSupport("/* Method generated for Top Level Node -\""+ nameForComments  + "\" for Navigation Rule :\""+ navPage.getString("pyLabel")+"\" */\n\n");
                }
                else if(childPage.getProperty("pyElementRef").getPageValue().getString("pyPurpose")!=null)
                {
                    fua.addToSupport("/* Method generated for Top Level Node -\""+ childPage.getProperty("pyElementRef").getPageValue().getString("pyPurpose") + "\" for Navigation Rule :\""+ navPage.getString("pyLabel")+"\" */\n\n");
                }
                //One generated method per top level node, holding the work of creating pages and setting their values
                //from the navigation rule.
                fua.addToSupport("private void method" + tempIndex + circumSuffix + "(ClipboardPage outputPage,boolean processShortcut,boolean processAction,String nodePath,boolean isNodePathEmpty,String[] nodePathArr) {\n");

                fua.addToSupport("boolean matchFound=true;\n");
                fua.addToSupport("int currentElement=0;\n");
                // With processAction every node's method does its work. With processShortcut only
                // the node whose pyName equals the first path segment does. This block stays open
                // until the close just before the end of the method.
                fua.addToSupport("if( processAction ||(processShortcut && \"" +  nodeName +"\".equals(nodePathArr[0])  && !isNodePathEmpty)){\n");

                // commonPrefix and this time-based suffix are handed to the written
                // pzProcessNavigationNode calls.
                fua.addToSupport("String uniqueSuffix = new Long(tools.getDateTimeUtils().currentTimeUnique()).toString();\n");
                fua.addToSupport("String commonPrefix = \"Nav_\";\n");
                fua.addToSupport("boolean showWhenCondition = true;\n");
                fua.addToSupport("boolean isActiveNavItem = false;\n");
                fua.addToSupport("boolean showHavePrivilege = true;\n");
                fua.addToSupport("boolean enableWhenCondition = true;\n");
                fua.addToSupport("boolean enableHavePrivilege = true;\n");

                fua.addToSupport("boolean enableWhenConditionParent = true;\n");
                fua.addToSupport("boolean enableHavePrivilegeParent = true;\n");

                fua.addToSupport("boolean hideElement = false;\n");
                fua.addToSupport("boolean disableElement = false;\n");

                fua.addToSupport("boolean isChecked = false;\n");
                fua.addToSupport("boolean isGroup = false;\n");
                fua.addToSupport("String pyCaption = null;\n");
                fua.addToSupport("String pyName = null;\n");
                fua.addToSupport("String pySummary = null;\n");
                fua.addToSupport("String propertyValue = null;\n");
                fua.addToSupport("StringMap custActParamMap = null;\n");


                fua.addToSupport("ParameterPage custParamsPage = null;\n");
                fua.addToSupport("StringMap preActParamMap = null;\n");
                fua.addToSupport("StringMap postActParamMap = null;\n");
                fua.addToSupport("Iterator actionListIter = null;\n");
                fua.addToSupport("ClipboardProperty iterListResult = null;\n");

                fua.addToSupport("ClipboardProperty nodePageList = null;\n");
                fua.addToSupport("ClipboardPage childListPage = null;\n");
                fua.addToSupport("ParameterPage newParamsPage = null;\n");
                fua.addToSupport("String strName = \"\";\n");
                fua.addToSupport("String strValue = \"\";\n");
                fua.addToSupport("String strPageList = \"\";\n");
                fua.addToSupport("String nodePathName=null;\n");
                fua.addToSupport("ClipboardPage executePage = null;\n");
                fua.addToSupport("int startIndex=0;\n");
                fua.addToSupport("boolean dontExitNow=true;\n");
                // Each top-level method gets its own action-page name, built from the node index,
                // such as "actionPage3".
                fua.addToSupport("String actionPageParent=\"actionPage"+ tempIndex +"\";\n");
                fua.addToSupport("boolean nodePathValidated=false;\n");

                fua.addToSupport("String pyNameSuffix = \"\";\n");
                fua.addToSupport("String parentPageRef = \"\";\n");
                fua.addToSupport("String strPageName = \"\";\n");
                fua.addToSupport("boolean deferLoad = false;\n");
                fua.addToSupport("boolean skipNode = false;\n");
                fua.addToSupport("String deferLoadPath = tools.getParamValue(\"deferLoadPath\");\n");
                // A blank deferLoadPath gives an empty array, so the defer loops and checks do
                // nothing.
                fua.addToSupport("String deferPathArr[] = StringUtils.isBlank(deferLoadPath)?new String[0]:deferLoadPath.split(\"/\");\n");
                fua.addToSupport("String currentDeferPath = \"\";\n");
                fua.addToSupport("int deferIndex = 0;\n");
                // Publishes the index of the current top-level node as a parameter, where later
                // code can read it.
                tools.putParamValue("topLevelIndex",tempIndex);

                fua.addToSupport("int nodeDepth=0;\n");

                String childPyName = childPage.getString("pyName");
                // When a defer path is set and its current segment differs from this node's
                // pyName, compared without regard to case, the written method returns at once. No
                // check is written when pyName is empty.
                if (!"".equals(childPyName)) {
                    fua.addToSupport("if(!StringUtils.isBlank(deferLoadPath) && deferPathArr.length>0 && !deferPathArr[deferIndex].equalsIgnoreCase(\"" + childPyName +"\")){\n");
                    fua.addToSupport("return;}\n");
                }


                // Counts the depth matched so far. For nodePath "Home", a node named Home reaches
                // depth 1, which equals the array length, so nodePathValidated becomes true.
                fua.addToSupport("if(processShortcut &&\"" +  nodeName + "\".equals(nodePathArr[0]) && !isNodePathEmpty){\n");

                fua.addToSupport("nodeDepth++;\n");
                fua.addToSupport("if(nodeDepth==nodePathArr.length){\n");
                fua.addToSupport("nodePathValidated=true;\n");
                fua.addToSupport("}\n");
                fua.addToSupport("}\n");
                if (nodeType.equals("Navigation")) { //Navigation Node
                    com.lanritec.belvarex.pub.clipboard.ClipboardPage elemRefPage=childPage.getProperty("pyElementRef").getPageValue();
                    String targetNameRef=elemRefPage.getString("pyPurpose");

                    com.lanritec.belvarex.pub.clipboard.ClipboardProperty pyShowPage = childPage.getProperty("pyShow");
                    String showWhenRule = pyShowPage.getProperty("pyWhen").getStringValue();
                    String showPrivilegeRule = pyShowPage.getProperty("pyPrivilege").getStringValue();
                    if(!"".equals(showWhenRule)){
                        // Unlike the child-node branch, no reset is written here because the flags
                        // were just declared with their starting values.
                        fua.addToSupport("showWhenCondition = pega_uiengine_pznavigation" +".evaluateWhen(\"" +
                                showWhenRule + "\",tools.getStepPage().getClassName(),tools);\n");
                        fua.addToSupport("hideElement = !showWhenCondition;\n");
                    }
                    if(!"".equals(showPrivilegeRule)){
                        fua.addToSupport("showHavePrivilege = tools.getThread().getAuthorization().havePrivilege(tools.getThread(),\"" +
                                showPrivilegeRule + "\",\"\",stepPage);\n");
                        fua.addToSupport("if(!hideElement) {hideElement = !showHavePrivilege;}\n");
                    }
                    if(!"".equals(showWhenRule)||!"".equals(showPrivilegeRule)){
                        fua.addToSupport("if (!hideElement) { \n");
                    }
                    fua.addToSupport("currentDeferPath=\"\";\n");
                    fua.addToSupport("for(int i=deferIndex; i<deferPathArr.length; i++){\n");
                    fua.addToSupport("currentDeferPath = deferPathArr[i] + \"/\" + currentDeferPath;\n");
                    fua.addToSupport("}\n");
                    fua.addToSupport("tools.putParamValue(\"deferLoadPath\", currentDeferPath);\n");

                    // The top-level variant passes outputPage, the PageName parameter read at run
                    // time, "true" and null, where the child-node branch passes parentPage.
                    fua.addToSupport("pega_uiengine_pznavigation" +".pzProcessNavigationNode(\"" + Class + "\",\"" + targetNameRef + "\",commonPrefix,uniqueSuffix,outputPage,tools, tools.getParamValue(\"PageName\")," + "\"true\" ,null);\n");
                    fua.addToSupport("tools.putParamValue(\"deferLoadPath\", deferLoadPath);\n");
                    pzProcessChildElements(childPage,fua,tools,pageName,aCircumstanceCount,Class,parentPage,"true");
                    if(!"".equals(showWhenRule)||!"".equals(showPrivilegeRule)) {
                        // Closes the visibility block opened above, under the same test.
                        fua.addToSupport("}\n");
                    }

                } else if (nodeType.equals("Action List")) { // Action List Node.
                    // For action lists the defer-path check is written again, here even when
                    // pyName is empty.
                    fua.addToSupport("if(!StringUtils.isBlank(deferLoadPath) && deferPathArr.length>0 && !deferPathArr[deferIndex].equalsIgnoreCase(\"" + childPyName +"\")){\n");
                    fua.addToSupport("return;}\n");

                    pzProcessActionListNode(fua, childPage, pageName,tools,Class, calledFromChildNode,parentPage,isParentReference);
                } else if (nodeType.equals("Custom")) {//Custom Node
                    com.lanritec.belvarex.pub.clipboard.ClipboardPage cp_elemRefPage = childPage.getProperty("pyElementRef").getPageValue();
                    String strClassName= cp_elemRefPage.getString("pyClassName");
                    String strCustActivity = cp_elemRefPage.getString("pyPurpose");
                    // The class name and the pyPurpose value of the element reference are passed
                    // on as separate arguments.
                    pzProcessCustomNode(fua,strClassName,strCustActivity,childPage,pageName,Class,tools,calledFromChildNode,parentPage,isParentReference);
                } else { //Action Page
                    pzProcessAction(fua,childPage,pageName,childPage.getString("pyType"),tools,aCircumstanceCount,Class,calledFromChildNode,parentPage,isParentReference,"false");
                }
                // Advances the shared counter past this node, so the next element gets a fresh
                // method index unless a helper has already moved it further.
                tools.putParamValue("globalPageIndex",tools.getParamAsInteger('N',"globalPageIndex")+1);
                // Closes the gate block opened at the start of the method, then the method itself.
                fua.addToSupport("}//end of if for pxProcessShortcut\n");
                fua.addToSupport("}//end of method\n");
                // Appends to the main body the call that runs this node's method. Calls run in the
                // same order as the elements in pyElements.
                fua.addCode("method" + tempIndex + circumSuffix + "(" + pageName + ",processShortcut,processAction,nodePath,isNodePathEmpty,nodePathArr);\n");
            }
        }
    }

    /**
     * Fixed descriptive strings for this function. The two methods below read them by position.
     */
    private static final String[] pzMetadataString = new String[]{"pzProcess","RULE-UTILITY-FUNCTION NAVIGATIONFUA PZPROCESS--(STRING,STRING,CLIPBO23CEBAD98543B5A3EAFA23BE1E9907F7 #20180713T133342.835 GMT","08-01-01","20180713T133342.835 GMT","Pega-UIEngine","Final"};
    @Override
    public final String[]  pzGetMetaData() { return pzMetadataString; }
/**
 * Builds a new two-element array from the entries at index 4 and index 2 of the metadata, in that
 * order.
 */
public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; }
}
