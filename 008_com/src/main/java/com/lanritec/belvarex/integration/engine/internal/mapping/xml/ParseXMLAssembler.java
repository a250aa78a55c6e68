package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Acts both as an Assembler, whose addCode output becomes the generated class, and as the
 * JavaGenerator whose callbacks supply the header, body and finish of the perform method.
 */
public class ParseXMLAssembler extends Assembler implements JavaGenerator
{
    /**
     * Registered with ModuleVersion when the class loads; the value returned by register is what
     * the field holds.
     */
    private static final String     VERSION               = ModuleVersion.register("$Id: ParseXMLAssembler.java 187243 2016-04-13 08:53:26Z devuser $");

    /**
     * Logger of the assembler itself; the "oLog" text written into generated code refers to a
     * logger in the generated class, not to this field.
     */
    private static final LogHelper oLog = new LogHelper(ParseXMLAssembler.class);

    /**
     * Property names used to walk the mapping tree: the rule page's pyTree page holds a
     * pyTreeNodes page list, each node page holds its settings in an embedded pyUserData page, and
     * each node's children are again under its own pyTreeNodes.
     */
    private static final String REF_TREE = "pyTree";
    private static final String REF_TREE_NODES = "pyTreeNodes";
    private static final String REF_USER_DATA = "pyUserData";

    private static final String CLASS_DATA_PAGE = "Embed-XMLTreeNode";

    /**
     * Values compared against the node settings pyNodeType, pyNodeName, pyMappingMode and
     * pySubstitutionMode; the wildcard name "_any_" matches any element or attribute and is shown
     * as "*" in logged node paths.
     */
    private static final String NODE_TYPE_ATTR = "attribute";
    private static final String NODE_TYPE_ELEM = "element";
    private static final String NODE_NAME_WILDCARD = "_any_";
    private static final String NODE_NAME_ARRAY_ELEM = "item";
    private static final String MAP_MODE_STANDARD = "standard";
    private static final String MAP_MODE_LITERAL = "literal";
    private static final String MAP_MODE_RULE = "rule";
    private static final String SUBTITUTION_MODE_NONE = "none";
    private static final String SUBTITUTION_MODE_TYPE = "type";
    private static final String SUBTITUTION_MODE_ELEMENT = "element";

    /**
     * The first-use assembler given to the constructor; the same object is also passed to the
     * superclass.
     */
    private FirstUseAssembler mFua;
    /**
     * Collects the source of every generated helperN method; methodFinish emits it after the
     * closing brace of perform, so the helpers become separate methods of the generated class.
     */
    public StringBuffer helperSourceBuffer =  StringBufferFactory.acquire(1024);
    /**
     * Numbers the helper methods; appendParsingCode increments it before use, so the first helper
     * is helper1 and the final value is the number of helpers created.
     */
    public int helperMethodInt = 0;
    /**
     * Maps a declaration key to one declaration line, for example "p2" to "ClipboardPage
     * level2Page;\n"; methodFinish emits each value as a private field, so perform and every
     * helper method share the same levelN variables.
     */
    public Map methodVariablesMap = new HashMap();

    /**
     * The cast requires the first-use assembler to also be an Assembler; any other implementation
     * fails here with a ClassCastException.
     */
    public ParseXMLAssembler ( FirstUseAssembler aFUA ) {
        super((Assembler) aFUA);
        mFua = aFUA;
    }

    /** Returns the class name the rule applies to. */
    public String getDefinedPrimaryPageClass() {
        ClipboardPage stepPage = getDefinition();
        String thisClassName = stepPage.getString( "pyClassName" );
        return thisClassName;
    }

    /**
     * Comma-separated list of interface names handed to the class generation for the generated
     * class.
     */
    public String getInterfaceName() {
        return "Activity, FUASupport";
    }
    /**
     * This method and the next three return null, so this generator supplies no pages-and-classes
     * name, parameter names or constructor body.
     */
    public String getPagesAndClassesName() {
        return null;
    }
    public String getParametersName() {
        return null;
    }
    public String getLocalParametersName() {
        return null;
    }
    public String getConstructorBody() {
        return null;
    }

    /**
     * Does nothing; methodAccess calls it and then always returns 0.
     */
    public void methodCall(String aMethodName, ExpressionMap aKeys) { }

    /**
     * The imports cover types the generated code names directly: Map for the substitution fields,
     * List for attribute and node lists, QName for substitution keys, DOM2Writer for literal
     * mapping, and Attr and Element for attribute and element nodes. The opened perform body is
     * closed by methodFinish.
     */
    public void methodHeader() {
        addImport("java.util.Map");
        addImport("java.util.List");
        addImport("javax.xml.namespace.QName");
        addImport("com.ibm.wsdl.util.xml.DOM2Writer");
        addImport("org.w3c.dom.Attr");
        addImport("org.w3c.dom.Element");

        addCode("public void perform() {\n");
    }

    /**
     * Calls methodCall, which has no effect, and returns 0 whatever the keys are.
     */
    public byte methodAccess(ExpressionMap aKeys) {
        methodCall(null, aKeys);
        return 0;
    }

    /**
     * aCircumstanceCount is not used; the whole mapping is generated from the definition page.
     */
    public void methodBody(int aCircumstanceCount) {
        assembleParseRuleJava(getDefinition());
    }

    /**
     * Emits a call to FUAUtil.throwUnresolvedAssemblyError with the message as a string literal
     * expression and the generated object as the second argument.
     */
    public void methodAbsent(String aMsgDescr) {
        addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
        newStringExpression(aMsgDescr, true).addExpression(true, false);
        addCode(",this);\n");
    }

    /**
     * Output order matters: perform is closed first, the helper methods follow as sibling methods,
     * and the field declarations come last so that every method can use them.
     */
    public void methodFinish() {
        addCode("} // end of perform definition\n\n");
        StringBuffer stringBuf = helperSourceBuffer;
        // Empty when no child element of the mapping tree produced a helper method.
        if(stringBuf.length() > 0) {
            addCode(StringBufferFactory.exchangeForString(stringBuf));
        }
        addCode("\n// Declare local variables\n");
        // The TreeSet sorts the keys so the declarations come out in a fixed order; the sort is by
        // string, so "l2", "n1", "n10", "n2", "p1" come out in that order.
        Set sortedSet = new TreeSet(methodVariablesMap.keySet());
        Iterator declIter = sortedSet.iterator();
        while (declIter.hasNext()) {
            String tmp = (String)methodVariablesMap.get(declIter.next());
            // Declarations are stored without a modifier; the prefix turns each one into a private
            // instance field rather than a local variable.
            tmp = "private " + tmp;
            addCode(tmp);
        }

        // Declare variables used by all execution paths
        addCode("private String className;\n");
        // Fields every generated class declares: sourceVal and targetProp are scratch values
        // reused by each mapping step, level0Page and level0Node are set at the start of perform,
        // and elemSubs and typeSubs are only assigned when the rule has substitution entries.
        addCode("private String sourceVal;\n");
        addCode("private ClipboardProperty targetProp;\n");
        addCode("private ClipboardPage level0Page;\n");
        addCode("private Element level0Node;\n");
        addCode("private Map elemSubs;\n");
        addCode("private Map typeSubs;\n");
        addCode("private ParameterPage activityParamPage;\n");
        addCode("private String groupSubscript;\n");
        // Starts false; the generated perform overwrites it from a dynamic system setting when
        // that setting is present.
        addCode("private boolean ignoreWhitespace = false;\n");
        generateInit();
        generateDestroy();
    }

    /**
     * Emits a call statement to the method name it is given.
     */
    public void methodCallVersion(String aMethodName) {
        addCode(aMethodName).append("();\n");
    }

    /**
     * Opens a private no-argument method with a name made unique by getUniqueID and a doc comment
     * holding the version number, and returns that name; methodVersionFinish closes the method.
     */
    public String methodVersionHeader(int aVersion) {
        String methodName = getUniqueID("parseXML");
        addCode("/**\n");
        addCode(" * Version ").append(aVersion);
        addCode(" */\n");
        addCode("private void ").append(methodName).append("() {\n");
        return methodName;
    }

    /**
     * Only closes the method body opened by methodVersionHeader; the version number is not used.
     */
    public void methodVersionFinish(int aVersion) {
        addCode("}\n");
    }

    public void methodInit() {
    }
    public void methodClose() {
    }

    /**
     * The helper methods below read and update the shared state through these accessors rather
     * than through the fields directly.
     */
    public StringBuffer getStringBuffer()
    {
        return helperSourceBuffer;
    }

    public void setStringBuffer(StringBuffer stringBuffer)
    {
        helperSourceBuffer = stringBuffer;
    }

    public int getHelperMethodInt()
    {
        return helperMethodInt;
    }

    public void setHelperMethodInt(int newValue)
    {
        helperMethodInt = newValue;
    }

    public Map getMethodVariablesMap()
    {
        return methodVariablesMap;
    }


    /**
     * Validates the root of the mapping tree, then builds the perform body in a local buffer and
     * emits it only when the rule page has no messages. Helper methods go into helperSourceBuffer
     * and field declarations into methodVariablesMap while the body is being built.
     */
    private void assembleParseRuleJava(ClipboardPage aRulePage) {
        oLog.debug("Assembling the ParseXML rule : " + aRulePage.getString("pzInsKey"));
        // Get the class names of the target page context
        ClipboardProperty pncList = aRulePage.getProperty("pyPagesAndClasses");
        // Get a handle to the root tree node
        ClipboardPage treePage = aRulePage.getPage(REF_TREE);
        ClipboardProperty nodeList = treePage.getProperty(REF_TREE_NODES);
        // Exactly one root node is allowed; with zero or two or more roots a pzOneRootNode message
        // is added to the rule page and no mapping code is generated.
        if (nodeList.size() != 1) {
            oLog.error("Tree view contains an invalid number of root elements: " + nodeList.size());
            aRulePage.addMessage("pzOneRootNode");
        } else {
            // Get the embedded data page from the root node
            ClipboardPage nodePage = nodeList.getPageValue(1);
            ClipboardPage dataPage = nodePage.getPage(REF_USER_DATA);
            // The root must be a single element: an attribute root or a repeating root gets a
            // message on the offending property and nothing is generated.
            if (NODE_TYPE_ATTR.equals(dataPage.getString("pyNodeType"))) {
                oLog.error("Tree view root node cannot be an attribute");
                dataPage.getProperty("pyNodeType").addMessage("pzRootNodeAttribute");
            } else if (dataPage.getProperty("pyIsRepeating").toBoolean()) {
                oLog.error("Tree view root node cannot be repeating");
                dataPage.getProperty("pyIsRepeating").addMessage("pzRootNodeRepeat");
            } else {
                // Get the class name of the root class page
                String className = aRulePage.getString("pyClassName");
                // declMap and extraBuf are the shared instance state; codeBuf holds only the
                // statements of perform and is discarded if validation messages are found.
                Map declMap = getMethodVariablesMap();
                StringBuilder codeBuf = StringBuilderFactory.acquire(1024);
                StringBuffer extraBuf = getStringBuffer();
                // Generate substitution info, if present
                ClipboardProperty typeList = aRulePage.getProperty("pyTypeSubstitutions");
                // The substitution maps are created and filled at the top of the perform body, so
                // they are ready before any mapping statement that looks up elemSubs or typeSubs.
                boolean hasTypeSubs = appendSubstitutionCode(typeList, "type", codeBuf);
                ClipboardProperty elemList = aRulePage.getProperty("pyElementSubstitutions");
                boolean hasElemSubs = appendSubstitutionCode(elemList, "elem", codeBuf);
                // Start assembling code for the root-level mapping node
                appendTargetPageCode(pncList, dataPage, "//" + dataPage.getString("pyNodeName"), className, hasTypeSubs, hasElemSubs, 0, declMap, codeBuf);
                // The root path "/" becomes "//name" inside appendElementMappingCode, the same
                // path as the target page step above; the root element itself is level0Node, so no
                // lookup is generated for it.
                appendElementMappingCode(pncList, nodePage, "/", className, hasTypeSubs, hasElemSubs, 0, declMap, codeBuf, extraBuf);
                                        
             // Each helper method holds the code of one child element, which keeps perform and
             // every helper under the Java limit of 64 KB of bytecode per method.
             int helperMethodCount = getHelperMethodInt(); 
             oLog.debug("Added " + helperMethodCount + " helper methods to XML parse rule FUA code to prevent exceeding the 65K java method size limit");

                // Validation messages added during generation make the rule page report messages,
                // in which case the perform statements built in codeBuf are not emitted.
                if (!aRulePage.hasMessages()) {
                    oLog.debug("Adding the code for ParseXML rule : " + aRulePage.getString("pzInsKey"));
                    // Store a reference to the root target page
                    addCode("\n// Set the root target page reference\n");
                    // These setup statements are written before the mapping code, because every
                    // mapping step reads level0Node or a page derived from level0Page.
                    addCode("level0Page = tools.getStepPage();\n");

                    // Store a reference to the level0 node
                    addCode("\n// Get the root element node from the parameter page\n");
                    addCode("level0Node = (Element)tools.getParameterPage().getObject(\"pyXMLRootNode\");\n");

                    // Store a reference to the activity parameter page
                    addCode("\n// Get a handle to the parameter page of the calling activity\n");
                    addCode("activityParamPage = (ParameterPage)tools.getParameterPage().getObject(\"activityParamPage\");\n");

                    // Boolean.valueOf gives true only for "true" in any letter case, so any other
                    // non-null setting value turns ignoreWhitespace off.
                    addCode("String ignoreWhitespaceDSS = tools.getSystemSettings().getDynamic(\"Pega-IntegrationEngine\", \"SOAPConnectorPreserveWhiteSpaces\");\n");
                  	addCode("if (null != ignoreWhitespaceDSS) {\n");
           	     	addCode("   ignoreWhitespace = Boolean.valueOf(ignoreWhitespaceDSS);\n");
                   	addCode("}\n");

                    // The mapping code, including the substitution map setup at its start, runs
                    // only after the setup statements above.
                    addCode(StringBuilderFactory.exchangeForString(codeBuf));
                } else {
                    oLog.error("Unable to add code for ParseXML rule " + aRulePage.getString("pzInsKey") + " , page has message(s) : " + aRulePage.getMessagesAll());
                }
            }
        }
    }

    /**
     * Emits one helper per valid substitution entry. Each helper puts its own
     * QName-to-class entry and then calls the helper of the previous valid entry, which keeps
     * every method small no matter how many entries there are. Example: with valid entries 1, 2
     * and 3, calling typeSubstitutionHelper_3 fills 3, then calls _2, which fills 2 and calls _1.
     * Entries with a blank XSD name or a blank class are skipped. Returns true when at least one
     * entry was emitted.
     */
    private boolean appendSubstitutionCode(ClipboardProperty aSubList, String aSubType, StringBuilder aBuf) {
        // The stack never holds more than one value, the index of the last valid entry seen so
        // far, which each new valid entry pops to link to and then replaces.
        Stack<Integer> stack = new Stack<Integer>();
        int subCount = aSubList.size();
        boolean hasSubs = false;
        for (int i = 1; i <= subCount; i++) {
            ClipboardPage subPage = aSubList.getPageValue(i);
            String subNS = subPage.getString("pyNamespaceURI");
            // Quotes are stripped from the namespace because it is written inside a Java string
            // literal in the generated put call.
            subNS = StringUtils.stripQuotes(subNS);
            String subName = subPage.getString("pyXSDName");
            String className = subPage.getString("pySubstituteClassName");
            if (subName.length() > 0 && className.length() > 0) {
                // Helper methods are written by addCode between focusOnSupport and restoreFocus,
                // while the statements that create the map and start the chain go into aBuf for
                // the perform body.
                focusOnSupport();
                hasSubs = true;            
                Integer id = null; 
                if(!stack.isEmpty()) {
                    id = stack.pop();
                }        
                stack.push(i);
                // Helper names use the original list position, so skipped entries leave gaps: with
                // valid entries at positions 1 and 3, typeSubstitutionHelper_3 puts its entry and
                // calls typeSubstitutionHelper_1.
                addCode("private void " +aSubType+ "SubstitutionHelper_"+ i + "(){\n").append(aSubType).append("Subs.put(new QName(\"").append(subNS).append("\", \"").append(subName).append("\"), \"").append(className).append("\");\n");
                if(id != null) {
                    addCode("").append(aSubType+"SubstitutionHelper_"+id).append("();\n").append("}\n");
                }
                else {
                    addCode("").append("}\n");
                }
                restoreFocus();
            }
        }
        if (hasSubs) {
            // This code is appended to the caller's buffer, so the map is created and filled only
            // when the perform body is emitted. The chain is entered at the last valid entry.
            aBuf.append("\n// Store class substitution info in a map\n");
            aBuf.append(aSubType);
            // The map class comes from the generated code's context. The field is per instance, so
            // each instance of the generated class has its own map.
            aBuf.append("Subs = new ConcurrentHashMapWithNullSupport();\n");
            // peek returns the last valid entry's index, the head of the chain, so one call fills
            // the whole map.
            aBuf.append(aSubType+ "SubstitutionHelper_"+ stack.peek()).append("();\n");            
            return true;
        } 
        return false;
    }

    /**
     * Emits the code for every child of a mapping node. Attributes are mapped inline in aBuf; each
     * element child gets its own helperN method in aExtraBuf and only the call in aBuf. Because
     * nested elements are generated before the enclosing helper is appended, inner helpers come
     * first in aExtraBuf: a child A with grandchild B makes A helper1 and B helper2, and helper2
     * is appended before helper1. The call and the helper are emitted even when the element yields
     * no code, leaving an empty helper body.
     */
    private void appendParsingCode(ClipboardProperty aPNCList, ClipboardPage aParentPage, String aNodePath, String aClassName, boolean aHasTypeSubs, boolean aHasElemSubs, int aDepth, Map aDeclMap, StringBuilder aBuf, StringBuffer aExtraBuf) {
        // For each child node of the current mapping node
        ClipboardProperty childNodes = aParentPage.getProperty(REF_TREE_NODES);
        // Children are sorted by XMLTreeViewUtils.sortChildNodes before generation, so the emitted
        // statements follow the sorted order rather than the stored order.
        XMLTreeViewUtils.sortChildNodes(childNodes);
        int nodeCount = childNodes.size();
        for (int i = 1; i <= nodeCount; i++) {
            ClipboardPage nodePage = childNodes.getPageValue(i);
            ClipboardPage dataPage = nodePage.getPage(REF_USER_DATA);
            String nodeType = dataPage.getString("pyNodeType");
            boolean isRepeating = dataPage.getProperty("pyIsRepeating").toBoolean();

            // If the child node is an attribute
            if (NODE_TYPE_ATTR.equals(nodeType)) {
                // aDepth is the depth of the parent element, so the attribute is read from
                // levelNNode of that element.
                appendAttributeMappingCode(aPNCList, dataPage, aNodePath, aClassName, aDepth, aDeclMap, aBuf);
            } else if (isRepeating) {
                // The counter is incremented and stored before recursing, so nested elements
                // reserve higher numbers and no two helpers share a name.
                int helperInt = getHelperMethodInt();
  				helperInt = helperInt + 1;
                setHelperMethodInt(helperInt);

                StringBuilder tempBuf = StringBuilderFactory.acquire(1024);
                aBuf.append("helper"+ helperInt + "(); \n");

                // The repeating element's lookup and loop are written into tempBuf, which becomes
                // the whole body of the helper method.
                appendRepeatingElementMappingCode(aPNCList, nodePage, aNodePath, aClassName, aHasTypeSubs, aHasElemSubs, aDepth, aDeclMap, tempBuf, aExtraBuf);
                aExtraBuf.append("\nprivate void helper"+ helperInt + "(){\n");
                aExtraBuf.append(StringBuilderFactory.exchangeForString(tempBuf));
                aExtraBuf.append("\n}\n");
            } else {
                // Same pattern as the repeating branch, but the generated code looks up a single
                // child element instead of looping over a list.
                int helperInt = getHelperMethodInt();
                helperInt = helperInt + 1;
                setHelperMethodInt(helperInt);
                StringBuilder tempBuf = StringBuilderFactory.acquire(1024);
                aBuf.append("helper"+ helperInt + "(); \n");                
                appendSingleElementMappingCode(aPNCList, nodePage, aNodePath, aClassName, aHasTypeSubs, aHasElemSubs, aDepth, aDeclMap, tempBuf, aExtraBuf);
                aExtraBuf.append("\nprivate void helper"+ helperInt + "(){\n");
                aExtraBuf.append(StringBuilderFactory.exchangeForString(tempBuf));
                aExtraBuf.append("\n}\n");
            }
        }
    }

    /**
     * Emits code that reads one attribute, or every attribute for the wildcard name, from the
     * parent element's node and writes it to an activity parameter or a property of a target page
     * two levels below the element's node depth. Example: an attribute of the root element is read
     * from level0Node, level2Page is derived from level1Page, and the value goes to a property of
     * level2Page. Nothing is emitted when no target class resolves or the value property is blank
     * or invalid.
     */
    private void appendAttributeMappingCode(ClipboardProperty aPNCList, ClipboardPage aDataPage, String aNodePath, String aClassName, int aDepth, Map aDeclMap, StringBuilder aBuf) {
        // Resolve the target class name
        String className = aDataPage.getString("pyOverrideClass");
        // A blank override class means the target class is resolved from the pages-and-classes
        // list and the parent's class; a null result skips the attribute.
        if (className.length() == 0) {
            className = XMLTreeViewUtils.resolvePageClass(getDictionary(), aPNCList, aDataPage, aClassName);
        }

        if (className != null) {
            // Store the target class in the embedded node page
            aDataPage.putString("pyContextClass", className);

            String pageProp = aDataPage.getString("pyMappedPageProperty");
            String valueProp = aDataPage.getString("pyMappedValueProperty");
            String nodeName = aDataPage.getString("pyNodeName");
            String nodeNS = aDataPage.getString("pyNodeNamespaceURI");
            nodeNS = StringUtils.stripQuotes(nodeNS);
            String xsdType = aDataPage.getString("pyXSDBaseType");

            // Concatenate the attribute onto the node path
            String nodePath = aNodePath + "/@" + ((NODE_NAME_WILDCARD.equals(nodeName)) ? "*" : nodeName);

            // Look up the info for the value property
            if (valueProp.length() > 0) {
            // Extract character data from the parameter
              if (valueProp.startsWith("param.") || valueProp.startsWith("Param.") ) {
                      aBuf.append("\n// Extract element character data\n");
                      aBuf.append("if (oLog.isDebugEnabled())\n");
                      aBuf.append("oLog.debug(\"").append(nodePath);
                      aBuf.append(" - extracting element character data\");\n\n");
                      aBuf.append("sourceVal = XMLUtils.getAttributeValue(level");
                      aBuf.append(aDepth).append("Node, \"");
                      // A non-empty namespace adds it as an extra first string argument to
                      // getAttributeValue; otherwise only the attribute name is passed.
                      if (nodeNS.length() > 0) {
                          aBuf.append(nodeNS).append("\", \"");
                      }
                      aBuf.append(nodeName).append("\");\n");
                      appendTargetValueCodeForParam(nodePath, valueProp, aBuf);
                  } else { 
            	ImmutablePropertyInfo propInfo = XMLTreeViewUtils.lookupPropertyInfo(getDictionary(), className, aPNCList, aDataPage.getProperty("pyMappedValueProperty"));
                if (propInfo != null) {
                    // Ensure the mapped value property not multipage
                    char mode = propInfo.getMode();
                    // Only the value modes 's', 'l' and 'g' (single value, value list, value
                    // group) are accepted; any other mode logs an error and adds
                    // pzMultiValueProperty while editing, and no code is emitted.
                    if (mode != 's' && mode != 'l' && mode != 'g') {
                        oLog.error("Target value property '" + valueProp + "' of class '" + className + "' has invalid mode: " + getDictionary().getModeName(mode));
                        if (isEditing()) {
                            aDataPage.getProperty("pyMappedValueProperty").addMessage("pzMultiValueProperty");
                        }
                    } else if (XMLTreeViewUtils.validateNodeName(aDataPage.getProperty("pyNodeName"))) {
                        // Generate a loop for the wildcard to process all attributes
                        if (NODE_NAME_WILDCARD.equals(nodeName)) {
                            // FOR WILDCARD
                            boolean isSinglePage = true;
                            // The target counts as a single page unless the page property starts
                            // with '.' and the dictionary gives it a mode other than 'S'.
                            if (pageProp.length() > 0 && pageProp.indexOf('.') == 0) {
                                ImmutablePropertyInfo pagePropInfo = getDictionary().getImmutablePropertyInfo(aClassName, pageProp);
                                if (pagePropInfo != null && pagePropInfo.getMode() != 'S') {
                                    isSinglePage = false;
                                }
                            }
                            aBuf.append("\n// Get all attributes\n");
                            aBuf.append("if (oLog.isDebugEnabled())\n");
                            aBuf.append("oLog.debug(\"").append(aNodePath);
                            aBuf.append(" - getting all attributes\");\n\n");
                            aBuf.append("List attrList = XMLUtils.getAllAttributes(level");
                            aBuf.append(aDepth).append("Node);\n");

                            // A single page with a single-value property can hold only one value,
                            // so only the first attribute is mapped; any other combination loops
                            // over all attributes, for example each attribute appending a page to
                            // a page list or a value to a value list.
                            if (isSinglePage && mode == 's') {
                                aBuf.append("if (attrList.size() > 0) {\n");
                                aBuf.append("Attr attrNode = (Attr)attrList.get(0);\n");
                            } else {
                                aBuf.append("for (int attrIdx = 0; attrIdx < attrList.size(); attrIdx++) {\n");
                                aBuf.append("Attr attrNode = (Attr)attrList.get(attrIdx);\n");
                            }

                            aBuf.append("if (oLog.isDebugEnabled())\n");
                            aBuf.append("oLog.debug(\"").append(nodePath);
                            aBuf.append(" - mapping the value of attribute \" + attrNode.getLocalName());\n\n");
                            aBuf.append("sourceVal = attrNode.getValue();\n");

                            // Depth aDepth+1 makes the page step assign levelN+2Page from
                            // levelN+1Page, the element's own target page, and the value step
                            // write to that new page.
                            appendTargetPageCode(aPNCList, aDataPage, nodePath, aClassName, false, false, aDepth+1, aDeclMap, aBuf);
                            // The attribute's local name is the group key, so a value group gets
                            // one entry per attribute name.
                            appendTargetValueCode(nodePath, valueProp, "attrNode.getLocalName()", xsdType, mode, propInfo.getType(),  aDepth+1, aBuf);

                            aBuf.append("}\n");
                        } else {
                            // FOR SPECIFIC ATTRIBUTE

                            aBuf.append("\n// Look for attribute ").append(nodeName).append('\n');
                            aBuf.append("if (oLog.isDebugEnabled())\n");
                            aBuf.append("oLog.debug(\"").append(aNodePath);
                            aBuf.append(" - looking for attribute ");
                            aBuf.append(nodeName).append("\");\n\n");

                            aBuf.append("sourceVal = XMLUtils.getAttributeValue(level");
                            aBuf.append(aDepth).append("Node, \"");
                            if (nodeNS.length() > 0) {
                                aBuf.append(nodeNS).append("\", \"");
                            }
                            aBuf.append(nodeName).append("\");\n");
                            // A missing attribute yields a null sourceVal and the whole target
                            // page and value block is skipped.
                            aBuf.append("if (sourceVal != null) {\n");

                            appendTargetPageCode(aPNCList, aDataPage, nodePath, aClassName, false, false, aDepth+1, aDeclMap, aBuf);
                            // For a named attribute the group key is its name as a quoted Java
                            // literal, for example "\"id\"".
                            appendTargetValueCode(nodePath, valueProp, '"'+nodeName+'"', xsdType, mode, propInfo.getType(), aDepth+1, aBuf);

                            aBuf.append("}\n");
                        }
                    }
                }
            }
               }
        }
    }

    /**
     * Generates the child element's own mapping code first, one depth lower, and emits the lookup
     * of that element only when that code is non-empty, so elements whose subtree maps nothing
     * cost no lookup. Example: for an element Order under the root, the output looks up level1Node
     * from level0Node and, when it is found, assigns level2Page and runs the mapping code that
     * reads level1Node.
     */
    private void appendSingleElementMappingCode(ClipboardProperty aPNCList, ClipboardPage aNodePage, String aNodePath, String aClassName, boolean aHasTypeSubs, boolean aHasElemSubs, int aDepth, Map aDeclMap, StringBuilder aBuf, StringBuffer aExtraBuf) {
        StringBuilder codeBuf = StringBuilderFactory.acquire(1024);
        appendElementMappingCode(aPNCList, aNodePage, aNodePath, aClassName, aHasTypeSubs, aHasElemSubs, aDepth+1, aDeclMap, codeBuf, aExtraBuf);
        String mappingCode = StringBuilderFactory.exchangeForString(codeBuf);
        if (mappingCode.length() > 0) {
            // Registers the field that holds the child element, for example "Element level1Node;"
            // for a child of the root.
            addNodeDecl(aDepth+1, aDeclMap);

            ClipboardPage dataPage = aNodePage.getPage(REF_USER_DATA);
            String nodeName = dataPage.getString("pyNodeName");
            String nodeNS = dataPage.getString("pyNodeNamespaceURI");
            nodeNS = StringUtils.stripQuotes(nodeNS);
            String mapMode = dataPage.getString("pyMappingMode");
            String subMode = dataPage.getString("pySubstitutionMode");
            String pageProp = dataPage.getString("pyMappedPageProperty");

            if (XMLTreeViewUtils.validateNodeName(dataPage.getProperty("pyNodeName"))) {
                // Determine whether this node supports element substitution
                boolean usesElemSubs = aHasElemSubs && MAP_MODE_RULE.equals(mapMode) && SUBTITUTION_MODE_ELEMENT.equals(subMode) && pageProp.length() > 0;

                // Generate code to look for the child node
                if (usesElemSubs) {
                    aBuf.append("\n// Look for element ").append(nodeName);
                    aBuf.append(", or a valid substitute element\n");
                    aBuf.append("if (oLog.isDebugEnabled())\n");
                    aBuf.append("oLog.debug(\"").append(aNodePath);
                    aBuf.append(" - looking for element ").append(nodeName);
                    aBuf.append(", or a valid substitute element\");\n\n");
                    aBuf.append("level").append(aDepth+1);
                    aBuf.append("Node = pega.getServiceUtilsPriv().getSubstitutableChildElement(level");
                    aBuf.append(aDepth).append("Node, \"").append(nodeNS).append("\", \"");
                    aBuf.append(nodeName).append("\", elemSubs.keySet());\n");
                } else if (NODE_NAME_WILDCARD.equals(nodeName) || isSOAPArrayElem(aNodePage)) {
                    aBuf.append("\n// Get the first child element\n");
                    aBuf.append("if (oLog.isDebugEnabled())\n");
                    aBuf.append("oLog.debug(\"").append(aNodePath);
                    aBuf.append(" - getting the first child element\");\n\n");
                    aBuf.append("level").append(aDepth+1);
                    aBuf.append("Node = XMLUtils.getFirstChildElement(level");
                    aBuf.append(aDepth).append("Node);\n");
                } else {
                    aBuf.append("\n// Look for element ").append(nodeName).append('\n');
                    aBuf.append("if (oLog.isDebugEnabled())\n");
                    aBuf.append("oLog.debug(\"").append(aNodePath);
                    aBuf.append(" - looking for element ").append(nodeName);
                    aBuf.append("\");\n\n");

                    aBuf.append("level").append(aDepth+1);
                    aBuf.append("Node = XMLUtils.getNamedChildElement(level");
                    aBuf.append(aDepth).append("Node, \"");
                    // As for attributes, the namespace argument is added only when it is
                    // non-empty.
                    if (nodeNS.length() > 0) {
                        aBuf.append(nodeNS).append("\", \"");
                    }
                    aBuf.append(nodeName).append("\");\n");
                }
                // All target page and mapping code is inside this check, so an absent element
                // leaves its target page untouched.
                aBuf.append("if (level").append(aDepth+1).append("Node != null) {\n");

                // Concatenate the element onto the node path
                String nodePath = aNodePath + '/' + ((NODE_NAME_WILDCARD.equals(nodeName)) ? "*" : nodeName);

                // The element's actual local name is logged only when it can differ from the
                // configured name, which is for substitutes and the wildcard.
                if (usesElemSubs || NODE_NAME_WILDCARD.equals(nodeName)) {
                    aBuf.append("\nif (oLog.isDebugEnabled())\n");
                    aBuf.append("oLog.debug(\"").append(nodePath);
                    aBuf.append(" - mapping the value of element \" + level");
                    aBuf.append(aDepth+1).append("Node.getLocalName());\n");
                }

                // The target page step is emitted before the mapping code even though that code
                // was generated first, because the mapping code writes to the page this step
                // assigns.
                appendTargetPageCode(aPNCList, dataPage, nodePath, aClassName, aHasTypeSubs, aHasElemSubs, aDepth+1, aDeclMap, aBuf);

                // append the mapping code
                aBuf.append(mappingCode);

                // end of 'if'
                aBuf.append("}\n");
            }
        }
    }

    /**
     * Like the single element case, but looks up every matching child into a levelNNodeList field
     * and loops over it, setting the shared groupSubscript field in each pass before the target
     * page step. Example: three Line elements under the root give level1NodeList with three
     * entries, and the loop assigns level1Node to each with groupSubscript set to "Line1", "Line2"
     * and "Line3" unless a subscript child overrides it.
     */
    private void appendRepeatingElementMappingCode(ClipboardProperty aPNCList, ClipboardPage aNodePage, String aNodePath, String aClassName, boolean aHasTypeSubs, boolean aHasElemSubs, int aDepth, Map aDeclMap, StringBuilder aBuf, StringBuffer aExtraBuf) {
        StringBuilder codeBuf = StringBuilderFactory.acquire(1024);
        appendElementMappingCode(aPNCList, aNodePage, aNodePath, aClassName, aHasTypeSubs, aHasElemSubs, aDepth+1, aDeclMap, codeBuf, aExtraBuf);
        String mappingCode = StringBuilderFactory.exchangeForString(codeBuf);
        if (mappingCode.length() > 0) {
            addNodeListDecl(aDepth+1, aDeclMap);
            addNodeDecl(aDepth+1, aDeclMap);

            ClipboardPage dataPage = aNodePage.getPage(REF_USER_DATA);
            String nodeName = dataPage.getString("pyNodeName");
            String nodeNS = null;
            boolean isSoapArray = false;

            // Check if parent node is a SOAP Array type.
            if (aNodePage.getParentPage()!=null) {
                ClipboardPage parentPage = aNodePage.getParentPage();
                if ( parentPage != null) {
                ClipboardPage parentData = parentPage.getPage(REF_USER_DATA);
                if ( parentData != null && parentData.getString("pyIsSOAPArray")!=null ) {
                if (parentData.getString("pyIsSOAPArray").equalsIgnoreCase("true")) {
                    nodeName = "item";  //SOAP ARRAY ITEM element is "item"
                    isSoapArray = true;
                }
                 }
                }
            }

            nodeNS = dataPage.getString("pyNodeNamespaceURI");
            nodeNS = StringUtils.stripQuotes(nodeNS);
            String mapMode = dataPage.getString("pyMappingMode");
            String subMode = dataPage.getString("pySubstitutionMode");
            String pageProp = dataPage.getString("pyMappedPageProperty");

            if (XMLTreeViewUtils.validateNodeName(dataPage.getProperty("pyNodeName"))) {
                // Determine whether this node supports element substitution
                boolean usesElemSubs = aHasElemSubs && MAP_MODE_RULE.equals(mapMode) && SUBTITUTION_MODE_ELEMENT.equals(subMode) && pageProp.length() > 0;

                // Generate code to look for child nodes
                if (usesElemSubs) {
                    aBuf.append("\n// Look for all ").append(nodeName);
                    aBuf.append(" elements and all valid substitute elements\n");
                    aBuf.append("if (oLog.isDebugEnabled())\n");
                    aBuf.append("oLog.debug(\"").append(aNodePath);
                    aBuf.append(" - looking for all ").append(nodeName);
                    aBuf.append(" elements and all valid substitute elements\");\n\n");
                    aBuf.append("level").append(aDepth+1);
                    // The substitutable lookup returns the configured elements and the substitutes
                    // whose QNames are keys of elemSubs.
                    aBuf.append("NodeList = pega.getServiceUtilsPriv().getSubstitutableChildElements(level");
                    aBuf.append(aDepth).append("Node, \"").append(nodeNS).append("\", \"");
                    aBuf.append(nodeName).append("\", elemSubs.keySet());\n");
                } else if (NODE_NAME_WILDCARD.equals(nodeName) || isSOAPArrayElem(aNodePage) || isSoapArray) {
                    //Use this to find an item element of a SOAP Array or when anynode is given as descriptor
                    aBuf.append("\n// Get all child elements\n");
                    aBuf.append("if (oLog.isDebugEnabled())\n");
                    aBuf.append("oLog.debug(\"").append(aNodePath);
                    aBuf.append(" - getting all child elements\");\n\n");
                    aBuf.append("level").append(aDepth+1);
                    aBuf.append("NodeList = XMLUtils.getAllChildElements(level");
                    aBuf.append(aDepth).append("Node);\n");
                } else {
                    aBuf.append("\n// Look for all ").append(nodeName).append(" elements\n");
                    aBuf.append("if (oLog.isDebugEnabled())\n");
                    aBuf.append("oLog.debug(\"").append(aNodePath);
                    aBuf.append(" - looking for all ").append(nodeName).append(" elements\");\n\n");

                    aBuf.append("level").append(aDepth+1);
                    aBuf.append("NodeList = XMLUtils.getNamedChildElements(level");
                    aBuf.append(aDepth).append("Node, \"");
                    if (nodeNS.length() > 0) {
                        aBuf.append(nodeNS).append("\", \"");
                    }
                    aBuf.append(nodeName).append("\");\n");
                }
                // The index variable is declared in the loop; the node and node list are fields,
                // so the loop body can be split across helper methods.
                aBuf.append("for (int level").append(aDepth+1).append("NodeIdx = 0; level");
                aBuf.append(aDepth+1).append("NodeIdx < level").append(aDepth+1);
                aBuf.append("NodeList.size(); level").append(aDepth+1).append("NodeIdx++) {\n");
                aBuf.append("level").append(aDepth+1).append("Node = (Element)level");
                aBuf.append(aDepth+1).append("NodeList.get(level").append(aDepth+1);
                aBuf.append("NodeIdx);\n");

                // Concatenate the element onto the XPath expression
                String nodePath = aNodePath + '/' + ((NODE_NAME_WILDCARD.equals(nodeName)) ? "*" : nodeName);

                if (usesElemSubs || NODE_NAME_WILDCARD.equals(nodeName)) {
                    aBuf.append("\nif (oLog.isDebugEnabled())\n");
                    aBuf.append("oLog.debug(\"").append(nodePath);
                    aBuf.append(" - mapping the value of element \" + level");
                    aBuf.append(aDepth+1).append("Node.getLocalName());\n");
                }

                ClipboardProperty childNodes = aNodePage.getProperty(REF_TREE_NODES);
                String groupSubscriptKey = "";
                String subscriptNodeType = "";
                int subScriptNodeCount = 0;
                // Finds the child marked as group subscript; when several are marked, the last one
                // found is used, and each marked child after the first gets a
                // pzMultipleSibilingGroup message.
                for (int nodeCount = 0; nodeCount < childNodes.size(); nodeCount++) {
                    ClipboardPage aChildNodePage = childNodes.getPageValue(nodeCount + 1);
                    ClipboardPage aChildNodeDataPage = null ;
                    if (aChildNodePage != null) 
                    {
                        aChildNodeDataPage = aChildNodePage.getPage(REF_USER_DATA);
                    }
                    if ( aChildNodeDataPage!=null && aChildNodeDataPage.getString("pyIsGroupSubscript").equalsIgnoreCase("true"))                                        
                    {
                        groupSubscriptKey = aChildNodeDataPage.getString("pyNodeName");
                        subscriptNodeType = aChildNodeDataPage.getString("pyNodeType");
                        subScriptNodeCount++;                      
                    }
                 if ( subScriptNodeCount > 1){
                        aChildNodeDataPage.getProperty("pyIsGroupSubscript").addMessage("pzMultipleSibilingGroup");                 
                   }
                }
                aBuf.append("\n//Set the group subscript value\n");
                // A wildcard with no subscript child uses each element's local name as its
                // subscript.
                if ( "".equalsIgnoreCase(groupSubscriptKey) && NODE_NAME_WILDCARD.equals(nodeName) ) {
                    aBuf.append("groupSubscript=level").append(aDepth+1).append("Node.getLocalName();\n");
                }
                else
                {
                  // The default subscript is the node name plus the 1-based loop index, for
                  // example "Line" + (0+1) gives "Line1" for the first element.
                  aBuf.append("groupSubscript = \"").append(nodeName).append("\"+(");
                  aBuf.append("level").append(aDepth+1).append("NodeIdx+1);\n");
                   // An element subscript child replaces the default with its character data when
                   // it is present, reading it through the node field one level deeper.
                   if("element".equalsIgnoreCase(subscriptNodeType)){
                       aBuf.append("\n//Look for element ").append(groupSubscriptKey).append(", to be used as the group subscript value");
                       aBuf.append("\nif (oLog.isDebugEnabled())\n");
                       aBuf.append("oLog.debug(\"").append(nodePath);
                       aBuf.append(" - looking for element ").append(groupSubscriptKey).append(", to be used as the group subscript value\");\n");
                       aBuf.append("\nlevel").append(aDepth+2).append("Node = XMLUtils.getNamedChildElement(level");
                       aBuf.append(aDepth+1).append("Node, \"").append(groupSubscriptKey).append("\");\n");
                       aBuf.append("if(level").append(aDepth+2).append("Node != null)\n");
                       aBuf.append("groupSubscript = XMLUtils.getElementNodeValue(level").append(aDepth+2).append("Node, ignoreWhitespace);\n");
                   }
                   else if("attribute".equalsIgnoreCase(subscriptNodeType)){
                       aBuf.append("\n//Look for attribute ").append(groupSubscriptKey).append(", to be used as the group subscript value");
                       aBuf.append("\nif (oLog.isDebugEnabled())\n");
                       aBuf.append("oLog.debug(\"").append(nodePath);
                       aBuf.append(" - looking for attribute ").append(groupSubscriptKey).append(", to be used as the group subscript value\");\n");
                       aBuf.append("\nsourceVal = XMLUtils.getAttributeValue(level").append(aDepth+1).append("Node, \"");
                       aBuf.append(groupSubscriptKey).append("\");\n");
                       // An attribute subscript child replaces the default only when its value is
                       // non-null and non-empty.
                       aBuf.append("\nif(sourceVal != null && !(\"\".equals(sourceVal)))\n");
                       aBuf.append("  groupSubscript = sourceVal;\n");
                   }
                }
 
                // Runs after groupSubscript is set, because a page group target uses it as the
                // page's subscript.
                appendTargetPageCode(aPNCList, dataPage, nodePath, aClassName, aHasTypeSubs, aHasElemSubs, aDepth+1, aDeclMap, aBuf);

                // append the mapping code
                aBuf.append(mappingCode);

                // close the for loop
                aBuf.append("}\n");
            }
        }
    }

    /**
     * Dispatches on the mapping mode of one element read through levelNNode. Standard mode writes
     * the character data to a value property or parameter and then recurses into the children;
     * literal mode writes the serialized XML of the whole element and ignores the children; rule
     * mode delegates to another parse rule with levelN+1Page as the target. Any other mode emits
     * nothing besides the nillable wrapper, and an unresolved class emits nothing at all, so
     * callers then skip the element.
     */
    private void appendElementMappingCode(ClipboardProperty aPNCList, ClipboardPage aNodePage, String aNodePath, String aClassName, boolean aHasTypeSubs, boolean aHasElemSubs, int aDepth, Map aDeclMap, StringBuilder aBuf, StringBuffer aExtraBuf) {
        ClipboardPage dataPage = aNodePage.getPage(REF_USER_DATA);

        String className = dataPage.getString("pyOverrideClass");
        if (className.length() == 0) {
            className = XMLTreeViewUtils.resolvePageClass(getDictionary(), aPNCList, dataPage, aClassName);
        }

        if (className != null) {
            // Store the target class in the embedded node
            dataPage.putString("pyContextClass", className);

            String valueProp = dataPage.getString("pyMappedValueProperty");
            String nodeName = dataPage.getString("pyNodeName");
            String xsdType = dataPage.getString("pyXSDBaseType");
            String mapMode = dataPage.getString("pyMappingMode");
            String ruleKey1 = dataPage.getString("pyComponentRuleKey1");
            String ruleKey2 = dataPage.getString("pyComponentRuleKey2");
            String pyIsNillable = dataPage.getString("pyIsNillable");

            // Only the exact string "true" enables the nil check; the matching closing brace is
            // added at the end of this method under the same test.
            if(pyIsNillable.equals("true"))
                aBuf.append("if (!XMLUtils.isNil(level").append(aDepth).append("Node)) {\n");

            // Concatenate the element onto the node path
            String nodePath = aNodePath + '/' + ((NODE_NAME_WILDCARD.equals(nodeName)) ? "*" : nodeName);

            // Example: an element Total with value property .Total in standard mode yields
            // sourceVal from the element's text and a setValue on level N+1 Page's .Total,
            // followed by the code for its children.
            if (MAP_MODE_STANDARD.equals(mapMode)) { 
                // Write the character data of the current node into the mapped value property
                if (valueProp.length() > 0) {
                    // Extract character data from the parameter 
                    if (valueProp.startsWith("param.") || valueProp.startsWith("Param.") ) {
                        aBuf.append("\n// Extract element character data\n");
                        aBuf.append("if (oLog.isDebugEnabled())\n");
                        aBuf.append("oLog.debug(\"").append(nodePath);
                        aBuf.append(" - extracting element character data\");\n\n");
                        aBuf.append("sourceVal = XMLUtils.getElementNodeValue(level");
                        aBuf.append(aDepth).append("Node, ignoreWhitespace);\n");
                        appendTargetValueCodeForParam(nodePath, valueProp, aBuf);
                        } else {
                        ImmutablePropertyInfo propInfo = XMLTreeViewUtils.lookupPropertyInfo(getDictionary(), className, aPNCList, dataPage.getProperty("pyMappedValueProperty"));
                        if (propInfo != null) {
                            // Ensure the mapped value property not multipage
                            char mode = propInfo.getMode();
                            if (mode != 's' && mode != 'l' && mode != 'g') {
                                oLog.error("Target value property '" + valueProp + "' of class '" + className + "' has invalid mode: " + getDictionary().getModeName(mode));
                                if (isEditing()) {
                                    dataPage.getProperty("pyMappedValueProperty").addMessage("pzMultiValueProperty");
                                }
                            } else {
                                aBuf.append("\n// Extract element character data\n");
                                aBuf.append("if (oLog.isDebugEnabled())\n");
                                aBuf.append("oLog.debug(\"").append(nodePath);
                                aBuf.append(" - extracting element character data\");\n\n");
                                aBuf.append("sourceVal = XMLUtils.getElementNodeValue(level");
                                aBuf.append(aDepth).append("Node, ignoreWhitespace);\n");
                                // The element's local name is the group key, so a value group gets
                                // one entry per element name.
                                String groupKey = "level" + aDepth + "Node.getLocalName()";
                                appendTargetValueCode(nodePath, valueProp, groupKey, xsdType, mode, propInfo.getType(), aDepth, aBuf);
                            }
                        }
                    
                     }
                }
                // Continue to process the child nodes
                StringBuilder tempBuf = StringBuilderFactory.acquire(1024);
                // The children are generated at the same depth, so their attributes read this
                // element's node and their elements become depth N+1.
                appendParsingCode(aPNCList, aNodePage, nodePath, className, aHasTypeSubs, aHasElemSubs, aDepth, aDeclMap, tempBuf, aExtraBuf);
                aBuf.append(StringBuilderFactory.exchangeForString(tempBuf));
            } else if (MAP_MODE_LITERAL.equals(mapMode)) {
                // Literal mode requires a value property; a blank one adds pzLiteralMappingValue
                // without checking whether the rule is being edited.
                if (valueProp.length() == 0) {
                    oLog.error("Target value property is not specified for literal XML mapping");
                    dataPage.getProperty("pyMappedValueProperty").addMessage("pzLiteralMappingValue");
                } else {
                    ImmutablePropertyInfo propInfo = XMLTreeViewUtils.lookupPropertyInfo(getDictionary(), className, aPNCList, dataPage.getProperty("pyMappedValueProperty"));
                    if (propInfo != null) {
                        // Ensure the mapped value property not multipage
                        char mode = propInfo.getMode();
                        if (mode != 's' && mode != 'l' && mode != 'g') {
                            oLog.error("Target value property '" + valueProp + "' of class '" + className + "' has invalid mode: " + getDictionary().getModeName(mode));
                            if (isEditing()) {
                                dataPage.getProperty("pyMappedValueProperty").addMessage("pzMultiValueProperty");
                            }
                        } else {
                            aBuf.append("\n// Serialize XML content\n");
                            aBuf.append("if (oLog.isDebugEnabled())\n");
                            aBuf.append("oLog.debug(\"").append(nodePath);
                            aBuf.append(" - serializing literal XML content\");\n\n");
                            // DOM2Writer.nodeToString serializes the element with its children
                            // into sourceVal, which then goes through the same value step as text
                            // content.
                            aBuf.append("sourceVal = DOM2Writer.nodeToString(level");
                            aBuf.append(aDepth).append("Node);\n");
                            String groupKey = "level" + aDepth + "Node.getLocalName()";
                            appendTargetValueCode(nodePath, valueProp, groupKey, xsdType, mode, propInfo.getType(), aDepth, aBuf);
                        }
                    }
                }
            } else if (MAP_MODE_RULE.equals(mapMode)) {
                // Both keys of the component rule are required; the namespace key is checked
                // first, so only one ValueRequired message is added at a time.
                if (ruleKey1.length() == 0) {
                    oLog.error("Namespace key of component XML parse rule is blank");
                    if (isEditing()) {
                        dataPage.getProperty("pyComponentRuleKey1").addMessage("ValueRequired");
                    }
                } else if (ruleKey2.length() == 0) {
                    oLog.error("Element Name key of component XML parse rule is blank");
                    if (isEditing()) {
                        dataPage.getProperty("pyComponentRuleKey2").addMessage("ValueRequired");
                    }
                } else if (validateParseRuleReference(getDatabase(), className, dataPage.getProperty("pyComponentRuleKey1"), dataPage.getProperty("pyComponentRuleKey2"))) {
                    aBuf.append("\n// Invoke the component parse rule\n");
                    aBuf.append("if (oLog.isDebugEnabled())\n");
                    aBuf.append("oLog.debug(\"").append(nodePath);
                    aBuf.append(" - invoking XML parse rule ").append(ruleKey1);
                    aBuf.append('.').append(ruleKey2).append("\");\n\n");
                    // The component rule receives this element and the page assigned by the target
                    // page step for it, so its own mapping starts at that page.
                    aBuf.append("tools.getParseUtils().parseXML(level");
                    aBuf.append(aDepth).append("Node, \"").append(ruleKey1);
                    aBuf.append("\", \"").append(ruleKey2).append("\", level");
                    aBuf.append(aDepth+1).append("Page);\n"); 
                }
            }
            if(pyIsNillable.equals("true"))
                aBuf.append("\n }\n");
        }
    }

    /**
     * Emits the assignment of levelN+1Page, the page that the mapping code at depth N writes to. A
     * page property starting with '.' resolves an embedded page of levelNPage by its page mode;
     * any other non-empty name finds a top-level page by name; a blank one reuses levelNPage. An
     * override class is only allowed with an embedded page property, and element or type
     * substitution may then replace the page with one of another class.
     */
    private void appendTargetPageCode(ClipboardProperty aPNCList, ClipboardPage aDataPage, String aNodePath, String aClassName, boolean aHasTypeSubs, boolean aHasElemSubs, int aDepth, Map aDeclMap, StringBuilder aBuf) {
        String pageProp = aDataPage.getString("pyMappedPageProperty");
        String override = aDataPage.getString("pyOverrideClass");
        String nodeName = aDataPage.getString("pyNodeName");
        String nodeType = aDataPage.getString("pyNodeType");
        String mapMode = aDataPage.getString("pyMappingMode");
        String subMode = aDataPage.getString("pySubstitutionMode");

        // Determine whether this node sets an embedded page property
        if (pageProp.length() > 0 && pageProp.charAt(0) == '.') {
            ImmutablePropertyInfo propInfo = XMLTreeViewUtils.lookupPropertyInfo(getDictionary(), aClassName, aPNCList, aDataPage.getProperty("pyMappedPageProperty"));
            if (propInfo != null) {
                char mode = propInfo.getMode();
                // Only the page modes 'S', 'L' and 'G' (embedded page, page list, page group) are
                // accepted; others log an error and add pzMultipageProperty while editing.
                if (mode != 'S' && mode != 'L' && mode != 'G') {
                    oLog.error("Target page property '" + pageProp + "' of class '" + aClassName + "' has invalid mode: " + getDictionary().getModeName(mode));
                    if (isEditing()) {
                        aDataPage.getProperty("pyMappedPageProperty").addMessage("pzMultipageProperty");
                    }
                } else {
                    // Add a method var to store the current target page reference
                    addMapPageDecl(aDepth+1, aDeclMap);
                    aBuf.append("\n// Set the current target page reference\n");
                    aBuf.append("if (oLog.isDebugEnabled())\n");
                    aBuf.append("oLog.debug(\"").append(aNodePath);
                    if (mode == 'S') {
                        aBuf.append(" - resetting target page to embedded page ");
                        aBuf.append(pageProp).append("\");\n\n");
                        aBuf.append("level").append(aDepth+1).append("Page = level");
                        aBuf.append(aDepth).append("Page.getProperty(\"").append(pageProp);
                        aBuf.append("\").getPageValue();\n");
                    } else if (mode == 'L') {
                        aBuf.append(" - appending a new page to page-list property ");
                        aBuf.append(pageProp).append("\");\n\n");
                        aBuf.append("level").append(aDepth+1).append("Page = level");
                        aBuf.append(aDepth).append("Page.getProperty(\"").append(pageProp);
                        // LIST_APPEND makes each execution of this step add a new page, so inside
                        // a loop every element gets its own page.
                        aBuf.append("\").getPageValue(ClipboardProperty.LIST_APPEND);\n");
                    } else {
                        aBuf.append(" - adding a new page to page-group property ");
                        aBuf.append(pageProp).append(" using subscript\"+groupSubscript);\n\n");

                        aBuf.append("level").append(aDepth+1).append("Page = level");
                        aBuf.append(aDepth).append("Page.getProperty(\"").append(pageProp);
                        // For a wildcard node the group subscript is the local name, from attrNode
                        // for attributes or from the element node; otherwise the groupSubscript
                        // field set by the enclosing repeating loop is used.
                        if (NODE_NAME_WILDCARD.equals(nodeName)) {
                            if (NODE_TYPE_ATTR.equals(nodeType)) {
                                aBuf.append("\").getPageValue(attrNode.getLocalName());\n");
                            } else {
                                aBuf.append("\").getPageValue(level").append(aDepth).append("Node.getLocalName());\n");
                            }
                        } else {
                          aBuf.append("\").getPageValue(groupSubscript);\n"); 
                        }
                    }
                    // Set the target page class if an override was specified
                    if (override.length() > 0 && !override.equals(propInfo.getEmbeddedPageClass())) {
                        aBuf.append("\n// Override the target page class\n");
                        aBuf.append("if (oLog.isDebugEnabled())\n");
                        aBuf.append("oLog.debug(\"").append(aNodePath);
                        aBuf.append(" - setting target page class to ").append(override);
                        aBuf.append("\");\n\n");
                        aBuf.append("level").append(aDepth+1);
                        aBuf.append("Page.replace(tools.createPage(\"").append(override);
                        aBuf.append("\", \"\"));\n");
                    }

                    // Determine if element substitution should be performed
                    if (NODE_TYPE_ELEM.equals(nodeType) && MAP_MODE_RULE.equals(mapMode) && ((aHasElemSubs && SUBTITUTION_MODE_ELEMENT.equals(subMode)) || (aHasTypeSubs && SUBTITUTION_MODE_TYPE.equals(subMode)))) {
                        aBuf.append("\n// Look for a substitute page class\n");
                        aBuf.append("className = (String)");
                        if (SUBTITUTION_MODE_ELEMENT.equals(subMode)) {
                            aBuf.append("elemSubs.get(new QName(level");
                            aBuf.append(aDepth).append("Node.getNamespaceURI(), level");
                            aBuf.append(aDepth).append("Node.getLocalName()));\n");
                        } else {
                            aBuf.append("typeSubs.get(XMLUtils.getTypeQName(level");
                            aBuf.append(aDepth).append("Node));\n");
                        }

                        // With no matching entry className is null and the page keeps its class.
                        aBuf.append("if (className != null) {\n");
                        aBuf.append("\n// Reset the target page class\n");
                        aBuf.append("if (oLog.isDebugEnabled())\n");
                        aBuf.append("oLog.debug(\"").append(aNodePath);
                        aBuf.append(" - setting substitute target page class to \" + className);\n\n");
                        aBuf.append("level").append(aDepth+1);
                        aBuf.append("Page.replace(tools.createPage(className, \"\"));\n");
                        aBuf.append("}\n");
                    }
                }
            }
        } else if (pageProp.length() > 0) {
            // Write to a page which is not an embedded page
            // Don't assume the target page is included in the activity's PNC list;
            // set its class to the appropriate value only if it is included in the list
            if (override.length() == 0) {
                // The pages-and-classes list may not contain the page; className is then null and
                // no class is set on it.
                String className = XMLTreeViewUtils.lookupNamedPageClass(pageProp, aPNCList);

                // Add a method var to store the current target page reference
                addMapPageDecl(aDepth+1, aDeclMap);
                aBuf.append("\n// Set the current target page reference\n");
                aBuf.append("if (oLog.isDebugEnabled())\n");
                aBuf.append("oLog.debug(\"").append(aNodePath);
                aBuf.append(" - resetting target page to page ");
                aBuf.append(pageProp).append("\");\n\n");
                aBuf.append("level").append(aDepth+1).append("Page = tools.findPage(\"");
                aBuf.append(pageProp).append("\", false);\n");
                if (className != null) {
                    // The class is written only when the found page has none yet, so an existing
                    // class is kept.
                    aBuf.append("if (level").append(aDepth+1);
                    aBuf.append("Page.getClassName().length() == 0)\n");
                    aBuf.append("level").append(aDepth+1).append("Page.putString(\"pxObjClass\", \"");
                    aBuf.append(className).append("\");\n");
                }
            } else {
                // A named page cannot take an override class; the error adds pzOverideContextPage
                // while editing and emits no assignment.
                oLog.error("Invalid use of the Override Class field");
                if (isEditing()) {
                    aDataPage.getProperty("pyOverrideClass").addMessage("pzOverideContextPage");
                }
            }
        } else if (override.length() == 0) {
            // Add a method var to store the current target page reference
            addMapPageDecl(aDepth+1, aDeclMap);
            aBuf.append("\n// Set the current target page reference\n");
            // With no page property the node keeps writing to the parent's page, for example
            // level2Page = level1Page.
            aBuf.append("level").append(aDepth+1).append("Page = level");
            aBuf.append(aDepth).append("Page;\n");
        } else {
            // An override class needs a page property to apply to, so this case adds
            // pzNoContextPage while editing and emits no assignment.
            oLog.error("Invalid use of the Override Class field");
            if (isEditing()) {
                aDataPage.getProperty("pyOverrideClass").addMessage("pzNoContextPage");
            }
        }
    }

    /**
     * Callers use it only for references starting with "param." or "Param.", so substring(6)
     * removes that six-character prefix: "param.OrderId" becomes the parameter name "OrderId".
     */
    private static void appendTargetValueCodeForParam(String aNodePath, String aPropRef, StringBuilder aBuf) {
        aBuf.append("\n// Set the parameter value\n");
        aBuf.append("if (oLog.isDebugEnabled())\n");
        aBuf.append("oLog.debug(\"").append(aNodePath);
        aBuf.append(" - setting parameter value ");
        aBuf.append(aPropRef).append("\");\n\n");
        aBuf.append("activityParamPage.putString(\"");
        aBuf.append(aPropRef.substring(6));
        aBuf.append("\", sourceVal);\n"); 
    }

    /**
     * Emits the assignment of targetProp on levelN+1Page for the value mode, then the conversion
     * of sourceVal by property type and XSD type. aGroupKey is pasted in as a Java expression,
     * such as level2Node.getLocalName() or a quoted literal. Date and time conversions are wrapped
     * in a try whose catch logs a warning and stores sourceVal unchanged, so a value such as
     * "tomorrow" for an XSD date still reaches the property.
     */
    private static void appendTargetValueCode(String aNodePath, String aPropRef, String aGroupKey, String aXSDType, char aMode, char aType, int aDepth, StringBuilder aBuf) {
        aBuf.append("\n// Set the target property\n");
        aBuf.append("if (oLog.isDebugEnabled())\n");
        aBuf.append("oLog.debug(\"").append(aNodePath);
        if (aMode == 's') {
            // FOR SINGLE VALUE
            aBuf.append(" - setting target property ");
            aBuf.append(aPropRef).append("\");\n\n");
            aBuf.append("targetProp = level").append(aDepth+1);
            aBuf.append("Page.getProperty(\"");
            aBuf.append(aPropRef);
            aBuf.append("\");\n");
        } else if (aMode == 'l') {
            // FOR VALUE LIST
            aBuf.append(" - appending value to value-list property ");
            aBuf.append(aPropRef).append("\");\n\n");
            aBuf.append("targetProp = level").append(aDepth+1);
            aBuf.append("Page.getProperty(\"");
            aBuf.append(aPropRef);
            aBuf.append("\").getPropertyValue(ClipboardProperty.LIST_APPEND);\n");
        } else {
          aBuf.append(" - adding value to value-group property ");
          aBuf.append(aPropRef).append("\");\n\n");
          aBuf.append("targetProp = level").append(aDepth+1);
          aBuf.append("Page.getProperty(\"");
          aBuf.append(aPropRef);
          aBuf.append("\").getPropertyValue(").append(aGroupKey).append(");\n");
        }

        String xsdFormat = null;
        // Type 'D' or 'M' with XSD type "date" uses parseXSDDate; "dateTime" also allows 'C';
        // "time" allows 'M' and 'C'. Any other pairing, such as 'D' with "time", falls through to
        // a plain setValue.
        if (((aType == 'D') || (aType == 'M')) && ("date".equals(aXSDType))) {
            aBuf.append("try {\n");
            aBuf.append("targetProp.setValue(PRDateFormat.parseXSDDate(sourceVal));\n");
            xsdFormat = "date";
        } else if (((aType == 'D') || (aType == 'M') || (aType == 'C')) && ("dateTime".equals(aXSDType))) {
            aBuf.append("try {\n");
            aBuf.append("targetProp.setValue(PRDateFormat.parseXSDDateTime(sourceVal));\n");
            xsdFormat = "dateTime";
        } else if (((aType == 'M') || (aType == 'C')) && ("time".equals(aXSDType))) {
            aBuf.append("try {\n");
            aBuf.append("targetProp.setValue(PRDateFormat.parseXSDTime(sourceVal));\n");
            xsdFormat = "time";
        } else {
        	// For type 'S' the generated code converts "0" and "1", after trimming, to "false" and
        	// "true" unless the dynamic setting named in the emitted call is "true"; for example "
        	// 1 " becomes "true".
        	if(aType == 'S')
        	{
        		aBuf.append("\n{\nString strDoNotConvertBooleans = tools.getSystemSettings().getDynamic(");
				aBuf.append("\"Pega-IntegrationEngine\", \"ParseXML/DOM/DoNotConvertBooleanValues\");");
				aBuf.append("\nboolean doNotConvertBooleans = strDoNotConvertBooleans!=null ? ");
				aBuf.append("\"true\".equalsIgnoreCase(strDoNotConvertBooleans.trim()) : false ;");
				aBuf.append("\nif(!doNotConvertBooleans) {");
	             aBuf.append("\nif (sourceVal != null && \"0\".equals(sourceVal.trim())) { \n");
	             aBuf.append("sourceVal = \"false\"; } \nelse if (sourceVal != null && \"1\".equals(sourceVal.trim())) {\n");
	             aBuf.append("sourceVal = \"true\"; } ");
	             aBuf.append("\n}\n}");
        		aBuf.append("targetProp.setValue(sourceVal);\n");

        	}
        	else
        	{
        		aBuf.append("targetProp.setValue(sourceVal);\n");
        	}
        	
        }

        // xsdFormat is set only in the three conversion branches, so the catch block closes
        // exactly the try those branches opened.
        if (xsdFormat != null) {
            aBuf.append("} catch (Exception ex) {\n");
            aBuf.append("oLog.warn(\"Inbound XML stream contains a ").append(xsdFormat);
            aBuf.append(" value which does not conform to the XSD lexical representation for such values. ");
            aBuf.append("Because of this, the source value will be copied to the clipboard as-is, with no conversion.\");\n");
            aBuf.append("targetProp.setValue(sourceVal);\n");
            aBuf.append("}\n");
        }
    }

    /**
     * Returns true when the class name starts with "param" in any letter case, skipping the
     * lookup, or when a Rule-Parse-XML instance with the given class, namespace and element name
     * opens. Otherwise, including when the database throws, it logs the error, adds "Could not
     * locate a parse rule instance" followed by the three keys joined by dots as a message on the
     * element name key, and returns false.
     */
    static boolean validateParseRuleReference(Database aDatabase, String aClassName, ClipboardProperty aNamespaceKey, ClipboardProperty aElemNameKey) {
        // Skip validation for parameterized class names
        if (aClassName.toLowerCase().startsWith("param")) {
            return true;
        }
        StringMap ruleKeys = new HashStringMap();
        ruleKeys.put("pxObjClass", "Rule-Parse-XML");
        ruleKeys.put("pyClassName", aClassName);
        ruleKeys.put("pyNamespace", aNamespaceKey.getStringValue());
        ruleKeys.put("pyElementName", aElemNameKey.getStringValue());
        try {
            // The second argument of open is false; only whether a non-null result comes back
            // matters here.
            if (aDatabase.open(ruleKeys, false) != null) {
                return true;
            }
        } catch (DatabaseException e) {
            oLog.error("Caught database exception", e);
        }
        String msg = String.format("Could not locate a parse rule instance %s.%s.%s", aClassName, aNamespaceKey.getStringValue(), aElemNameKey.getStringValue());
        oLog.error(msg);
        aElemNameKey.addMessage(msg);
        return false;
    }

    /**
     * The key letter keeps page, node and list declarations of the same depth apart ("p3", "n3",
     * "l3"); the first call for a key stores the declaration and later calls for that key change
     * nothing.
     */
    private static void addMapPageDecl(int aDepth, Map aDeclMap) {
        String key = "p" + aDepth;
        if (!aDeclMap.containsKey(key)) {
            StringBuilder buf = StringBuilderFactory.acquire(64);
            buf.append("ClipboardPage level").append(aDepth).append("Page;\n");
            aDeclMap.put(key, StringBuilderFactory.exchangeForString(buf));
        }
    }

    /**
     * Declares the element field for one depth, for example "Element level2Node;" under key "n2".
     */
    private static void addNodeDecl(int aDepth, Map aDeclMap) {
        String key = "n" + aDepth;
        if (!aDeclMap.containsKey(key)) {
            StringBuilder buf = StringBuilderFactory.acquire(64);
            buf.append("Element level").append(aDepth).append("Node;\n");
            aDeclMap.put(key, StringBuilderFactory.exchangeForString(buf));
        }
    }

    /**
     * Declares the node list field for one depth, for example "List level2NodeList;" under key
     * "l2"; only repeating elements need it.
     */
    private static void addNodeListDecl(int aDepth, Map aDeclMap) {
        String key = "l" + aDepth;
        if (!aDeclMap.containsKey(key)) {
            StringBuilder buf = StringBuilderFactory.acquire(64);
            buf.append("List level").append(aDepth).append("NodeList;\n");
            aDeclMap.put(key, StringBuilderFactory.exchangeForString(buf));
        }
    }

    /**
     * Reads pyArrayTypeName from the pyUserData of the page returned by getParentPage; a non-empty
     * value makes the caller take children by position rather than by name.
     */
    private static boolean isSOAPArrayElem(ClipboardPage aNodePage) {
        ClipboardPage parentPage = aNodePage.getParentPage();
        if (parentPage != null) {
            ClipboardPage dataPage = parentPage.getPage(REF_USER_DATA);
            if (dataPage.getString("pyArrayTypeName").length() > 0) {
                return true;
            }
        }
        return false;
    }
}
