/*
 * Keeps URL templates in a tree of path segments and finds the template node for a concrete
 * request path. updateNode walks or grows the tree one segment at a time. Every segment that
 * starts with "{" is folded into one shared "{}" child, and updateNode attaches the method/key
 * lookup data. The two find methods walk the same tree through getMatchingNode, and
 * deleteRuleFromCache prunes it. All methods read and change the children maps of the passed nodes
 * in place, with no locking of their own.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class URLTemplateNodeUtils {
	
	private URLTemplateNodeUtils() {
		throw new AssertionError();
	}

    private static final LogHelper oLog = new LogHelper(URLTemplateNodeUtils.class);
    public static final String SLASH = "/";
    private static final String VARIABLEPATH = "{}";

    /**
     * Blank URIs are logged and ignored. StringTokenizer drops empty tokens, so "/a//{id}/b/" and
     * "a/{id}/b" both build the path a → {} → b. In legacy mode every node on the path gets the
     * lookup data as well as the last one; otherwise only the last node does, through
     * addLookUpDataAtFirst.
     */
    public static void updateNode(URLTemplateNode rootNode, String resourceURI, String pzInsKey, boolean isLegacy, String cusMethod) {
        if (StringUtils.isBlank(resourceURI)) {
            oLog.error("Resource URI is empty : " + resourceURI);
            return;
        }
        StringTokenizer resURI = new StringTokenizer(resourceURI, SLASH);
        String segment;
        while (resURI.hasMoreTokens()) {
            segment = resURI.nextToken();
            Map<String, URLTemplateNode> childNode = rootNode.getChildren();
            if(segment.startsWith("{")) {
                segment = VARIABLEPATH;
            }
            URLTemplateNode segNode = childNode.get(segment);
            if (segNode == null) {
                segNode = new URLTemplateNode(segment);
                childNode.put(segment, segNode);
            }
            // Descend so the next segment is looked up under the node just found or created; after
            // the loop this is the node for the last segment.
            rootNode = segNode;
            if (isLegacy) {
                rootNode.addLookUpData(cusMethod, pzInsKey);
            }
        }
        //Associate pzInsKey with the final leaf
        if (isLegacy) {
            rootNode.addLookUpData(cusMethod, pzInsKey);
        } else {
            rootNode.addLookUpDataAtFirst(cusMethod, pzInsKey);
        }
    }  
    /**
     * Returns null, not an empty set, when no node matches or the matched node has no lookup data.
     */
    public static Set<String> findMatchingResource(URLTemplateNode root, String resourceURI, boolean dupCheck) {
        Set<String> cusMethods = null;
        URLTemplateNode node = getMatchingNode( root, resourceURI, dupCheck);
        if(node != null && node.getLookUpListSize() != 0) {
            cusMethods = node.getCusMethods();
        }
        return cusMethods;
    }
    
    public static String findBestMatchingResource(URLTemplateNode root, String resourceURI, boolean dupCheck) {
        URLTemplateNode node = getMatchingNode(root, resourceURI, dupCheck);
        String cusMethod = null;
        if(node != null && node.getLookUpListSize() != 0) {
            cusMethod = node.getFirstCusMethod();
        }
        return cusMethod;
    }

    /**
     * split keeps empty tokens, so the "" before a leading "/" is skipped. At each level an exact
     * child wins, and the "{}" child stands in only when it is missing and dupCheck is false.
     * Example: with a → {} stored, "/a/42" reaches the {} node, but with dupCheck true it returns
     * null. There is no backtracking, and a URI with no non-empty segment returns root itself.
     */
    private static URLTemplateNode getMatchingNode(URLTemplateNode root, String resourceURI, boolean dupCheck){
        String[] tokens = resourceURI.split(SLASH);
        for (String token : tokens) {
            if (root == null) {
                break;
            }
            if (token.isEmpty()) {
                continue;
            }
            String tempStr = token;
            Map<String, URLTemplateNode> child = root.getChildren();
            if (tempStr.startsWith("{")) {
                tempStr = VARIABLEPATH;
            }
            root = child.get(tempStr);
            if (root == null && !dupCheck) {
                root = child.get(VARIABLEPATH);
            }
        }
        return root;
    }
    /**
     * Recursively removes the cusMethod/pzInsKey entry below root and never touches root itself. A
     * leaf returns whether it holds the entry, so its parent can remove it and unlink the leaf
     * once its lookup list is empty. Every non-leaf call returns false, so its parent takes the
     * else branch below.
     */
    static boolean deleteRuleFromCache(URLTemplateNode root, String cusMethod, String pzInsKey) {
        boolean childVariableNode = false;
        if(root == null){
            return false;
        }
        Map<String,URLTemplateNode> children = root.getChildren();
        boolean isLeafNode = (0 == children.size()) ? true : false;
        if(isLeafNode){
            return root.containsLookupData(cusMethod,pzInsKey);
        }
        Iterator<Map.Entry<String, URLTemplateNode>> itr = children.entrySet().iterator();
        while(itr.hasNext()){
            URLTemplateNode tmpNode  = itr.next().getValue();
            boolean chldVariableLeafNode = deleteRuleFromCache(tmpNode,cusMethod,pzInsKey);
            //Child leaf returned true so that, parent should remove its lookup rule in case if it was present.
            if(chldVariableLeafNode){
                tmpNode.removeLookupData(cusMethod, pzInsKey);
                if(0 == tmpNode.getLookUpListSize()){
                    itr.remove();
                }
            }
            //Child subtree holds no matching leaf: prune the node if it is empty, otherwise drop a matching lookup entry from it.
            else{
                if(tmpNode.getChildren().isEmpty() && 0 == tmpNode.getLookUpListSize()){
                    itr.remove();
                }
                else{
                    if( tmpNode.containsLookupData(cusMethod, pzInsKey) ){
                        tmpNode.removeLookupData(cusMethod, pzInsKey);
                        if(tmpNode.getChildren().isEmpty() && 0 == tmpNode.getLookUpListSize()){
                            itr.remove();
                        }
                    }
                }
            }
        }
        return childVariableNode;
    }

}
