package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.ExtractTreeParser;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.extract.OutputData;
import com.lanritec.belvarex.priv.extract.TreeNode;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Stateless singleton; all parsing state lives in parameters, so the one shared instance can be
 * used by several callers at once.
 */
public class BasicExtractTreeParser implements ExtractTreeParser {
    private static final String       VERSION = ModuleVersion.register("$Id: BasicExtractTreeParser.java 182112 2016-03-16 14:15:05Z DevUser $");

    private static final LogHelper oLog = new LogHelper(BasicExtractTreeParser.class);

    private BasicExtractTreeParser() {

    }

    /**
     * BasicExtractPage_Parser static instance.
     */
    private static final BasicExtractTreeParser instance = new BasicExtractTreeParser();

    /**
     * Gets the BasicExtractTreeParser (eliminates need for static methods)
     */
    public static BasicExtractTreeParser getParser() {
        return instance;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.data.external.access.ExtractTreeParser#
     * parse(com.lanritec.belvarex.pub.clipboard.ClipboardPage
     * , com.lanritec.belvarex.data.external.access.EngineDatabase)
     */
    @Override
    public Map<String, OutputData> parse(ClipboardPage extractPage, EngineDatabase db) {
        Map<String, OutputData> outputMap = new HashMap<String, OutputData>();

        Stack<TreeNode> tempStack = new Stack<TreeNode>();
        // Throws on a missing pyTree property itself; only a present but empty page value reaches
        // the error below.
        ClipboardPage treePage = extractPage.getProperty(".pyTree").getPageValue();
        if (treePage != null) {
            // Sets pyTree as the base node and assigns it to the Input Table
            TreeNode topNode = new TreeNode();
            // The @base root has an empty path name; getFullPath recognises it by name and adds no
            // leading dot.
            topNode.name("@base").type("Unknown").pathName("");
            tempStack.push(topNode);

            // Parsing begins at the children of the first pyTreeNodes entry, skipping the root
            // entry itself.
            parseTree(treePage.getProperty(".pyTreeNodes").getPageValue(1).getProperty(".pyTreeNodes"),
                    treePage.getProperty(".pyTreeNodes").getPageValue(1), tempStack, outputMap, extractPage, db);
            // Pop keeps the stack balanced so it is empty again before the map is returned.
            tempStack.pop();
            return outputMap;
        }
        oLog.error("Extract rule does not have the appropriate properties defined");
        throw new PRRuntimeException("Extract rule does not have the appropriate properties defined");
    }

    /**
     * Parse the Tree to populate the node, path and outputMap.
     * 
     * @param currNodeProperty
     *            Current ClipboardProperty
     * @param parentNodePage
     *            Current ClipboardPage
     * @param path
     *            Stack of the nodes leading to the current node
     * @param outputMap
     *            Output map to populate with the Output objects to be stored
     * @param extractPage
     *            The extract page to get the table associations from
     * @param db
     *            The EngineDatabase object used by the extract page
     */
    private void parseTree(ClipboardProperty currNodeProperty, ClipboardPage parentNodePage, Stack<TreeNode> path,
            Map<String, OutputData> outputMap, ClipboardPage extractPage, EngineDatabase db) {
        // Snapshot of the stack for this level, so pushes made by recursive calls do not change
        // pathList during the loop.
        List<TreeNode> pathList = Arrays.asList(path.toArray(new TreeNode[path.size()]));

        for (Iterator<ClipboardProperty> it = currNodeProperty.iterator(); it.hasNext();) {
            ClipboardProperty nodeProp = it.next();
            ClipboardPage propPage = nodeProp.getPageValue();
            ClipboardPage userDataPage = propPage.getPage("pyUserData");
            String type = userDataPage.getString("pyType");
            if (DatabaseUtilsCommonImpl.getInstance().isScalarType(type)) { // The current node is a Property
                // Finds the column properties of the node
                com.lanritec.belvarex.priv.extract.PropertyData prop = new com.lanritec.belvarex.priv.extract.PropertyData();
                prop.name(propPage.getString(".pyName")).outputName(userDataPage.getString(".pyMapName"))
                .type(userDataPage.getString(".pyType")).precision(userDataPage.getString(".pyPrecision"))
                .nodeLevel(pathList.size()).isGenerated(false);

                // Similar to OutputData, determines if property is a page property and gets the full node path
                if (parentNodePage.getString(".pyUserData.pyType").equals("Page")) {
                    String currPath = "";
                    // Walks from the nearest ancestor up and stops at the first non-Page node; for
                    // ancestors a(Page), b(Page) under @base this gives "a.b.".
                    for (int j = pathList.size(); j > 0; j--) {
                        TreeNode parentNode = pathList.get(j - 1);
                        if (!parentNode.getType().equals("Page")) {
                            break;
                        } else {
                            currPath = parentNode.getName() + "." + currPath;
                        }
                    }
                    prop.nodeName(currPath).isPageProp(true);
                } else {
                    prop.isPageProp(false);
                }

                // Passing the PropertyData and other relevant variables to addPropertyToOutputMap()
                addPropertyToOutputMap(prop, outputMap, parentNodePage, pathList, extractPage, db);
            } else if (DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(type)) { // Value List or Value Group
                                                                                         // type
                TreeNode node = new TreeNode();
                // Value lists and groups become a one-level path only for this property and are
                // never pushed onto the shared stack.
                node.name(propPage.getString("pyName")).type(userDataPage.getString("pyType"))
                .pathName(propPage.getString("pyName")).outputName(userDataPage.getString("pyOutputName"))
                .keyName(userDataPage.getString("pyKeyName"));
                List<TreeNode> newPathList = new ArrayList<TreeNode>(pathList.size() + 1);
                Iterator<TreeNode> pathListIter = pathList.iterator();
                while (pathListIter.hasNext()) {
                    newPathList.add(pathListIter.next());
                }
                newPathList.add(node);
                com.lanritec.belvarex.priv.extract.PropertyData prop = new com.lanritec.belvarex.priv.extract.PropertyData();
                prop.name(propPage.getString(".pyName")).outputName(userDataPage.getString(".pyMapName"))
                .type(userDataPage.getString(".pyType")).precision(userDataPage.getString(".pyPrecision"))
                .nodeName(propPage.getString(".pyName")).nodeLevel(pathList.size() + 1).isGenerated(false);

                addPropertyToOutputMap(prop, outputMap, propPage, newPathList, extractPage, db);
            } else { // Page type or unknown type
                TreeNode node = new TreeNode();
                node.name(propPage.getString("pyName")).type(userDataPage.getString("pyType"))
                .pathName(propPage.getString("pyName")).outputName(userDataPage.getString("pyOutputName"))
                .keyName(userDataPage.getString("pyKeyName"));
                // Page and unknown types are pushed before the recursion and popped after it, so
                // sibling nodes see the same path.
                path.push(node);
                parseTree(propPage.getProperty("pyTreeNodes"), propPage, path, outputMap, extractPage, db);
                path.pop();
            }
        }
    }

    /**
     * Simple immutable pair of values.
     */
    class Pair<L, R> {
        public final L left;
        public final R right;

        public Pair(L left, R right) {
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Get the full node path for a given list of nodes.
     * 
     * @param path
     *            Current node list
     * @return Pair (String pathVal, int lastNonPageIndex) - the full node path, and the last non-page node index.
     */
    private Pair<String, Integer> getFullPath(List<TreeNode> path) {
        // Names are joined with dots except before @base; for @base, Orders, Lines the result is
        // "@base.Orders.Lines".
        String fullPath = "";
        int lastNonPageIndex = 0;
        for (int i = 0; i < path.size(); i++) {
            TreeNode currNode = path.get(i);
            if (!currNode.getName().equals("@base")) {
                fullPath = StringUtils.concat(0, fullPath, ".");
            }
            fullPath = StringUtils.concat(0, fullPath, currNode.getName());
            lastNonPageIndex = i;
            // If the last node in the list is a Page, subsequent Page nodes are ignored and just added as a column.
            if (i == path.size() - 1) {
                // Only trailing Page nodes are trimmed; Page nodes in the middle of the path stay
                // part of the key.
                int j = i;
                // The j > 0 bound keeps @base from ever being trimmed, so lastNonPageIndex cannot
                // drop below zero.
                while (j > 0 && DatabaseUtilsCommonImpl.getInstance().isPageType(path.get(j).getType())) {
                    int index = fullPath.lastIndexOf(".");
                    fullPath = fullPath.substring(0, index);
                    lastNonPageIndex--;
                    j--;
                }
            }
        }
        return new Pair<String, Integer>(fullPath, lastNonPageIndex);
    }

    /**
     * External tables receive their class key properties as Text(128) columns; all others receive
     * only pzInsKey.
     */
    private void addKeyProperties(OutputData outputData, ClipboardPage extractPage, EngineDatabase db){
        String className = extractPage.getString("pyClassName");

        try {
            ClassDefinition classDef = DataProviderBridge.get().getClassMap().getDef(className);

            EngineDatabaseTable table = DataProviderBridge.get().getClassMap().getTableName(className, db);
            DataStoreTableKey tableKey = new DataStoreTableKey(table);

            // Any failure here, including a null tableInfo, is caught below and rethrown as
            // PRRuntimeException with the class name.
            TableInformation tableInfo = (TableInformation) TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, db, null);

            if (tableInfo.isExternal()) {
                List keys = classDef.getKeyPropertyList();

                if (keys != null) {
                    Iterator keyIter = keys.iterator();
                    while (keyIter.hasNext()) {
                        String propName = (String) keyIter.next();

                        com.lanritec.belvarex.priv.extract.PropertyData property = new com.lanritec.belvarex.priv.extract.PropertyData();
                        property.name(propName).outputName(propName)
                        .type("Text").precision("128").nodeLevel(0).isGenerated(false);
                        outputData.addProperty(property);
                    }
                }
            } else {
                com.lanritec.belvarex.priv.extract.PropertyData property = new com.lanritec.belvarex.priv.extract.PropertyData();
                property.name("pzInsKey").outputName("pzInsKey")
                .type("Text").precision("128").nodeLevel(0).isGenerated(false);
                outputData.addProperty(property);
            }

        } catch (Exception ex) {
            oLog.error(ex.getMessage(), ex);
            throw new PRRuntimeException("There was an error when adding the key properties for the class - " + className + 
                    ". Please check the log for details.");
        }
    }

    /**
     * Get the current OutputData object by the given path name or instantiate it if it doesn't exist.
     * 
     * @param nodePage Current ClipboardPage
     * @param path Current ClipboardPage list
     * @param outputMap Output map to populate with the Output objects to be stored
     * @param extractPage
     *            The extract page to get the table associations from
     * @param db
     *            The EngineDatabase object used by the extract page
     * @return OutputData object
     */
    private OutputData getOutputDataObject(ClipboardPage nodePage, List<TreeNode> path, Map<String, OutputData> outputMap,
            ClipboardPage extractPage, EngineDatabase db) {
        OutputData outputData;
        String fullPath;
        int lastNonPageIndex;
        // Gets the full node path and the index of the last non-page type node
        Pair<String, Integer> pathInfo = getFullPath(path);
        fullPath = pathInfo.left;
        lastNonPageIndex = pathInfo.right;
        // One OutputData per full path; later properties on the same path reuse it, so keys and
        // index columns are added only once.
        if (!outputMap.containsKey(fullPath)) {
            // Instantiates a new OutputData object to be stored
            outputData = new OutputData();
            // Gets all of the nodes that belong to the given OutputData object
            List<TreeNode> nodeList = new ArrayList<TreeNode>();
            // The node list includes lastNonPageIndex, so trailing Page nodes that were trimmed
            // from the path are left out.
            for (int i = 0; i <= lastNonPageIndex; i++) {
                nodeList.add(path.get(i));
            }
            outputData.nodes(nodeList);
            // Sets the output table to the user data output name, and instantiates the properties vector
            if (fullPath.equals("@base")) {
                // Populate the base key properties
                ClipboardPage userDataPage = nodePage.getPage("pyUserData");
                outputData.name("@base").table(userDataPage.getString("pyOutputName")).properties(new ArrayList<com.lanritec.belvarex.priv.extract.PropertyData>());
                addKeyProperties(outputData, extractPage, db);
            } else {
                ClipboardPage userDataPage = nodePage.getPage("pyUserData");
                // When trailing Page nodes were trimmed, the table is named after the last
                // non-page ancestor rather than the current node.
                if (lastNonPageIndex + 1 != path.size()) {
                    outputData.name(path.get(lastNonPageIndex).getName()).table(path.get(lastNonPageIndex).getOutputName());
                } else {
                    outputData.name(nodePage.getString("pyName")).table(userDataPage.getString("pyOutputName"));
                }

                List<com.lanritec.belvarex.priv.extract.PropertyData> props = new ArrayList<com.lanritec.belvarex.priv.extract.PropertyData>();

                // If it's a top-level OutputData object, prop is the index
                // else prop is the _key
                int listLevel = path.size();

                // do-while runs at least once, so a path of length 1 is still checked before the
                // loop condition ends it.
                do {
                    com.lanritec.belvarex.priv.extract.PropertyData property = new com.lanritec.belvarex.priv.extract.PropertyData();
                    TreeNode curNode = path.get(listLevel - 1);

                    if (DatabaseUtilsCommonImpl.getInstance().isPageListType(curNode.getType())
                            || DatabaseUtilsCommonImpl.getInstance().isValueListType(curNode.getType())) { // Page
                        // List
                        // or
                        // Value
                        // List
                        if (listLevel == path.size()) {
                            // key_name is "" when flattening, the output_name is then the name
                            String keyName = userDataPage.getString("pyKeyName");
                            property.name(nodePage.getString("pyName") + "_index")
                            .outputName(keyName.equals("") ? nodePage.getString("pyName") + "_index" : keyName);
                        } else {
                            property.name(curNode.getName() + "_index")
                            .outputName("".equals(curNode.getKeyName()) ? curNode.getName() : curNode.getKeyName());
                        }
                        property.type("Integer").precision("").nodeLevel(listLevel).isGenerated(true).isIndexOrKey(true);
                        props.add(property);
                    } else if (DatabaseUtilsCommonImpl.getInstance().isPageGroupType(curNode.getType())
                            || DatabaseUtilsCommonImpl.getInstance().isValueGroupType(curNode.getType())) { // Page
                        // Group
                        // or
                        // Value
                        // Group
                        if (listLevel == path.size()) {
                            String keyName = userDataPage.getString("pyKeyName"); 
                            property.name(nodePage.getString("pyName") + "_key").outputName((keyName.equals("") ?
                                    nodePage.getString("pyName") + "_key" : keyName));
                        } else {
                            property.name(curNode.getName() + "_key").outputName("".equals(curNode.getKeyName()) ? curNode.getName() : curNode.getKeyName());
                        }
                        // Group keys are Text and take their precision from the current node's
                        // user data, even for ancestor levels.
                        property.type("Text").precision(userDataPage.getString("pyPrecision")).nodeLevel(listLevel).isGenerated(true).isIndexOrKey(true);
                        props.add(property);
                    }
                } while (--listLevel > 1); // Stops before hitting @base
                // Populate the property list
                outputData.properties(props);

                addKeyProperties(outputData, extractPage, db);
            }
            // Add the current output
            outputMap.put(fullPath, outputData);
        } else {
            // The path already exists so get the output node and add the property
            outputData = outputMap.get(fullPath);
        }
        return outputData;
    }

    private void addPropertyToOutputMap(com.lanritec.belvarex.priv.extract.PropertyData propData,
            Map<String, OutputData> outputMap, ClipboardPage nodePage, List<TreeNode> path, ClipboardPage extractPage, EngineDatabase db) {

        // Creates the output entry on demand, so the first property on a path also triggers adding
        // the key columns.
        OutputData outputData = getOutputDataObject(nodePage, path, outputMap, extractPage, db);

        // Add the user specified or implicit properties to the outputData object.
        boolean skipProperty = false;

        String name = propData.getName();
        // Matching ignores case on both sides, so pzInsKey in any casing counts as a duplicate of
        // the automatic key column.
        if (name != null && name.equalsIgnoreCase("pzInsKey")) {
            // Skip pzInsKey if it has already been added as a key property
            for (Iterator it = outputData.getProperties().iterator(); it.hasNext();) {
                com.lanritec.belvarex.priv.extract.PropertyData currProperty = (com.lanritec.belvarex.priv.extract.PropertyData) it.next();
                String currPropName = currProperty.getName();

                if (currPropName.equalsIgnoreCase("pzInsKey")) {
                    skipProperty = true;
                    break;
                }
            }
        }

        if (!skipProperty) {
            outputData.getProperties().add(propData);
        }
    }
}
