/*
 * Turns a clipboard page into a tree of ExtractTreeNode objects, prints that tree as indented
 * text, and rebuilds it as a clipboard page under pyTree with nested pyTreeNodes and pyUserData
 * entries. populateExtractTreeNode walks nested pages recursively. It shares one lookupMap, keyed
 * by slash-joined property paths, so that properties repeated across list or group entries merge
 * into a single node. getExtractPage then walks the finished tree and writes, for each node, a
 * tree-node page and an entry in the matching pyProperties list. The tree must be populated before
 * it is printed or converted.
 */
package com.lanritec.belvarex.data.internal.bix.util;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.access.ExtractParameters;
import com.lanritec.belvarex.data.internal.bix.schema.ExtractTreeNode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.text.Collator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class BIXXSDUtils {

  /**
   * Class of the page created in getExtractPage.
   */
  private static final String RULEADMINEXTRACT = "Rule-Admin-Extract";

  /**
   * Each call must receive the same lookupMap, plus the path of the page being read. Example: with
   * parentReference "root", a Page property "Address" gets the key "root/Address", and its child
   * "City" gets "root/Address/City". Keys are checked before a node is added, so if a list holds
   * three pages that each have City, only one City node is created.
   */
  public static void populateExtractTreeNode(ClipboardPage aPage, ExtractTreeNode currentNode, String parentReference, Map<String, ExtractTreeNode> lookupMap) {
    // Sorting by Collator adds child nodes in locale-aware name order, whatever order the page's
    // entries come in.
    TreeMap tm = new TreeMap(Collator.getInstance());
    tm.putAll(aPage);
    Iterator itr = tm.values().iterator();
    while (itr.hasNext()) {
      ClipboardProperty prop = (ClipboardProperty) itr.next();
      String keyReference = parentReference + "/" + prop.getName();
      String propName = prop.getName();
      if (("Page List".equals(prop.getModeName())) || ("Page Group".equals(prop.getModeName()))) {
        if (!lookupMap.containsKey(keyReference)) {
          String pageClass = ((ClipboardPropertyAPI) prop).getClassName();
          ExtractTreeNode node = new ExtractTreeNode(ExtractTreeNode.PropertyMode.EMBEDDED, propName, null, prop.getModeName(), pageClass);
          currentNode.getNodeList().add(node);
          lookupMap.put(keyReference, node);
        }
        // Every entry of the list or group is read into the same node. The lookup at this key is
        // never null, because embedded keys always map to a node.
        Iterator pageListItr = prop.iterator();
        while (pageListItr.hasNext()) {
          ClipboardPage page = ((ClipboardProperty) pageListItr.next()).getPageValue();
          BIXXSDUtils.populateExtractTreeNode(page, lookupMap.get(keyReference), keyReference, lookupMap);
        }
      } else if ("Page".equals(prop.getModeName())) {
        if (!lookupMap.containsKey(keyReference)) {
          String pageClass = ((ClipboardPropertyAPI) prop).getClassName();
          ExtractTreeNode node = new ExtractTreeNode(ExtractTreeNode.PropertyMode.EMBEDDED, propName, null, prop.getModeName(), pageClass);
          currentNode.getNodeList().add(node);
          lookupMap.put(keyReference, node);
        }
        ClipboardPage page = prop.getPageValue();
        BIXXSDUtils.populateExtractTreeNode(page, lookupMap.get(keyReference), keyReference, lookupMap);
      } else {
        if (!lookupMap.containsKey(keyReference)) {
          String propType = prop.getTypeName();
          // Scalar nodes store the type name and no page class; embedded nodes store a null type
          // and the page class instead.
          ExtractTreeNode node = new ExtractTreeNode(ExtractTreeNode.PropertyMode.SCALAR, propName, propType, prop.getModeName());
          currentNode.getNodeList().add(node);
          //null value is added in lookupmap for scalar property. Since these fields
          //are terminal node they do not required to be refer later.
          lookupMap.put(keyReference, null);
        }
      }
    }
  }

  /**
   * Depth-first: each child goes on a new line after tabCount tabs. Only EMBEDDED nodes recurse.
   * Example: with tabCount 0, Address with child City gives "\n" + Address + "\n\t" + City, using
   * each node's string form.
   */
  public static void printExtractTree(ExtractTreeNode root, StringBuilder sb, int tabCount) {
    for (ExtractTreeNode node : root.getNodeList()) {
      sb.append("\n");
      for (int i = 0; i < tabCount; i++) {
        sb.append("\t");
      }
      sb.append(node);
      if (node.getMode() == ExtractTreeNode.PropertyMode.EMBEDDED) {
        printExtractTree(node, sb, tabCount + 1);
      }
    }
  }

  /**
   * The created page is expected to already hold .pyTree.pyTreeNodes(1) with its pyTreeNodes and
   * pyUserData. Each top-level child becomes one entry under that first tree node and one entry in
   * its user-data pyProperties.
   */
  public static ClipboardPage getExtractPage(ExtractTreeNode root, ExtractParameters param, PRThread thread) {
    ClipboardPage page = thread.createPage(RULEADMINEXTRACT, "TestDummyExtract");
    //putting values at top level
    page.putString(".pyClassName", param.getClassName());

    //getting selected notes and its user data map
    ClipboardProperty treeNodeProperty = page.getProperty(".pyTree.pyTreeNodes(1).pyTreeNodes");
    page.getPage(".pyTree.pyTreeNodes(1)").putString("pyName", param.getClassName());

    //updating the user data page of the tree. This map will have list of all the user selected fields in extract 
    ClipboardProperty userDataProperty = page.getProperty(".pyTree.pyTreeNodes(1).pyUserData");
    ClipboardPage userDataPage = userDataProperty.getPageValue();

    //adding the default selection of output format in XML.
    userDataPage.putString("pyOutputFormat", "XML");
    userDataPage.putString(".pyPropertyMode", "Class");
    userDataPage.putString(".pyType", "Class");
    userDataPage.putString(".pyPageClass", param.getClassName());

    for (ExtractTreeNode node : root.getNodeList()) {
      // Only top-level nodes are filtered here; processNestedNodes writes nested children without
      // this check.
      if ("pzinskey".equalsIgnoreCase(node.getPropertyName())) {
        continue;
      }
      // Index -1 is requested once per node, and the page it returns receives only that node's
      // data.
      ClipboardPage treeNodePage = treeNodeProperty.getPageValue(-1);
      addTreeNode(treeNodePage, node);
      addUserNode(userDataPage, node, param.getClassName());
      if (node.getMode() == ExtractTreeNode.PropertyMode.EMBEDDED) {
        ClipboardProperty innerTreeNodeProp = treeNodePage.getProperty(".pyTreeNodes");
        ClipboardProperty innerUserDataProp = treeNodePage.getProperty(".pyUserData");
        processNestedNodes(node, treeNodePage, innerTreeNodeProp, innerUserDataProp);
      }
    }
    return page;
  }

  //this is a reverse process to create tree node and map. If a new tree version or structure is included then below code required change.
  private static void addTreeNode(ClipboardPage treeNodePage, ExtractTreeNode node) {
    treeNodePage.putString(".pyName", node.getPropertyName());
    // Spaces are stripped so "Page List" becomes "PageList", to match the mode names compared
    // below.
    String propertyMode = node.getPropertyMode().replaceAll(" ", "");
    ClipboardProperty treeUserDataProperty = treeNodePage.getProperty(".pyUserData");
    ClipboardPage treeUserDataPage = treeUserDataProperty.getPageValue();
    treeUserDataPage.putString(".pyPropertyMode", propertyMode);
    treeUserDataPage.putString(".pyType", node.getPropertyType());
    //XML is default now
    treeUserDataPage.putString(".pyOutputFormat", "XML");
    // For page and string list/group modes, .pyType is overwritten with the mode and the embedded
    // class is recorded. "StringGroup" is the only case-sensitive match.
    if ("StringGroup".equals(propertyMode) || "StringList".equalsIgnoreCase(propertyMode) || "Page".equalsIgnoreCase(propertyMode)
            || "PageList".equalsIgnoreCase(propertyMode) || "PageGroup".equalsIgnoreCase(propertyMode)) {
      treeUserDataPage.putString(".pySelectedValue", node.getEmbedClassName());
      treeUserDataPage.putString(".pyType", propertyMode);
      treeUserDataPage.putString(".pyPageClass", node.getEmbedClassName());
    }
  }

  /**
   * Adds one pyProperties entry for the node. className is the owning class: the extract class at
   * the top level, or the parent node's embedded class when nested. Page mode nodes get no
   * pyStringType.
   */
  private static void addUserNode(ClipboardPage userDataPage, ExtractTreeNode node, String className) {
    userDataPage.putString(".pyPageClass", className);
    ClipboardProperty userDataProperty = userDataPage.getProperty("pyProperties");
    ClipboardPage userDataPropertyPage = userDataProperty.getPageValue(-1);
    String propertyMode = node.getPropertyMode().replaceAll(" ", "");
    userDataPropertyPage.putString("pyPropertyMode", propertyMode);
    if (!"Page".equalsIgnoreCase(propertyMode)) {
      userDataPropertyPage.putString("pyStringType", node.getPropertyType());
    }
    userDataPropertyPage.putString("pyPropertyName", node.getPropertyName());
    userDataPropertyPage.putString("pyPageClass", node.getEmbedClassName());
  }

  /**
   * Does the same work as the top-level loop, one level down. Children go into the parent
   * tree-node page's pyTreeNodes, and their user-data entries go into that page's pyUserData. The
   * recursion continues through every EMBEDDED level.
   */
  private static void processNestedNodes(ExtractTreeNode node, ClipboardPage treeNodePage, ClipboardProperty innerTreeNodeProp, ClipboardProperty innerUserDataProp) {
    for (ExtractTreeNode embedNode : node.getNodeList()) {
      ClipboardPage innerTreeNodePage = innerTreeNodeProp.getPageValue(-1);
      addTreeNode(innerTreeNodePage, embedNode);
      addUserNode(innerUserDataProp.getPageValue(), embedNode, node.getEmbedClassName());
      if (embedNode.getMode() == ExtractTreeNode.PropertyMode.EMBEDDED) {
        ClipboardProperty nestedTreeNodeProp = innerTreeNodePage.getProperty(".pyTreeNodes");
        ClipboardProperty nestedUserDataProp = innerTreeNodePage.getProperty(".pyUserData");
        processNestedNodes(embedNode, innerTreeNodePage, nestedTreeNodeProp, nestedUserDataProp);
      }
    }
  }
}
