/*
 * Exposes XML that has already been parsed into a map keyed by node path, plus a DOM tree, through
 * the clipboard property interface, so pages, page lists and page groups can be read without
 * copying them first. Metadata maps give each property its node path, parent path, repeat levels,
 * mode and type. A read rebuilds the concrete key by prefixing the enclosing rule's context and
 * inserting one-based indexes for enclosing list levels from pageListIndexes, and caches the
 * result per wrapper. prGetObject and its indexed and subscripted forms return child wrappers that
 * share the content map and DOM, extend the index list and are cached in pageCache, while prSize
 * records which path each list item came from for indexed access. When a nested parse rule fills a
 * clipboard page, reads go to that page, and prPutAll copies the whole structure onto a clipboard
 * page.
 */
package com.lanritec.belvarex.priv.integration.xml;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.AbstractPRObjectWrapperExtended;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.ibm.wsdl.util.xml.DOM2Writer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** 
 * PRObjectWrapper over a Java representation of parsed XML.
 */
public class ParseXMLSAXRuleWrapper extends AbstractPRObjectWrapperExtended implements Serializable
{

  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: ParseXMLSAXRuleWrapper.java 207693 2016-08-11 23:17:59Z devuser $");
  private static LogHelper oLog = new LogHelper(ParseXMLSAXRuleWrapper.class);

  /**
   * Node path of the enclosing rule's current element; when set, it is joined to metadata paths
   * with DELIMITER before any lookup. Because it is transient, it is not written out when the
   * wrapper is serialized.
   */
  private transient String parentRuleContext = null;
  /**
   * Page filled by a nested parse rule; while it is non-null, most reads, sizes and names go to it
   * instead of the XML metadata. processApplyRule sets it, and the prGetObject variants set it
   * back to null after building the child wrapper.
   */
  private ClipboardPage clipboardPage = null;
  /**
   * Returned for pxObjClass; prGetObject fills it from the context class or from the class of the
   * page a nested rule produced.
   */
  private String pageClassName = null;
  /**
   * Raw XML source passed on to nested parse rules as both xmlString and xmlStream; child wrappers
   * receive it through setInputSource.
   */
  private String inputSource = null;
  /**
   * DOM root walked by getSerializedNode and getSizeFromDomUsingNodePath for literal content,
   * any-typed content and DOM-based list sizes.
   */
  private Element mRootElement = null;
  /**
   * Parsed values keyed by full node path, with segments written as name{namespace}, an optional
   * (n) and DELIMITER between them. Wrappers built from metadata receive the same map object, so
   * prSet changes are visible to parent and child alike.
   */
  private Map<String, PRPCProperty> xmlContent = null;
  /**
   * Child wrappers keyed by property name, by name(i) for a zero-based list position, or by
   * name(subscript) for group entries, so repeated access returns the same object.
   */
  private Map<String, PRObjectWrapper> pageCache = new HashMap<String, PRObjectWrapper>(
      23, 0.8f);

  /**
   * Path segment separator, a single backslash; SPLIT_DELIMITER_LITERAL is the escaped regex form
   * that String.split needs.
   */
  static final String DELIMITER = "\\";
  private static final String SPLIT_DELIMITER_LITERAL = "\\\\";
  /**
   * Brackets around a segment's namespace, so a qualified segment reads Price{urn:x} and an
   * unqualified one Price{}.
   */
  private static final String DELIMITER2 = "{";
  private static final String DELIMITER2_END = "}";
  /**
   * Sizes computed by prSize, reused on later calls until prRemove drops the entry.
   */
  private Map<String, Integer> propertySizeCache = new HashMap<String, Integer>();
  /**
   * Filled by prSize for list contexts: for each flat list position, the resolved path of the node
   * set it came from and the position inside that set. prGetObject by index reads both to locate
   * the item.
   */
  private Map<String, List<String>> pageListNodePathInfo = new HashMap<String, List<String>>();
  private Map<String, List<Integer>> pageListNodeIndexInfo = new HashMap<String, List<Integer>>();
  /**
   * When set, prGet returns values only for resolved paths starting with this prefix, which keeps
   * a list item's wrapper inside its own node set.
   */
  private String pageListCurrentPageNodePath = null;
  /**
   * Maps a context-prefixed path to the same path with list indexes inserted from pageListIndexes.
   * Entries are never removed, so they keep the indexes present when first resolved.
   */
  private HashMap<String, String> resolvedNodePathCache = new HashMap<String, String>();
  /**
   * Zero-based position at each enclosing page-list level, outermost first. A level at 0 leaves
   * its repeating segment bare, and a level at n turns that segment into segment(n+1).
   */
  private ArrayList<Integer> pageListIndexes = new ArrayList<Integer>();
  /**
   * Metadata for page, page list and page group properties, taken from an XmlIndexCollection.
   */
  private Map<String, XmlIndex.ElementIndex> mContexts;
  /**
   * Names reported while a clipboard page is attached: the clipboard constructor takes the page's
   * key set, and the combined constructor merges both metadata key sets with the page keys.
   */
  private Set<String> propertyNames = null;
  /**
   * Metadata for scalar, value list and value group properties, taken from an XmlIndexCollection.
   */
  private Map<String, XmlIndex.TextValueIndex> mValues;
  /**
   * When true, the first segment of metadata paths is replaced by substitutableRootNode, which the
   * constructor stores with a trailing DELIMITER.
   */
  private boolean isElementSubstitutable = false;
  private String substitutableRootNode = null;
  /**
   * Records, per unresolved node path, the resolved path last computed by the single-node branch
   * of prGet, so prSet can write to the same key.
   */
  private Map<String, String> resolvedNodePathCacheForSetValue = new HashMap<String, String>();
  /**
   * Set to false by the private constructors that take a parent's index list; isSerializable
   * exposes it to callers.
   */
  private boolean isSerializable = true;

  // Matches the namespace part of a node name, e.g. {http://ns.example/schema}
  private String REGEX = "\\{[\\s|\\d|\\w|http://.|https://.|urn:.]+\\}";
  /**
   * Compiled once per instance and used by prGetNSAgnostic to blank the namespace parts of a path.
   */
  private Pattern PATTERN = Pattern.compile(REGEX);
  /**
   * Name of the property whose value identifies a page group entry; prGet redirects pxSubscript to
   * it.
   */
  private String groupSubscript = "";

  /**
   * Set while this wrapper stands in for a page group it contains, so prGetPropertyNames hides
   * that group and leaves out pxObjClass.
   */
  private String currentPageGroupName = null;

  /**
   * Builds a wrapper that reads from an existing clipboard page, used for pages filled by nested
   * parse rules; the metadata maps stay null.
   */
  private ParseXMLSAXRuleWrapper(ClipboardPage page)
  {
    super();
    this.clipboardPage = page;
    if (this.clipboardPage != null) {
      this.propertyNames = this.clipboardPage.keySet();
    }
  }

  /**
   * Combines a clipboard page with metadata. Property names are the union of both metadata key
   * sets and the page's keys, and the index list is copied into this wrapper's own list rather
   * than shared.
   */
  private ParseXMLSAXRuleWrapper(ClipboardPage page,
      XmlIndexCollection collection, Map<String, PRPCProperty> xmlContent,
      ArrayList<Integer> indexes, Element element, String parentRuleContext)
  {
    super();
    this.clipboardPage = page;
    this.mContexts = collection.oContexts;
    this.mValues = collection.oValues;
    this.xmlContent = xmlContent;
    if(this.propertyNames == null) {
      this.propertyNames = new HashSet<String>();
      this.propertyNames.addAll(this.mContexts.keySet());
      this.propertyNames.addAll(this.mValues.keySet());
    }
    if(this.clipboardPage != null){
    	this.propertyNames.addAll(this.clipboardPage.keySet());
    }
    this.pageListIndexes.addAll(indexes);
    this.parentRuleContext = parentRuleContext;
    this.mRootElement = element;
  }

  /**
   * Top-level wrapper over a whole document, with no rule context and no page-list indexes.
   */
  public ParseXMLSAXRuleWrapper(Map<String, PRPCProperty> xmlContent,
      XmlIndexCollection collection, Element rootElem)
  {
    super();
    this.mRootElement = rootElem;
    this.xmlContent = xmlContent;
    this.mContexts = collection.oContexts;
    this.mValues = collection.oValues;
  }

  public void setInputSource(String inputSource)
  {
    this.inputSource = inputSource;
  }

  public void setPageListCurrentPageNodePath(String pageListCurrentNodePath)
  {
    this.pageListCurrentPageNodePath = pageListCurrentNodePath;
  }

  /**
   * Wrapper for a rule applied under element substitution. The flag arrives as text and goes
   * through Boolean.parseBoolean, so anything but true in any case leaves it off; rootNode gets
   * DELIMITER appended for getElementSubstitutableResolvedNodePath.
   */
  public ParseXMLSAXRuleWrapper(Map<String, PRPCProperty> xmlContent,
      XmlIndexCollection collection, String parentRuleContext,
      String isElementSubstitutable, String rootNode, Element rootElement)
  {
    super();
    this.xmlContent = xmlContent;
    this.mContexts = collection.oContexts;
    this.mValues = collection.oValues;
    this.parentRuleContext = parentRuleContext;
    this.isElementSubstitutable = Boolean
        .parseBoolean(isElementSubstitutable);
    this.substitutableRootNode = rootNode + DELIMITER;
    this.mRootElement = rootElement;
  }

  public ParseXMLSAXRuleWrapper(Map<String, PRPCProperty> xmlContent,
      XmlIndexCollection collection, String parentRuleContext)
  {
    super();
    this.xmlContent = xmlContent;
    this.mContexts = collection.oContexts;
    this.mValues = collection.oValues;
    this.parentRuleContext = parentRuleContext;
  }

  public ParseXMLSAXRuleWrapper(Map<String, PRPCProperty> xmlContent,
      XmlIndexCollection collection, String parentRuleContext,
      Element rootElement)
  {
    super();
    this.xmlContent = xmlContent;
    this.mContexts = collection.oContexts;
    this.mValues = collection.oValues;
    this.parentRuleContext = parentRuleContext;
    this.mRootElement = rootElement;
  }

  /**
   * The index-carrying constructors copy the parent's list into this wrapper's own list, so
   * indexes added later do not reach the parent.
   */
  private ParseXMLSAXRuleWrapper(Map<String, PRPCProperty> xmlContent,
      XmlIndexCollection collection, ArrayList<Integer> indexes, Element element)
  {
    super();
    this.pageListIndexes.addAll(indexes);
    this.xmlContent = xmlContent;
    this.mContexts = collection.oContexts;
    this.mValues = collection.oValues;
    this.mRootElement = element;
    this.isSerializable = false;
  }

  private ParseXMLSAXRuleWrapper(Map<String, PRPCProperty> xmlContent,
      XmlIndexCollection collection, ArrayList<Integer> indexes, Element element,
      String parentRuleContext)
  {
    super();
    this.pageListIndexes.addAll(indexes);
    this.xmlContent = xmlContent;
    this.mContexts = collection.oContexts;
    this.mValues = collection.oValues;
    this.mRootElement = element;
    this.isSerializable = false;
    this.parentRuleContext = parentRuleContext;
  }

  /**
   * Appends the zero-based position of the selected list item after the parent's indexes, adding
   * one nesting level.
   */
  private ParseXMLSAXRuleWrapper(Map<String, PRPCProperty> xmlContent,
      XmlIndexCollection collection, ArrayList<Integer> indexes, int index,
      Element rootElement)
  {
    super();
    this.pageListIndexes.addAll(indexes);
    this.pageListIndexes.add(index);
    this.xmlContent = xmlContent;
    this.mContexts = collection.oContexts;
    this.mValues = collection.oValues;
    this.mRootElement = rootElement;
    this.isSerializable = false;
  }

  private ParseXMLSAXRuleWrapper(Map<String, PRPCProperty> xmlContent,
      XmlIndexCollection collection, ArrayList<Integer> indexes, int index,
      Element rootElement, String parentRuleContext)
  {
    super();
    this.pageListIndexes.addAll(indexes);
    this.pageListIndexes.add(index);
    this.xmlContent = xmlContent;
    this.mContexts = collection.oContexts;
    this.mValues = collection.oValues;
    this.mRootElement = rootElement;
    this.isSerializable = false;
    this.parentRuleContext = parentRuleContext;
  }

  
 
	/**
	 * Registers a child wrapper for a page property defined in mContexts. If a wrapper is already
	 * cached under the context key, the new one takes that wrapper's index list object and shares
	 * it; otherwise aIndex is appended to the new wrapper's indexes and the wrapper is cached.
	 * aValue must be a ParseXMLSAXRuleWrapper for the casts to succeed, and names absent from
	 * mContexts are ignored.
	 */
	public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, PRObjectWrapper aValue)
	{
		 // Given the Method Name , from the context , get all the context indexes from the XMLIndexCollection:
		    XmlIndex index = this.mContexts.get(aMethodName);
		    if (index != null) {
		      String context = aMethodName;
		      // Index 0 is keyed by the bare name, the same key prGetObject uses for a single
		      // page; index 2 of Items becomes Items(2).
		      if (aIndex > 0) {
		    	  StringBuilder sb =  StringBuilderFactory.acquire(256);
		    	  sb.append(aMethodName).append("(").append(aIndex).append(")");
		          context = sb.toString();
		          StringBuilderFactory.release(sb);
		      }
		      if (this.pageCache.containsKey(context)) {
		    	  ((ParseXMLSAXRuleWrapper)aValue).pageListIndexes = ((ParseXMLSAXRuleWrapper) this.pageCache.get(context)).pageListIndexes;
		      }
		      else {
		    	  ((ParseXMLSAXRuleWrapper)aValue).pageListIndexes.add(Integer.valueOf(aIndex));
		        this.pageCache.put(context, aValue);
		      }
		    }
	}

public void prAdd(PublicAPI aTools,ClipboardProperty aProperty,String aMethodName,int aIndex,String aValue)
	{
	}

public void prClear(PublicAPI aTools,ClipboardProperty aProperty,String aMethodName)
	{
	}

public PRObjectWrapper prCopy()
	{
	  return null;
	}

  /**
   * Swaps the first segment of path for substitutableRootNode. For root New{}\ and path
   * Old{}\Child{}, the delimiter is at 5 and the result is New{}\Child{}; with no delimiter, a
   * delimiter at position 0 or only a trailing one, just the new root is returned.
   */
  private final String getElementSubstitutableResolvedNodePath(String path){
		StringBuilder sb =  new StringBuilder(90);
		int index = path.indexOf(ParseXMLSAXRuleWrapper.DELIMITER);
		String suffix = path.substring(index + 1);
		sb.append(this.substitutableRootNode);
		if (index > 0 && index != (path.length() - 1))
			sb.append(suffix);
		return sb.toString();
		
	}

  /**
   * Reads a parameter-flagged value for prPutAllForParamPage straight from xmlContent at the
   * metadata node path, with no context prefix and no list indexes. Properties mapped to several
   * nodes yield null, and aMethodName is expected to be present in mValues.
   */
  public String prGetForParamValue(String aMethodName)
  {
	String returnVal = null;
    XmlIndex.TextValueIndex textNode = this.mValues.get(aMethodName); 
    if(textNode.isConfiguredAtMultipleNodes()){
      // Do nothing  
    }else{
    	String nodePath = textNode.getmNodePath();
    	PRPCProperty prop = this.xmlContent.get(nodePath);
    	if (prop != null)
    		returnVal = prop.value;
    }
    return returnVal;
  }
  
  /**
   * Returns a scalar value. Special names come first, then clipboard delegation; otherwise the
   * concrete key is built from the metadata, looked up in xmlContent and converted by type. Any
   * exception is logged at debug level and the method returns null.
   */
  public String prGet(PublicAPI aTools, ClipboardProperty aProperty,
      String aMethodName)
  {

    try {
      if (aMethodName.equals("pxObjClass")) {
        return this.pageClassName;
      }
      // pxSubscript is answered by reading the property named in groupSubscript, the property that
      // keys the page group entry.
      if (aMethodName.equals("pxSubscript")) {
    	  aMethodName = this.groupSubscript;
      }
      // Once a nested rule has filled a page, the value comes from that page and the XML metadata
      // is not consulted.
      if (this.clipboardPage != null) {
            return this.clipboardPage.getString(aMethodName);
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug("Retrieving the property  "+aMethodName+" from wrapper.");
      }
      String returnVal = null;
      String serializedNode = null;
      StringBuilder sb = null;
      String nodeQName = null,nodePathTemp=null;
      XmlIndex.TextValueIndex textNode = this.mValues
          .get(aMethodName); 
      // Parameter properties are not exposed as page values; prPutAllForParamPage reads them
      // through prGetForParamValue.
      if(textNode!=null && textNode.isParam()){
        return null;
      }      
      if(textNode.isConfiguredAtMultipleNodes()){
    	  // A property mapped to several nodes keeps its node paths and parent paths as parallel
    	  // comma-separated lists. Entry l of one pairs with entry l of the other; the repeat info
    	  // is indexed by list level.
    	  String[] nodePathList = textNode.getmNodePath().split(",");
          String[] parentPathList = textNode.getmParentPath().split(",");
          List<String> resolvedNodePathList = new ArrayList<String>();
          String parentPath = null,nodePath=null;
          String tempVal = null;
          for (int l = 0; l < nodePathList.length; l++) {
        	nodePath =  nodePathList[l];
            parentPath = parentPathList[l];
            tempVal = null;
            // At the repeating level the property is the repeating element itself, so its own
            // segment joins the parent path and becomes part of the indexed prefix.
            if(textNode.isConfiguredAtRepeatingLevel()){
            	nodeQName = nodePath.substring(nodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER) + 1);
            	sb = new StringBuilder(90);
            	sb.append(parentPath).append(nodeQName).append(ParseXMLSAXRuleWrapper.DELIMITER);
            	parentPath = sb.toString();
            }
            // Literal values are the serialized XML of the node taken from the DOM; at the
            // repeating level the last page-list index picks the occurrence, otherwise the first
            // occurrence is used.
            if(textNode.isLiteral()){
            	if(textNode.isConfiguredAtRepeatingLevel()){
            		serializedNode = getSerializedNode(nodePath, pageListIndexes.get(pageListIndexes.size() - 1), false, false);
            	}else{
            		serializedNode = getSerializedNode(nodePath, 0, false, false);
            	}  
            	// A later node that yields a value replaces an earlier one, so the last matching
            	// node in the list wins.
            	if(serializedNode !=null)
                	returnVal  = serializedNode;
            }else{
                // The enclosing rule's context joins the parent path, so cached and resolved keys
                // carry the same prefix as xmlContent keys built for that context.
                if (this.parentRuleContext != null) {
                  sb = new StringBuilder(90);
                  sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
                      .append(parentPath);
                  parentPath = sb.toString();
                }
                // Repeat info names the repeating node of each enclosing list level; the resolved
                // parent path is cached so sibling properties under the same parent skip the
                // rewrite.
                if (textNode.getmRepeatInfo().size() > 0) {
                  if (this.resolvedNodePathCache.containsKey(parentPath)) {
                    String tempPath = null;
                    sb = new StringBuilder(90);
                    if (!textNode.isConfiguredAtRepeatingLevel()) {
                    	nodeQName = nodePath.substring(nodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER) + 1);
                    	sb.append(
                          this.resolvedNodePathCache.get(parentPath));
                      sb.append(nodeQName);
                    } else {
                      tempPath = this.resolvedNodePathCache
                          .get(parentPath);
                      // A repeating-level parent ends with the element's own segment plus
                      // DELIMITER; dropping that delimiter leaves the element's path as the lookup
                      // key.
                      if (tempPath.endsWith(ParseXMLSAXRuleWrapper.DELIMITER)) {
                        sb.append(
                            tempPath.substring(0, tempPath.length() - 1));
                      } else {
                        sb.append(tempPath);
                      }
                    }
                    nodePath = sb.toString();
                  } else if (this.pageListIndexes.size() > 0) {
                    String tempNodePath = parentPath;
                    // Levels at index 0 stay bare; for index 2 on level i, the i-th repeat node
                    // becomes node(3) at the occurrence counted by getReplaceableOccurrence.
                    for (int i = 0; i < this.pageListIndexes.size(); i++) {
                      if (this.pageListIndexes.get(i).intValue() > 0) {
                        String originalNode = textNode.getmRepeatInfo().get(i);
                        sb = new StringBuilder(90);
                        sb.append(originalNode).append("(")
                            .append(this.pageListIndexes.get(i).intValue() + 1).append(")");
                        String replaceableNode = sb.toString();
                        int replaceableOccurrence = getReplaceableOccurrence(
                            textNode.getmRepeatInfo(), originalNode, i);
                        tempNodePath = replaceAtOccurrence(tempNodePath,
                            originalNode, replaceableNode, replaceableOccurrence);
                      }
                    }
                    this.resolvedNodePathCache.put(parentPath, tempNodePath);
                    sb = new StringBuilder(90);
                    if (!textNode.isConfiguredAtRepeatingLevel()) {
                      nodeQName = nodePath.substring(nodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER) + 1);
                      sb.append(tempNodePath);
                      sb.append(nodeQName);
                    } else {
                      if (tempNodePath
                          .endsWith(ParseXMLSAXRuleWrapper.DELIMITER)) {
                        sb.append(
                            tempNodePath.substring(0,
                                tempNodePath.length() - 1));
                      } else {
                        sb.append(tempNodePath);
                      }
                    }
                    nodePath = sb.toString();
                  } else if (oLog.isDebugEnabled()) {
                    oLog.debug("not able to extract the property  "+aMethodName+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()));
                  }
                } else if (this.parentRuleContext != null) {
                    nodeQName = nodePath.substring(nodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER) + 1);
                    sb = new StringBuilder(90);
                    sb.append(parentPath)
                        .append(nodeQName);
                    nodePath = sb.toString();
                  }
                // Nodes outside the current list item's node set are skipped and are not added to
                // the list used for the namespace-agnostic retry.
                if (this.pageListCurrentPageNodePath == null || (this.pageListCurrentPageNodePath != null && nodePath.startsWith(this.pageListCurrentPageNodePath))) {
                	PRPCProperty prop = this.xmlContent.get(nodePath);
                    if (prop != null) {
                    	tempVal  = prop.value;
                    	if(tempVal !=null)
                        	returnVal  = tempVal;
                    }
                	resolvedNodePathList.add(nodePath);
                  } 
            }
          }
    	  // With an empty rule namespace, each resolved path is retried with its namespace parts
    	  // blanked, and the first hit is kept.
    	  if (returnVal == null && textNode.getmNamespace().equals("")) {
    		  //Try resolving the path with the name spaces present in the XML, if the name space in the rule doesn't match
    		  for(Iterator<String> iterator = resolvedNodePathList.iterator(); iterator.hasNext();) {
    		    String eachNodePath =iterator.next();
    		    tempVal = prGetNSAgnostic(eachNodePath);
    		    if(tempVal != null){
    		    	returnVal = tempVal;
    		    	break;
    		    }
    		  }
          }
      }else{
    	  // nodePathTemp keeps the unresolved path, the key under which the resolved one is stored
    	  // for prSet.
    	  nodePathTemp = textNode.getmNodePath();
          String nodePath = textNode.getmNodePath();
          String parentPath = textNode.getmParentPath();
          // Repeating level: the parent path gains name{namespace}\ so the indexed prefix ends
          // with the element itself.
          if(textNode.isConfiguredAtRepeatingLevel()){
          	sb = new StringBuilder(90);
          	sb.append(parentPath).append(textNode.getmName()).append(DELIMITER2)
          	    .append(textNode.getmNamespace()).append(DELIMITER2_END)
          	    .append(ParseXMLSAXRuleWrapper.DELIMITER);
          	parentPath = sb.toString();
          }
          // The context prefix goes on both paths; nodePath is used as built here when no later
          // branch rebuilds it.
          if (this.parentRuleContext != null) {
            sb = new StringBuilder(90);
            sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
                .append(parentPath);
            parentPath = sb.toString();
            sb = new StringBuilder(90);
            sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
                .append(nodePath);
            nodePath = sb.toString();
          }
          if (textNode.getmRepeatInfo().size() > 0) {
            // A cached parent path avoids redoing the index insertion for sibling properties under
            // the same parent.
            if (this.resolvedNodePathCache.containsKey(parentPath)) {
              String tempPath = null;
              sb = new StringBuilder(90);
              if (!textNode.isConfiguredAtRepeatingLevel()) {
                sb.append(this.resolvedNodePathCache.get(parentPath));
                sb.append(textNode.getmName()).append(DELIMITER2)
                    .append(textNode.getmNamespace()).append(DELIMITER2_END);
              } else {
                tempPath = this.resolvedNodePathCache
                    .get(parentPath);
                if (tempPath.endsWith(ParseXMLSAXRuleWrapper.DELIMITER)) {
                  sb.append(tempPath
                      .substring(0, tempPath.length() - 1));
                } else {
                  sb.append(tempPath);
                }
              }
              nodePath = sb.toString();
            } else if (this.pageListIndexes.size() > 0) {
              String tempNodePath = parentPath;
              List<String> repeatInfoList = textNode.getmRepeatInfo();
              if ((repeatInfoList != null)
                  && (repeatInfoList.size() > 0)
                  && (this.pageListIndexes.size() > 0)) {
                // The loop stops at the shorter of the index list and the repeat info, so nesting
                // levels without repeat info are left alone.
                for (int i = 0; (i < this.pageListIndexes.size())
                    && (i <= repeatInfoList.size() - 1); i++) {
                  Integer pli = this.pageListIndexes.get(i);
                  if ((pli != null) && (pli.intValue() > 0)) {
                    String originalNode = repeatInfoList.get(i);
                    // offset raises the requested occurrence by what replaceAtOccurrence later
                    // subtracts when the path begins with the node and when the node appears more
                    // than once after a delimiter. With parent Order{}\Item{}\, repeat info
                    // [Item{}] and index 2, there is one match and no leading node, so occurrence
                    // 1 yields Order{}\Item{}(3)\.
                    int offset = 0;
                    String searchTerm = ParseXMLSAXRuleWrapper.DELIMITER
                        + originalNode;
                    int amtNonRootMatches = StringUtils.countMatches(
                        tempNodePath, searchTerm);
                    if (amtNonRootMatches >= 1
                        && tempNodePath.startsWith(originalNode))
                      offset++;
                    if (amtNonRootMatches > 1)
                      offset += amtNonRootMatches - 1;
                    sb = new StringBuilder(90);
                    sb.append(originalNode).append("(")
                        .append(pli.intValue() + 1).append(")");
                    String replacementNode = sb.toString();
                    int replaceableOccurrence = ParseXMLSAXRuleWrapper
                        .getReplaceableOccurrence(repeatInfoList,
                            originalNode, i);
                    tempNodePath = ParseXMLSAXRuleWrapper
                        .replaceAtOccurrence(tempNodePath,
                            originalNode, replacementNode,
                            replaceableOccurrence + offset);
                  }
                }
              }
              this.resolvedNodePathCache.put(parentPath, tempNodePath);
              sb = new StringBuilder(90);
              if (!textNode.isConfiguredAtRepeatingLevel()) {
                sb.append(tempNodePath);
                sb.append(textNode.getmName()).append(DELIMITER2)
                    .append(textNode.getmNamespace())
                    .append(DELIMITER2_END);
              } else {
                if (tempNodePath
                    .endsWith(ParseXMLSAXRuleWrapper.DELIMITER)) {
                  sb.append(tempNodePath.substring(0,
                      tempNodePath.length() - 1));
                } else {
                  sb.append(tempNodePath);
                }
              }
              nodePath = sb.toString();
            } else if (oLog.isDebugEnabled()) {
              oLog.debug("not able to extract the property  "+aMethodName+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()));
            }
          } else if (this.parentRuleContext != null) {
              sb = new StringBuilder(90);
              sb.append(parentPath).append(textNode.getmName())
                  .append(DELIMITER2).append(textNode.getmNamespace())
                  .append(DELIMITER2_END);
              nodePath = sb.toString();
            }
          // Recorded before the scope check below, so prSet can reuse the resolved path even when
          // this read returns null.
          this.resolvedNodePathCacheForSetValue.put(nodePathTemp, nodePath);
          // Values outside the current list item's node set read as null.
          if (this.pageListCurrentPageNodePath != null && !nodePath.startsWith(this.pageListCurrentPageNodePath)) {
              return null;
          }
          // An any-typed _any_ property is read from the DOM: getSerializedNode walks to the
          // parent element and returns the text of its child at the last page-list index.
          if(textNode.getName().equalsIgnoreCase("_any_") && textNode.isAnyType()){
          	return getSerializedNode(nodePath.substring(0, nodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER)), this.pageListIndexes.get(this.pageListIndexes.size() - 1), true, true);
          }
          // Literal values return straight from the DOM and skip the type conversion at the end.
          if(textNode.isLiteral()){
          	if(textNode.isConfiguredAtRepeatingLevel()){
          		return getSerializedNode(nodePath, this.pageListIndexes.get(this.pageListIndexes.size() - 1), false, false);
          	}
          	return getSerializedNode(nodePath, 0, false, false);
          }
          PRPCProperty prop = this.xmlContent.get(nodePath);
          if (prop != null)
              returnVal  = prop.value;
          // With an empty rule namespace, the path is retried with its namespace parts blanked.
          if (returnVal == null && textNode.getmNamespace().equals("") ) {
            returnVal = prGetNSAgnostic(nodePath);
          }
          // A path containing \{} has an empty-namespace segment; as a last resort the value
          // stored under the path without its final segment is used.
          if (returnVal == null && nodePath.contains("\\{}")) {
          	int index = nodePath.lastIndexOf("\\");
          	String resolvePath = nodePath.substring(0, index);
          	prop = this.xmlContent.get(resolvePath);
            if (prop != null)
            	returnVal  = prop.value;
          }
      }     
      // Conversion applies only to values that were found; properties with date handling go
      // through parseDatePropertyValue, all others through parsePropertyValue.
      if (returnVal != null) {
        if (textNode.hasDateType())
          returnVal = parseDatePropertyValue(textNode, returnVal);
        else
          returnVal = parsePropertyValue(textNode, returnVal);
      }
      return returnVal;
    } catch (Exception e) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("not able to extract the property  "+aMethodName+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()), e);
      }
    }
    return null;
  }

  /**
   * Normalizes text by the metadata type code. E and R pass through BigDecimal, so 007.50 becomes
   * 7.50; N passes through Integer.parseInt, so 042 becomes 42; S maps 1 and 0 to true and false
   * and leaves other text as it is. Text that fails to parse, including N values beyond int range,
   * is logged as a warning and returned unchanged.
   */
  private String parsePropertyValue(XmlIndex.TextValueIndex element,
      String inputValue)
  {
    String returnVal = inputValue;
    char type = element.getType();
    try {
      switch (type) {
      case 'E':
      case 'R':
        returnVal = String.valueOf(new BigDecimal(inputValue));
        break;
      case 'N':
        int val = Integer.parseInt(inputValue);
        returnVal  = "" + val;
        break;
      case 'S':
        if ("1".equals(inputValue))
          returnVal = "true";
        else if ("0".equals(inputValue))
          returnVal = "false";
      }
    } catch (NumberFormatException e) {
      oLog.warn("Not able to convert value to" + type + ":" + e.getMessage());
    }
    return returnVal;
  }

  /**
   * Parses XSD text for type codes M, C and D as dateTime, time and date and formats the result
   * through PRStringFormat for the same code; other codes return the text unchanged. Unlike
   * parsePropertyValue, nothing is caught here, so anything thrown reaches the caller's catch
   * block.
   */
  private static String parseDatePropertyValue(XmlIndex.TextValueIndex element,
      String inputValue)
  {
    String returnVal = inputValue;
    char type = element.getType();
    // Date values handling
    switch (type) {
    case 'M':
      returnVal = PRStringFormat.dateToPega(type,
          PRDateFormat.parseXSDDateTime(inputValue));
      break;
    case 'C':
      returnVal = PRStringFormat.dateToPega(type,
          PRDateFormat.parseXSDTime(inputValue));
      break;
    case 'D':
      returnVal = PRStringFormat.dateToPega(type,
          PRDateFormat.parseXSDDate(inputValue));
      break;
    }
    return returnVal;
  }

  /**
   * Replaces each namespace part matched by PATTERN with {} and looks the result up, so
   * A{urn:x}\B{urn:x} is retried as A{}\B{}; returns null on a miss.
   */
  private String prGetNSAgnostic(String nodePath)
  {
    String REPLACE = DELIMITER2+DELIMITER2_END;
    String result = null;
    Matcher m = PATTERN.matcher(nodePath);
    nodePath = m.replaceAll(REPLACE);

    PRPCProperty prop = this.xmlContent.get(nodePath);
    if (prop != null)
      result = prop.value;
    return result;
  }

  /**
   * Walks the DOM from the root along the path segments and returns the number of child elements
   * under the last element reached, or 0 when a step finds nothing. Unindexed segments before the
   * last, and with isAnyType the last one too, get (1) appended so they select the first match.
   */
  private int getSizeFromDomUsingNodePath(String nodePath, boolean isAnyType)
  {
    Element originalElem = this.mRootElement;
    List elemList = null;
    String[] individualNodes = nodePath.split(SPLIT_DELIMITER_LITERAL);
    String prefixPath="";
    int size = 0;
    for (int i = 0; i < individualNodes.length; i++) {
    	// prefixPath collects segments as written, before any (1) is appended, so it matches the
    	// keys under which xmlContent records an actual index.
    	prefixPath=prefixPath+individualNodes[i];
      int index = individualNodes[i].indexOf(ParseXMLSAXRuleWrapper.DELIMITER2);
      // Each segment is expected to hold name{namespace}: the text before { is the local name and
      // the text between the braces the namespace.
      String nodeName = individualNodes[i].substring(0, index);
      String nodeNameSpace = individualNodes[i].substring(index + 1,
          individualNodes[i].indexOf(ParseXMLSAXRuleWrapper.DELIMITER2_END));
      if (((i != individualNodes.length - 1) && !individualNodes[i]
          .contains("(")) || (!individualNodes[i].contains("(") && isAnyType))
      {
        individualNodes[i] += "(1)";
      }
      if (!individualNodes[i].contains("(")) {
        if (originalElem != null) {
          // An unindexed last segment is counted only when it has a namespace; otherwise size
          // stays 0.
          if ((i == individualNodes.length - 1)
              && ((nodeNameSpace != null) && (nodeNameSpace.length() > 0))) {
            elemList = XMLUtils.getNamedChildElements(originalElem,
                nodeNameSpace, nodeName);
            size = elemList.size();
            elemList = null;
          }
        }
      } else if (originalElem != null) {
    	  //Loading Name space Element
    	  if ((nodeNameSpace != null) && (nodeNameSpace.length() > 0)) {
    		  elemList = XMLUtils.getNamedChildElements(originalElem,
    				  nodeNameSpace, nodeName);
    	  } else{
    		  elemList = XMLUtils.getNamedChildElements(originalElem, nodeName);
    	  }
    	  int stIndex = individualNodes[i].indexOf("(");
    	  int endIndex = individualNodes[i].indexOf(")");
    	  Element tgt = null;
    	  if ((stIndex > 0) && (endIndex > 0)) {
    		  int val = -1;
    		  // An actual index recorded in xmlContent for this prefix overrides the number
    		  // written in the segment. The number is one-based, and values outside 1..count
    		  // select nothing, which ends the walk.
    		  if(xmlContent.get(prefixPath) != null){
      			val = xmlContent.get(prefixPath).getActualIndex();
      		  }
        	  if(val <= -1 )
		        val = Integer.parseInt(individualNodes[i].substring(stIndex + 1,
        		  endIndex));
    		  if ((val <= elemList.size()) && (val > 0)) {
    			  tgt = (Element) elemList.get(val - 1);
    		  }
    	  }
    	  originalElem = tgt;
          if ((originalElem != null) && (i == individualNodes.length - 1)) {
          	 List levelNodeList= XMLUtils.getAllChildElements(originalElem);
          	 size=levelNodeList.size();
          }
      }
      prefixPath=prefixPath+DELIMITER;
    }
    return size;
  }

  /**
   * Walks the DOM along nodePath and serializes the element reached, or with isAnyType returns
   * child text. Indexed segments select the n-th matching child, counted from 1; an unindexed last
   * segment selects the aIndex-th match, counted from 0; unindexed earlier segments get (1) and
   * take their first match. Returns null when a step finds nothing.
   */
  private String getSerializedNode(String nodePath, int aIndex, boolean isAnyType, boolean isValList)
  {
    Element elem = null;
    Element originalElem = this.mRootElement;
    String serializedNode = null;
    List elemList = null;

    String[] individualNodes = nodePath.split(SPLIT_DELIMITER_LITERAL);
    String prefixPath="";
    // Splitting an empty path yields one empty segment, which stands for the root element itself.
    if((individualNodes.length == 1) && individualNodes[0].isEmpty()){
    	originalElem = this.mRootElement; 
    	if(originalElem != null) serializedNode = nodeToString(originalElem);
    }else{

		for (int i = 0; i < individualNodes.length; i++) {
		    prefixPath=prefixPath+individualNodes[i];
		   
		    int index = individualNodes[i].indexOf(ParseXMLSAXRuleWrapper.DELIMITER2);
		    String nodeName = individualNodes[i].substring(0, index);
		    String currentNodeName=nodeName;
		    String nodeNameSpace = individualNodes[i].substring(index + 1,
		        individualNodes[i].indexOf(ParseXMLSAXRuleWrapper.DELIMITER2_END));
		    
		    //For support Any(mixed type) serialization with index and without index.
		    if (  ((i != individualNodes.length - 1) && (!individualNodes[i].contains("("))) 
		    		|| (!individualNodes[i].contains("(") && isAnyType)) 
		    {
		    	individualNodes[i] += "(1)";
		    }
		    
		    if (!individualNodes[i].contains("(")) {
		    	//To Support Object List With Index
		    	if (originalElem != null) {
		    		if (i == individualNodes.length - 1) {
		    			elem = null;
		    			if ((nodeNameSpace != null) && (nodeNameSpace.length() > 0)) {
		    				elemList = XMLUtils.getNamedChildElements(originalElem,
		    						nodeNameSpace, currentNodeName);
		    				// aIndex is zero-based here, unlike the (n) numbers in segments.
		    				if (elemList != null && aIndex < elemList.size()) {
		    					elem = (Element) elemList.get(aIndex);
		    				}
		    				elemList = null;
		    			} else {
		    				elemList = XMLUtils.getNamedChildElements(originalElem, currentNodeName);
		    				if (elemList != null && aIndex < elemList.size()) {
		    					elem = (Element) elemList.get(aIndex);
		    				}
		    				elemList = null;
		    			}
		    		} else {
		    			if ((nodeNameSpace != null) && (nodeNameSpace.length() > 0)) {
		    				elem = getNamedChildElement(originalElem, nodeName, 
		    						nodeNameSpace.equals("")?null:nodeNameSpace);
		    			} else {
		    				elemList = XMLUtils.getNamedChildElements(originalElem, currentNodeName);
		    				if (elemList != null && aIndex < elemList.size()) {
		    					elem = (Element) elemList.get(aIndex);
		    				}
		    				elemList = null;
		    			}
		    		}
		    		originalElem = elem;
		    		if ((originalElem != null) && (i == individualNodes.length - 1)) {
		    			if(originalElem != null) serializedNode = nodeToString(originalElem);
		    		}
		      }
			}else if (originalElem != null) {
				if ((nodeNameSpace != null) && (nodeNameSpace.length() > 0)) {
					elemList = XMLUtils.getNamedChildElements(originalElem,
							nodeNameSpace,currentNodeName);
				} else {
					elemList = XMLUtils.getNamedChildElements(originalElem,currentNodeName);
				}
				int stIndex = individualNodes[i].indexOf("(");
				int endIndex = individualNodes[i].indexOf(")");
				Element tgt = null;
				if ((stIndex > 0) && (endIndex > 0)) {
					int val = -1;
					// A recorded actual index wins over the number in the segment, as in
					// getSizeFromDomUsingNodePath.
					if(xmlContent.get(prefixPath) != null){
		      			val = xmlContent.get(prefixPath).getActualIndex();
		      		}
		        	if(val <= -1 )
				        val = Integer.parseInt(individualNodes[i].substring(stIndex + 1,
		        		  endIndex));
					if ((val <= elemList.size()) && (val>0)) {
						tgt = (Element) elemList.get(val - 1);
					}
				}
				originalElem = tgt;
				if ((originalElem != null) && (i == individualNodes.length - 1)) {
					// For any-typed content with isValList, the text of the aIndex-th child is
					// returned; otherwise the loop leaves the text of the last child.
					if(!isAnyType){
						if(originalElem != null) serializedNode = nodeToString(originalElem);
					}else{
							List level4NodeList = XMLUtils.getAllChildElements(originalElem);
							if(isValList){
								Element level4Node = (Element)level4NodeList.get(aIndex);
								serializedNode = XMLUtils.getElementNodeValue(level4Node);
							}else{
								for(int level4NodeIdx=0;level4NodeIdx<level4NodeList.size();level4NodeIdx++){
									Element level4Node = (Element)level4NodeList.get(level4NodeIdx);
									serializedNode = XMLUtils.getElementNodeValue(level4Node);
								}
							}
					}
				}
			}
			prefixPath=prefixPath+DELIMITER;
		}
	}
    return serializedNode;
  }

  /**
   * Serializes the element and its descendants to XML text through DOM2Writer.
   */
  private String nodeToString(Element aElement) {
	return DOM2Writer.nodeToString(aElement);
  }

/**
 * Names come from the names collected for an attached clipboard page, otherwise from both metadata
 * maps. pxObjClass is offered unless the wrapper stands in for a page group, and in that case the
 * group itself is hidden.
 */
public Set<String> prGetPropertyNames(PublicAPI aTools, ClipboardPage aPage) {
    Set<String> props = new HashSet<String>();
    if(this.clipboardPage != null){
      if(this.propertyNames != null)
    	  props.addAll(this.propertyNames);
    }else{
    	if(this.mValues != null)
    		props.addAll(this.mValues.keySet());
    	if(this.mContexts != null)
    		props.addAll(this.mContexts.keySet());
    }
    if (this.currentPageGroupName == null) {
      props.add("pxObjClass");
    }
    if (this.currentPageGroupName != null) {
      props.remove(this.currentPageGroupName);
    }
    return props;
  }
  
  /**
   * With a clipboard page, the names whose property mode is s; otherwise every name in mValues,
   * which includes value lists and value groups.
   */
  public Set<String> prGetScalarPropertyNames(PublicAPI aTools) {
	    Set<String> props = new HashSet<String>();
	    if(this.clipboardPage != null){
	    	 for (Iterator iter = this.propertyNames.iterator(); iter.hasNext();) {
		         String propertyName = (String)iter.next();		         
		         if(this.clipboardPage.getProperty(propertyName) != null && this.clipboardPage.getProperty(propertyName).getMode() == 's'){
		        	 props.add(propertyName);
		         }
		    }
	    }else{
	      props.addAll(this.mValues.keySet());
	    }
	    return props;
  }
  
  /**
   * With a clipboard page, the names whose mode is anything other than s; otherwise every name in
   * mContexts.
   */
  public Set<String> prGetNonScalarPropertyNames(PublicAPI aTools) {
	  Set<String> props = new HashSet<String>();
	  if(this.clipboardPage != null){
		  for (Iterator iter = this.propertyNames.iterator(); iter.hasNext();) {
	         String propertyName = (String)iter.next();
	         if(this.clipboardPage.getProperty(propertyName) != null && this.clipboardPage.getProperty(propertyName).getMode() != 's'){
	        	 props.add(propertyName);
	         }
	      }
	  }else{
		  props.addAll(this.mContexts.keySet());
	  }
	  return props;
}

  /**
   * Returns the aIndex-th value, counted from 0, of a value list. Paths are built as in the
   * single-value prGet, then (aIndex+1) is appended to the final segment when aIndex > 0, so index
   * 2 of Tag{} reads Tag{}(3) while index 0 reads the bare Tag{}. Clipboard delegation converts to
   * the page's one-based index.
   */
  public String prGet(PublicAPI aTools, ClipboardProperty aProperty,
      String aMethodName, int aIndex)
  {
    try {
      if (aMethodName.equals("pxObjClass")) {
        return this.pageClassName;
      }
      if (this.clipboardPage != null){
      	ClipboardProperty prop = this.clipboardPage.getProperty(aMethodName);
      	if(prop != null)
      		return prop.getStringValue(aIndex + 1);
      }
      if (oLog.isDebugEnabled()) {
        oLog.debug("Retrieving the property  "+aMethodName+" from wrapper.");
      }
      String returnVal = null;
      StringBuilder sb = null;
      String nodeQName = null;
      // Given the Method Name , from the context , get all the context indexes
      // from the XMLIndexCollection:
      if(aMethodName.equals("pxSubscript")){
    	  aMethodName = this.groupSubscript;
      }
      XmlIndex.TextValueIndex textNode = this.mValues.get(aMethodName);
      if(!textNode.isConfiguredAtMultipleNodes()){      
	      String nodePath = textNode.getmNodePath();      
	      String parentPath = textNode.getmParentPath();
	      if (this.parentRuleContext != null) {
	        sb = new StringBuilder(90);
	        sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
	            .append(parentPath);
	        parentPath = sb.toString();
	      }
	      // The resolved parent path is cached as in the single-value form; only the final segment
	      // differs per index.
	      if (textNode.getmRepeatInfo().size() > 0) {
	        if (this.resolvedNodePathCache.containsKey(parentPath)) {
	          sb = new StringBuilder(90);
	          sb.append(this.resolvedNodePathCache.get(parentPath));
	          sb.append(textNode.getmName()).append(DELIMITER2)
	              .append(textNode.getmNamespace()).append(DELIMITER2_END);
	
	          // If aIndex = 0 then it's a normal property and no change is
	          // required
	          // if aIndex > 0 consider it as a List
	          if (aIndex > 0) {
	            sb.append("(").append(aIndex + 1).append(")");
	          }
	          nodePath = sb.toString();
	        } else if (this.pageListIndexes.size() > 0) {
	          String tempNodePath = parentPath;
	          for (int i = 0; i < this.pageListIndexes.size(); i++) {
	            Integer pli = this.pageListIndexes.get(i);
	            if (pli.intValue() > 0) {
	              String originalNode = textNode.getmRepeatInfo().get(i);
	              sb = new StringBuilder(90);
	              sb.append(originalNode).append("(").append(pli + 1).append(")");
	              String replaceableNode = sb.toString();
	
	              int replaceableOccurrence = getReplaceableOccurrence(
	                  textNode.getmRepeatInfo(), originalNode, i);
	              tempNodePath = replaceAtOccurrence(tempNodePath, originalNode,
	                  replaceableNode, replaceableOccurrence);
	
	            }
	          }
	          this.resolvedNodePathCache.put(parentPath, tempNodePath);
	          sb = new StringBuilder(90);
	          sb.append(tempNodePath);
	          sb.append(textNode.getmName()).append(DELIMITER2)
	              .append(textNode.getmNamespace()).append(DELIMITER2_END);
	
	          if (aIndex > 0) {
	            sb.append("(").append(aIndex + 1).append(")");
	          }
	          nodePath = sb.toString();
	        } else if (oLog.isDebugEnabled()) {
	          oLog.debug("not able to extract the property  "+aMethodName+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()));
	        }
	      } else if (this.parentRuleContext != null) {
	          sb = new StringBuilder(90);
	          sb.append(parentPath).append(textNode.getmName())
	              .append(DELIMITER2).append(textNode.getmNamespace())
	              .append(DELIMITER2_END);
	          if (aIndex > 0) {
	            sb.append("(").append(aIndex + 1).append(")");
	          }
	          nodePath = sb.toString();
	        } else {
	          sb = new StringBuilder(90);
	          sb.append(nodePath);
	          if (aIndex > 0) {
	            sb.append("(").append(aIndex + 1).append(")");
	          }
	          nodePath = sb.toString();
	        }
	      // Literal values come from the DOM, with aIndex choosing among same-named siblings.
	      if(textNode.isLiteral()){
	    	 return getSerializedNode(nodePath, aIndex, false, false);
	      }else{
	          if (textNode.getName().equalsIgnoreCase("_any_") && textNode.isAnyType()) {
	          	return getSerializedNode(nodePath.substring(0, nodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER)), aIndex, true, true);
	          }else{
	        	  PRPCProperty prop = this.xmlContent.get(nodePath);
	              if (prop != null)
	                  returnVal = prop.value;
	          }
	          if (returnVal == null && textNode.getmNamespace().equals("") ) {
	            returnVal = prGetNSAgnostic(nodePath);
	          }
	      }
      } else {
    	  // Each mapped node is tried with the same index; the last one that yields a value wins,
    	  // and the resolved paths are kept for the namespace-agnostic retry.
    	  String[] nodePathList = textNode.getmNodePath().split(",");
          String[] parentPathList = textNode.getmParentPath().split(",");
          String[] resolvedNodePathList = new String[nodePathList.length];
          String parentPath = null,nodePath=null;
          String tempVal = null;
          for (int l = 0; l < nodePathList.length; l++) {
        	nodePath =  nodePathList[l];
            parentPath = parentPathList[l];
            tempVal = null;
            if(textNode.isLiteral()){
            	tempVal = getSerializedNode(nodePath, aIndex, false, false);
            	if(tempVal != null){
                	returnVal  = tempVal;
                }
            }else{
                if (this.parentRuleContext != null) {
                  sb = new StringBuilder(90);
                  sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
                      .append(parentPath);
                  parentPath = sb.toString();
                }
                if (textNode.getmRepeatInfo().size() > 0) {
                  if (this.resolvedNodePathCache.containsKey(parentPath)) {
                    sb = new StringBuilder(90);
                    nodeQName = nodePath.substring(nodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER) + 1);
                    sb.append(this.resolvedNodePathCache.get(parentPath));
                    sb.append(nodeQName);
                    // If aIndex = 0 then it's a normal property and no change is
                    // required
                    // if aIndex > 0 consider it as a List
                    if (aIndex > 0) {
                      sb.append("(").append(aIndex + 1).append(")");
                    }
                    nodePath = sb.toString();
                  } else if (this.pageListIndexes.size() > 0) {
                    String tempNodePath = parentPath;
                    for (int i = 0; i < this.pageListIndexes.size(); i++) {
                      Integer pli = this.pageListIndexes.get(i);
                      if (pli.intValue() > 0) {
                        String originalNode = textNode.getmRepeatInfo().get(i);
                        sb = new StringBuilder(90);
                        sb.append(originalNode).append("(").append(pli + 1).append(")");
                        String replaceableNode = sb.toString();
        
                        int replaceableOccurrence = getReplaceableOccurrence(
                            textNode.getmRepeatInfo(), originalNode, i);
                        tempNodePath = replaceAtOccurrence(tempNodePath, originalNode,
                            replaceableNode, replaceableOccurrence);
        
                      }
                    }
                    this.resolvedNodePathCache.put(parentPath, tempNodePath);
                    nodeQName = nodePath.substring(nodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER) + 1);
                    sb = new StringBuilder(90);
                    sb.append(tempNodePath);
                    sb.append(nodeQName);
        
                    if (aIndex > 0) {
                      sb.append("(").append(aIndex + 1).append(")");
                    }
                    nodePath = sb.toString();
                  } else if (oLog.isDebugEnabled()) {
                    oLog.debug("not able to extract the property  "+aMethodName+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()));
                  }
                } else if (this.parentRuleContext != null) {
                    nodeQName = nodePath.substring(nodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER) + 1);
                    sb = new StringBuilder(90);
                    sb.append(parentPath).append(nodeQName);
                    if (aIndex > 0) {
                      sb.append("(").append(aIndex + 1).append(")");
                    }
                    nodePath = sb.toString();
                  } else {
                    sb = new StringBuilder(90);
                    sb.append(nodePath);
                    if (aIndex > 0) {
                      sb.append("(").append(aIndex + 1).append(")");
                    }
                    nodePath = sb.toString();
                  }
            	PRPCProperty prop = this.xmlContent.get(nodePath);
                if (prop != null){
                	tempVal  = prop.value;
                	if(tempVal != null){
                    	returnVal  = tempVal;
                    }
                }
                resolvedNodePathList[l] = nodePath;
            }          
          }
          if (returnVal == null && textNode.getmNamespace().equals("")) {
    			  //Try resolving the path with the name spaces present in the XML, if the name space in the rule doesn't match
    			  for(String eachNodePath:resolvedNodePathList) {
      		    tempVal = prGetNSAgnostic(eachNodePath);
      		    if(tempVal != null){
      		    	returnVal = tempVal;
      		    	break;
      		    }
      		  }
           }
      }  
      if (returnVal != null) {
        if (textNode.hasDateType())
          returnVal = parseDatePropertyValue(textNode, returnVal);
        else
          returnVal = parsePropertyValue(textNode, returnVal);
      }
      return returnVal;
    } catch (Exception e) {
      if (oLog.isDebugEnabled()) {
        oLog.debug("not able to extract the property  "+aMethodName+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()), e);
      }
    }
    return null;
  }

  /**
   * The new wrapper shares xmlContent and the DOM with this one and copies the page-list indexes.
   * The wrapper starts with no indexes, and the addAll that follows copies them once.
   */
  public PRObjectWrapper prGetNew(PublicAPI aTools, ClipboardProperty aProperty,
      String aMethodName)
  {
    // Given the Method Name , from the context , get all the context indexes
    // from the XMLIndexCollection:
    XmlIndex.ElementIndex element = this.mContexts.get(aMethodName);
    if (element != null) {
      ParseXMLSAXRuleWrapper wrapper = new ParseXMLSAXRuleWrapper(
          this.xmlContent, element.getmIndex(), new ArrayList<Integer>(),
          this.mRootElement);
      wrapper.pageListIndexes.addAll(this.pageListIndexes);
      return wrapper;
    }
    return null;
  }

  /**
   * Picks the substitution-group member present in the XML for the element at aIndex, counted from
   * 1, or -1 for a single page. The parent path is resolved like other paths; when the head
   * element is missing, not flagged special, or aIndex is not 1, the members listed under the
   * unresolved path are tried in order. The first member whose resolved path is in xmlContent has
   * its mapped class merged onto propertyPage, and its unresolved path is returned; null means no
   * member matched.
   */
  private final String processElementSubstitution(PublicAPI aTools,
      ClipboardPage propertyPage, XmlIndex.ElementIndex element, int aIndex)
  {
    String substitutable = null;
    String nodePath = element.getParentPath();
    StringBuilder sb = new StringBuilder(90);
    String elementNodePath = nodePath;
    String unresolvedEleNodePath = elementNodePath;
    if(this.isElementSubstitutable){
    	elementNodePath = getElementSubstitutableResolvedNodePath(elementNodePath);
    }
    if (this.parentRuleContext != null) {
      sb = new StringBuilder(90);
      sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
          .append(nodePath);
      elementNodePath = sb.toString();
    }
    unresolvedEleNodePath = elementNodePath;
    // Index insertion and member search run only when the element has repeat info.
    if (element.getmRepeatInfo() != null) {
      if (this.resolvedNodePathCache.containsKey(elementNodePath)) {
        elementNodePath = this.resolvedNodePathCache
            .get(elementNodePath);
      } else if (this.pageListIndexes.size() > 0) {
        // The trailing delimiter gives the path the shape of parent paths while indexes are
        // inserted and is cut off right after.
        String tempPath1 = elementNodePath+DELIMITER;
        for (int i = 0; i < this.pageListIndexes.size(); i++) {
          if (this.pageListIndexes.get(i).intValue() > 0) {
            String originalNode = (String) ((ArrayList) element
                .getmRepeatInfo().get(0)).get(i);
            sb = new StringBuilder(90);
            sb.append(originalNode).append("(")
                .append(pageListIndexes.get(i) + 1).append(")");
            String replaceableNode = sb.toString();
            int replaceableOccurrence = getReplaceableOccurrence(
                (List) element.getmRepeatInfo().get(0), originalNode, i);
            tempPath1 = replaceAtOccurrence(tempPath1, originalNode,
                replaceableNode, replaceableOccurrence);
          }
        }
        tempPath1 = tempPath1.substring(0, tempPath1.length() - 1);
        this.resolvedNodePathCache.put(elementNodePath, tempPath1);

        elementNodePath = tempPath1;
      }
    }
    
    // aIndex counts from 1 here; positions beyond the first get a suffix, so 3 adds (3), while 1
    // and -1 leave the path bare.
    if (aIndex > 1) {
      elementNodePath += "(" + aIndex + ")";
    }
    PRPCProperty property = this.xmlContent.get(elementNodePath);
    // The head element stands for itself only when present at position 1 and flagged special; in
    // every other case the substitution members are searched.
    if ((property == null) || (aIndex != 1) || !property.isSpecial) {
      Map nodeInfoelementSubs = element.getNodeListElementSubs();
      // The member list is keyed by the path before indexes were inserted, since the metadata is
      // written without them.
      String substitutionGrp = nodeInfoelementSubs.get(unresolvedEleNodePath).toString();
      Map elementSubstitutions = element.getElementSubs();
      String[] substitution = substitutionGrp.split(",");
      if(substitution!=null){
          for (int j = 0; j < substitution.length; j++) {
            String path = substitution[j];
            String originalPath = path;
            if(this.isElementSubstitutable){
            	path = getElementSubstitutableResolvedNodePath(path);
            }
            if (this.parentRuleContext != null) {
              sb = new StringBuilder(90);
              sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
                  .append(originalPath);
              path = sb.toString();
            }
            if (element.getmRepeatInfo() != null) {
            	String unResolvedNodePath = originalPath;
              if (this.resolvedNodePathCache.containsKey(path)) {
                path = this.resolvedNodePathCache.get(path);
              } else if (this.pageListIndexes.size() > 0) {
                String tempPath = path+DELIMITER;
                for (int i = 0; i < this.pageListIndexes.size(); i++) {
                  if (this.pageListIndexes.get(i).intValue() > 0) {
                    String originalNode = (String) ((ArrayList) element
                        .getmRepeatInfo().get(0)).get(i);
                    sb = new StringBuilder(90);
                    sb.append(originalNode).append("(")
                        .append(pageListIndexes.get(i) + 1).append(")");
                    String replaceableNode = sb.toString();
                    int replaceableOccurrence = getReplaceableOccurrence(
                        (List) element.getmRepeatInfo().get(0), originalNode, i);
                    tempPath = replaceAtOccurrence(tempPath, originalNode,
                        replaceableNode, replaceableOccurrence);
                  }
                }
                tempPath = tempPath.substring(0, tempPath.length() - 1);
                this.resolvedNodePathCache.put(path, tempPath);
                path = tempPath;
              }

              if (aIndex > 1) {
                path += "(" + aIndex + ")";
              }
              property = this.xmlContent.get(path);
              // Members absent from the document are skipped; the first present one ends the
              // search.
              if (!this.xmlContent.containsKey(path)) {
                continue;
              }
              // The unresolved member path is returned, and processApplyRule later takes the
              // substituted element's name and namespace from its last segment.
              substitutable = unResolvedNodePath;

              ClipboardPage pageChangeClass = null;
              String className = (String) elementSubstitutions
                  .get(unResolvedNodePath);
              if ((className != null) && (className.length() > 0)) {
                pageChangeClass = aTools
                    .createPage(className, "");
                propertyPage.putAll(pageChangeClass, (byte) 1);
              }
              return substitutable;
            }
          }
      }
    }
    return substitutable;
  }

  /**
   * Applies a type substitution. It finds the first element path that has a type-substitution
   * list, and for each type name in it checks whether elementPath\typeName, with context prefix
   * and list indexes, is in xmlContent. The first hit merges a page of the mapped class onto
   * propertyPage and stops. Nothing is checked when the element has no repeat info.
   */
  private final void processTypeSubstitution(PublicAPI aTools,
      ClipboardPage propertyPage, XmlIndex.ElementIndex element, int aIndex)
  {
    StringBuilder sb = new StringBuilder();
    Map<String,String> typeSubstitutionMap = element.getTypeSubs();
    Map<String,String> nodeListTypeSubs = element.getNodeListTypeSubs();
    String pathOfEle = "";
    String[] substitution = null;
    if((element != null) && element.getPaths().size() > 0 && nodeListTypeSubs !=null){
    	for(int i=0;i < element.getPaths().size() ;i++){
	    	if(element.getPaths().get(i) != null && nodeListTypeSubs.containsKey(element.getPaths().get(i))){
	    		pathOfEle = element.getPaths().get(i);
	    		String substitutionGrp = nodeListTypeSubs.get(element.getPaths().get(i));
	    		 substitution = substitutionGrp.split(",");
	    		 break;
		    }
    	}
	}
    if(substitution!=null){
    for (int type=0;type < substitution.length ;type++) {
    	String typeName = substitution[type];
    	String path=pathOfEle+"\\"+typeName;
    	 
        String originalPath = path;
        if (this.parentRuleContext != null) {
          sb = new StringBuilder(90);
          sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
              .append(originalPath);
          path = sb.toString();
        }
        if (element.getmRepeatInfo() != null) {
          if (this.resolvedNodePathCache.containsKey(path)){
        	  path = this.resolvedNodePathCache.get(path);
          } else if (this.pageListIndexes.size() > 0) {
            String tempPath = path+DELIMITER;
            for (int i = 0; i < this.pageListIndexes.size(); i++) {
              if (this.pageListIndexes.get(i).intValue() > 0) {
                String originalNode = (String) ((ArrayList) element
                    .getmRepeatInfo().get(0)).get(i);
                sb = new StringBuilder(90);
                sb.append(originalNode).append("(")
                    .append(pageListIndexes.get(i) + 1).append(")");
                String replaceableNode = sb.toString();
                int replaceableOccurrence = getReplaceableOccurrence(
                    (List) element.getmRepeatInfo().get(0), originalNode, i);
                tempPath = replaceAtOccurrence(tempPath, originalNode,
                    replaceableNode, replaceableOccurrence);
              }
            }
            tempPath = tempPath.substring(0, tempPath.length() - 1);
            this.resolvedNodePathCache.put(path, tempPath);
            path = tempPath;
          }
          // The index goes on the element, not on the type segment: with aIndex 2,
          // Order{}\Item{}\T{urn:x} becomes Order{}\Item{}(2)\T{urn:x}.
          String prefix = path.substring(0, path.lastIndexOf(DELIMITER));
          String suffix = path.substring(path.lastIndexOf(DELIMITER));
          String nameSpacePart = suffix.substring(suffix.indexOf(DELIMITER2)+1, suffix.indexOf(DELIMITER2_END)).trim();
          if(nameSpacePart.length() == 0){
          	suffix = suffix.substring(0, suffix.indexOf(DELIMITER2)+1);
          }
          if (aIndex > 1) {
            path = prefix + "(" + aIndex + ")" + suffix;
          }
          else{
        	  path = prefix + suffix;
          }
          if (this.xmlContent.containsKey(path)) {
            ClipboardPage pageChangeClass = null;
            String className = typeSubstitutionMap.get(typeName);
            if ((className != null) && (className.length() > 0)) {
                pageChangeClass = aTools.createPage(className, "");
                propertyPage.putAll(pageChangeClass, (byte) 1);
            }
            return;
          }
        }
      }
    }
  }

  /**
   * Runs the element's nested parse rule on propertyPage through aTools.applyModel, passing
   * xmlContent as source and the resolved element path as parentRuleContext. It also sets
   * clipboardPage to propertyPage, which the prGetObject callers then read and reset. A non-null
   * currentPageNodePathInfo limits the apply-rule list to entries under it and, for
   * same-page-context rules, replaces the element's parent path.
   */
  private final void processApplyRule(PublicAPI aTools,
      ClipboardPage propertyPage, XmlIndex.ElementIndex element,
      String elementSubstitutable, int aIndex, String currentPageNodePathInfo){
	StringBuilder sb = new StringBuilder(90);
    boolean canContinue = false;
    String individualPath = null;
    this.clipboardPage = propertyPage;
    if(element == null)
      return;
    // With element substitutions present, the rule runs even when the resolved path is missing
    // from xmlContent.
    if (element.getElementSubs() != null) {
      canContinue = true;
    }
    sb = new StringBuilder();
    String resolvedNodePath = null;
    // Same-page-context rules start from the list item's node path instead of the element's parent
    // path.
    if(currentPageNodePathInfo!=null && element.isApplyConfiguredWithSamePageContext()){
        resolvedNodePath = currentPageNodePathInfo;
    }else {
    	resolvedNodePath =  element.getParentPath();
    }
    
    StringMap keys = new HashStringMap();
    // The rule key is the parse rule class with the page's class, plus the element name and
    // namespace set below.
    keys.putString("pxObjClass", "Rule-Parse-XML");
    keys.putString("pyClassName", propertyPage.getClassName());

    ParameterPage param = new ParameterPage();
    // The nested rule receives the parsed content map itself, so it reads the same parsed values
    // by key.
    param.putObject("source", this.xmlContent);
    if(element.getmApplyRuleList().size() > 0){
    	int repeatableIndex=0;
    	// Each entry holds namespace, element name and path at positions 0, 1 and 2;
    	// repeatableIndex selects the matching repeat info list and advances only after a rule is
    	// applied.
    	for(Iterator parseRuleKeyIter = element.getmApplyRuleList().iterator();parseRuleKeyIter.hasNext();){
    		String[] individualKeys = (String[])parseRuleKeyIter.next();
    		if(individualKeys == null) continue;
    		individualPath = individualKeys[2];
    		// Entries whose path lies outside the current list item's node set are skipped.
    		if((currentPageNodePathInfo != null) && !individualPath.startsWith(currentPageNodePathInfo)) continue;
		    keys.putString("pyElementName", individualKeys[1]);
		    keys.putString("pyNamespace",individualKeys[0]);
		    // Under substitution the rule is keyed by the substituted element: from
		    // Root{}\Car{urn:v} the name is Car and the namespace urn:v, pyDefault stands in for
		    // an empty namespace, and the path's last segment becomes Car{urn:v}.
		    if(elementSubstitutable != null){
				param.putString("isElementSubstitutable", "true");
				param.putString("elementSubstitutableRoot", elementSubstitutable);
				
				String keyComponent = elementSubstitutable.substring(elementSubstitutable.lastIndexOf(DELIMITER)+1);
				String key1 = keyComponent.substring(0, keyComponent.indexOf(DELIMITER2));
				String key2 = keyComponent.substring(keyComponent.indexOf(DELIMITER2)+1, keyComponent.indexOf(DELIMITER2_END));
				if(key2.trim().equals(""))key2="pyDefault";
				keys.putString("pyElementName",key1);
				keys.putString("pyNamespace",key2);
				individualPath = individualPath.substring(0,individualPath.lastIndexOf(DELIMITER)+1) + elementSubstitutable.substring(elementSubstitutable.lastIndexOf(DELIMITER)+1);	
			}
		      // aIndex arrives counted from 1 or as -1; positions beyond the first add (n) to the
		      // path before the context prefix and indexes are applied.
		      if (aIndex > 1) {
		        individualPath += "(" + aIndex + ")";
		      }
      
		      String path = individualPath;
		      if(this.isElementSubstitutable){
		      	path = getElementSubstitutableResolvedNodePath(path);
		      	individualPath = path;
		      }
		      if (this.parentRuleContext != null) {
		        sb = new StringBuilder(90);
		        sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
		            .append(individualPath);
		        path = sb.toString();
		        individualPath = path;
		      }
		
		      if (element.getmRepeatInfo() != null) {
		        if (this.resolvedNodePathCache.containsKey(path)) {
		          individualPath = this.resolvedNodePathCache.get(path);
		        } else if (this.pageListIndexes.size() > 0) {
		          String tempPath = path+DELIMITER;
		          for (int i = 0; i < this.pageListIndexes.size(); i++) {
		            if (this.pageListIndexes.get(i).intValue() > 0) {
		              String originalNode = (String) ((ArrayList) element
		                  .getmRepeatInfo().get(repeatableIndex)).get(i);
		              sb = new StringBuilder(90);
		              sb.append(originalNode).append("(")
		                  .append(pageListIndexes.get(i) + 1).append(")");
		              String replaceableNode = sb.toString();
		              int replaceableOccurrence = getReplaceableOccurrence(
		                  (List) element.getmRepeatInfo().get(repeatableIndex),
		                  originalNode, i);
		              tempPath = replaceAtOccurrence(tempPath, originalNode,
		                  replaceableNode, replaceableOccurrence);
		            }
		          }
		          tempPath = tempPath.substring(0, tempPath.length() - 1);
		          this.resolvedNodePathCache.put(path, tempPath);
		
		          individualPath = tempPath;
		        }
		      }
		      // The nested rule sees the resolved path as its context, so its own lookups resolve
		      // under this element.
		      param.putString("parentRuleContext", individualPath);
		      param.putString("xmlString", this.inputSource);
		      param.putString("xmlStream", this.inputSource);
		      param.putString("newParseRule", "false");
		      if (this.xmlContent.containsKey(individualPath)) {
		        canContinue = true;
		      }
		      // A missing path ends the method, so later entries in the list are not applied
		      // either.
		      if (!canContinue) {
		        return;
		      }
		      aTools.applyModel(propertyPage, keys, param);
		      repeatableIndex++;
    	}
    }else{
	    // Without an apply-rule list, the element's own parse rule keys and parent path are used
	    // and resolved in the same way.
	    keys.putString("pyElementName", element.getParseRuleKey2());
	    keys.putString("pyNamespace",element.getParseRuleKey1());
		if(elementSubstitutable != null){
			param.putString("isElementSubstitutable", "true");
			param.putString("elementSubstitutableRoot", elementSubstitutable);
			// Under substitution, the parent path's last segment is swapped for the substituted
			// element's segment.
			resolvedNodePath=resolvedNodePath.substring(0,resolvedNodePath.lastIndexOf(DELIMITER)+1) + elementSubstitutable.substring(elementSubstitutable.lastIndexOf(DELIMITER)+1);
		}
		
		if (aIndex > 1) {
			resolvedNodePath += "(" + aIndex + ")";
		}
      
		String path = resolvedNodePath;
		if(this.isElementSubstitutable){
			resolvedNodePath = getElementSubstitutableResolvedNodePath(path);
		}
		
		if (this.parentRuleContext != null) {
			sb = new StringBuilder(90);
			sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
					.append(path);
			path = sb.toString();
			resolvedNodePath = path;
		}
		
		if (element.getmRepeatInfo() != null) {
		    if (this.resolvedNodePathCache.containsKey(path)) {
		      resolvedNodePath = this.resolvedNodePathCache.get(path);
		    } else if (this.pageListIndexes.size() > 0) {
		        String tempPath = path+DELIMITER;
		        for (int i = 0; i < this.pageListIndexes.size(); i++) {
		          if (this.pageListIndexes.get(i).intValue() > 0) {
		            String originalNode = (String) ((ArrayList) element
		                .getmRepeatInfo().get(0)).get(i);
		            sb = new StringBuilder(90);
		            sb.append(originalNode).append("(")
		                .append(pageListIndexes.get(i) + 1).append(")");
		            String replaceableNode = sb.toString();
		            int replaceableOccurrence = getReplaceableOccurrence(
		                (List) element.getmRepeatInfo().get(0), originalNode, i);
		            tempPath = replaceAtOccurrence(tempPath, originalNode,
		                replaceableNode, replaceableOccurrence);
		          }
		        }
		        tempPath = tempPath.substring(0, tempPath.length() - 1);
		        this.resolvedNodePathCache.put(path, tempPath);
		
		        resolvedNodePath = tempPath;
		    }
		}
		
		param.putString("parentRuleContext", resolvedNodePath);
		param.putString("xmlString", this.inputSource);
		param.putString("xmlStream", this.inputSource);
		param.putString("newParseRule", "false");
		
		if (this.xmlContent.containsKey(resolvedNodePath)) {
		  canContinue = true;
		}

		if (!canContinue) {
		    return;
		}
		aTools.applyModel(propertyPage, keys, param);
    }
  }

  /**
   * Returns the wrapper for a single page, or this wrapper for groups. Cached wrappers come first,
   * then clipboard delegation. Names in mValues yield this for mode g and null otherwise; page
   * group contexts, mode G, set the group state and return this. Other contexts get a new page of
   * the context class, run substitutions and any nested parse rule, and return a child wrapper.
   */
  public PRObjectWrapper prGetObject(PublicAPI aTools,
      ClipboardProperty aProperty, String aMethodName)
  {
    // Check if this property is already in the pageCache or not:
    if (this.pageCache.containsKey(aMethodName)) {
      return this.pageCache.get(aMethodName);
    }
    if (this.clipboardPage != null){
        ParseXMLSAXRuleWrapper wrapper = new ParseXMLSAXRuleWrapper(this.clipboardPage.getPage(aMethodName));
        this.pageCache.put(aMethodName, wrapper);
        return wrapper;
    }  
    if (oLog.isDebugEnabled()) {
      oLog.debug("Retrieving the property  "+aMethodName+" from wrapper.");
    }
    String substitutable = null;
    if (this.mValues != null && this.mValues.containsKey(aMethodName)) {
      if (this.mValues.get(aMethodName) != null
          && this.mValues.get(aMethodName).mode == 'g') {
        return this;
      }
      return null;
    }
    XmlIndex.ElementIndex element = null;
    if (this.mContexts != null && this.mContexts.containsKey(aMethodName)) {
      element = this.mContexts.get(aMethodName);
      if (element != null && element.mode == 'G') {
	      this.currentPageGroupName = aMethodName;
	      setGroupSubscript(element.getGroupSubscript());
	      return this;
      }    
    }
    this.currentPageGroupName = null;

    if (element != null) {
      String contextClass = element.getContextClass();
      
      // A class written as Param.X is read from parameter X of the current parameter page; the
      // first six characters are skipped, so Param.OrderClass reads OrderClass, and an empty or
      // missing value raises PRRuntimeException.
      if(contextClass.toLowerCase().startsWith("param")){
    	  String paramName = contextClass.substring(6);
    	  contextClass = aTools.getParameterPage().getString(paramName);
    	  if(contextClass == null || contextClass.length() == 0){	    	  
    		  throw new PRRuntimeException(" Resolved override class as " + contextClass + " configured for element Param." + paramName + " is invalid.");
    	  }
      }
      ClipboardPage propertyPage = aTools.createPage(
    		  contextClass, "");
      
     // The substitution found here is handed to processApplyRule, which keys the nested rule by
     // the substituted element.
     if (element.hasElementSubs()) {
       substitutable = processElementSubstitution(
          aTools, propertyPage, element, -1);
      }
      if (element.hasTypeSubs()) {
        processTypeSubstitution(aTools,
            propertyPage, element, -1);
      }
      if (element.hasParseRule()) {
        processApplyRule(aTools,
            propertyPage, element, substitutable, -1, null);
            
        // A nested parse rule can leave its own wrapper attached to propertyPage; when present,
        // that wrapper serves reads for this page.
        ParseXMLSAXRuleWrapper wrapper = (ParseXMLSAXRuleWrapper)propertyPage.getAttachedJavaObjectIfPresent();
        if(wrapper != null){
        	// For rules applied in the same page context, a fresh metadata wrapper and the nested
        	// wrapper each copy into a page of the context class, the nested result is layered
        	// over the parent's, and the combined page replaces the property's value; the fresh
        	// wrapper is the one returned.
        	if(element.isApplyConfiguredWithSamePageContext()){
     	        wrapper = new ParseXMLSAXRuleWrapper(
     	            this.xmlContent, element.getmIndex(), this.pageListIndexes,
     	            this.mRootElement, this.parentRuleContext);
     	        ClipboardPage pageForParentWrapper =  aTools.createPage(element.getContextClass(), "");
     	        ClipboardPage pageForApplyRuleWrapper = aTools.createPage(element.getContextClass(), "");
     	        pageForApplyRuleWrapper.putAll(propertyPage);
     	        ((ParseXMLSAXRuleWrapper)propertyPage.getAttachedJavaObject()).prPutAll(aTools, pageForApplyRuleWrapper);	        
     	        wrapper.prPutAll(aTools, pageForParentWrapper);
     	        pageForParentWrapper.putAll(pageForApplyRuleWrapper);
     	        if(aProperty != null)aProperty.getPageValue().replace(pageForParentWrapper);
         	}
         	// The class the nested rule gave the page becomes the wrapper's class, and the
         	// property's page takes it too.
         	wrapper.pageClassName = propertyPage.getClassName();
         	if(aProperty != null){
         		ClipboardPage pageChangeClass = aTools.createPage(wrapper.pageClassName, "");
         		aProperty.getPageValue().putAll(pageChangeClass, (byte) 1);
         	}        	
	        this.pageCache.put(aMethodName, wrapper);
	        this.clipboardPage = null; //Always reset clipboard page
        }else{
        	boolean isNotEmpty = false;
        	if(aProperty != null){
		        Set<String> propertyNames = clipboardPage.keySet();
		        if (propertyNames != null && propertyNames.size() > 0) {
		          for (Iterator iter = propertyNames.iterator(); iter.hasNext();) {
		            String propertyName = (String) iter.next();
		            if (clipboardPage.getProperty(propertyName) != null
		                && (clipboardPage.getProperty(propertyName).getMode() == 'l' || clipboardPage.getProperty(propertyName).getMode() == 'g')) {
		              ClipboardProperty prop = aProperty.getProperty(propertyName);
		              prop.setValue(clipboardPage.getProperty(propertyName));
		              isNotEmpty = true;
		            }
		          }
		        }
        	}
	        if(!isNotEmpty) {
	        	wrapper = new ParseXMLSAXRuleWrapper(
	            null, element.getmIndex(),this.xmlContent,this.pageListIndexes,
	            this.mRootElement, this.parentRuleContext);
	            ClipboardPage pageChangeClass = aTools.createPage(wrapper.pageClassName, "");
	            pageChangeClass.putAll(clipboardPage);
	            if(aProperty != null)aProperty.getPageValue().putAll(pageChangeClass);
	        }else{
	        	wrapper = new ParseXMLSAXRuleWrapper(
	            this.xmlContent, element.getmIndex(),this.pageListIndexes,
	            this.mRootElement, this.parentRuleContext);
	        	wrapper.prPutAll(aTools, (ClipboardPage)this.clipboardPage);
		        wrapper = new ParseXMLSAXRuleWrapper(
		            this.clipboardPage);
	        }
            wrapper.setInputSource(this.inputSource);
        	wrapper.pageClassName = propertyPage.getClassName();
        	this.clipboardPage = null;
        }
        // A page holding only pxObjClass carries nothing from the nested rule and is removed from
        // the clipboard.
        if(propertyPage.size() == 1 && propertyPage.containsKey("pxObjClass")){
        	propertyPage.removeFromClipboard();
        }
        return wrapper;
      }
      // No nested rule: the child shares the content map and DOM, copies the index list and takes
      // the context class as its class.
      ParseXMLSAXRuleWrapper wrapper = new ParseXMLSAXRuleWrapper(
          this.xmlContent, element.getmIndex(), this.pageListIndexes,
          this.mRootElement, this.parentRuleContext);

      wrapper.setGroupSubscript(element.getGroupSubscript());
      wrapper.setInputSource(this.inputSource);
      wrapper.pageClassName = contextClass;
      this.pageCache.put(aMethodName, wrapper);
      return wrapper;
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("not able to extract the property  "+aMethodName+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()));
    }
    return null;
  }
  
  private ParseXMLSAXRuleWrapper prMergeWrappers(ParseXMLSAXRuleWrapper source, ParseXMLSAXRuleWrapper dest){
	  dest.mValues.putAll(source.mValues);
	  dest.mContexts = mergeComplexContexts(source.mContexts, dest.mContexts);
	  return dest;
  }
  
  /**
   * Merges sourceContext into destContext in place and returns destContext. Entries missing from
   * the destination are copied by reference; for entries held by both, the source's child values
   * are added to the destination entry's child values and the child contexts are merged
   * recursively.
   */
  public Map<String, XmlIndex.ElementIndex> mergeComplexContexts(Map<String, XmlIndex.ElementIndex> sourceContext, Map<String, XmlIndex.ElementIndex> destContext){
	  Set<Map.Entry<String, XmlIndex.ElementIndex>> entries = sourceContext.entrySet();
	  Iterator<Map.Entry<String, XmlIndex.ElementIndex>> iter = entries.iterator();
	  while(iter.hasNext()){
		  Map.Entry<String, XmlIndex.ElementIndex> entry = iter.next();
		  java.util.Map sourceVals = null;
		  XmlIndex.ElementIndex targetMapValue = null;
		  targetMapValue = destContext.get(entry.getKey());
		  XmlIndexCollection sourceIndexColl = entry.getValue().getmIndex();
		  if (targetMapValue == null){
			  //Copy ElementIndex from source to dest, if the destination doesn't have it
			  destContext.put(entry.getKey(), entry.getValue());
		  } else if(sourceIndexColl != null){
			  //Merge the child elements and values
			  sourceVals = sourceIndexColl.oValues;
			  
			  targetMapValue.getmIndex().oValues.putAll(sourceVals);
			  mergeComplexContexts(targetMapValue.getmIndex().oContexts,entry.getValue().getmIndex().oContexts);
		  }
		 		  
	  }
	  
	  return destContext;
  }

	/**
	 * Returns the wrapper for item aIndex, counted from 0, of a page list, cached under
	 * name(aIndex). prSize's recorded index and path info map the flat position to a position
	 * within its node set and to that set's path; without them aIndex is used directly. With two
	 * paths holding 2 and 3 items, indices [0,1,0,1,2] and paths [A,A,B,B,B] are recorded, so
	 * aIndex 3 gives nodeIndex 1 under path B.
	 */
	public PRObjectWrapper prGetObject(PublicAPI aTools,
	      ClipboardProperty aProperty, String aMethodName, int aIndex)
  {
    StringBuilder sb1 = new StringBuilder(90);
    sb1.append(aMethodName).append("(").append(aIndex).append(")");
    String context = sb1.toString();

    // Check if this property is already in the pageCache or not:
    if (this.pageCache.containsKey(context)) {
      return this.pageCache.get(context);
    }
    // A clipboard page answers with its own page value, whose positions count from 1.
    if (this.clipboardPage != null){
        ParseXMLSAXRuleWrapper wrapper = new ParseXMLSAXRuleWrapper(this.clipboardPage.getProperty(aMethodName).getPageValue(aIndex + 1));
        this.pageCache.put(context, wrapper);
        return wrapper;
    }      
    // Given the Method Name , from the context , get all the context indexes
    // from the XMLIndexCollection:
    XmlIndex.ElementIndex element = this.mContexts.get(aMethodName);
    
    ClipboardPage propertyPage = null;
    if (oLog.isDebugEnabled()) {
      oLog.debug("Retrieving the property  "+aMethodName+" from wrapper.");
    }
    String substitutable = null;
    if (element != null) {
        propertyPage = aTools.createPage(
              element.getContextClass(), "");

      int nodeIndex = 0;
      if (this.pageListNodeIndexInfo.get(aMethodName) != null && this.pageListNodeIndexInfo.get(aMethodName).size() > 0) {
        try{
          nodeIndex = this.pageListNodeIndexInfo.get(aMethodName).get(aIndex).intValue();
        }catch(IndexOutOfBoundsException ioe){
          // Index info does not cover this index; use the requested index
          nodeIndex = aIndex;
        }
      } else {
        nodeIndex = aIndex;
      }
      String currentPageNodePathInfo = null;
      String currentPageNodePathInfoPrev = null;
      if (this.pageListNodePathInfo.get(aMethodName) != null && this.pageListNodePathInfo.get(aMethodName).size() > 0) {
        try {
        	currentPageNodePathInfo = this.pageListNodePathInfo.get(aMethodName).get(aIndex);          
        } catch(IndexOutOfBoundsException ioe){
          // Path info does not cover this index; leave it unset
        }
      }

      currentPageNodePathInfoPrev = currentPageNodePathInfo;
      // The substitution helpers count from 1, hence aIndex+1.
      if (element.hasElementSubs()) {
        substitutable = processElementSubstitution(aTools,
            propertyPage, element, aIndex+1);
      }
      if (element.hasTypeSubs()) {
        processTypeSubstitution(aTools, propertyPage,
            element, aIndex+1);
      }
      if (element.hasParseRule()) {   	  
    	// Apply-rule paths are compared without the first segment, so it is cut here; the full
    	// path stays in currentPageNodePathInfoPrev for the child's read filter.
    	if(currentPageNodePathInfo != null)
    		currentPageNodePathInfo = currentPageNodePathInfo.substring(currentPageNodePathInfo.indexOf(ParseXMLSAXRuleWrapper.DELIMITER) + 1); 
    	
        // nodeIndex+1 is the item's one-based position inside its own node set, not its flat list
        // position.
        processApplyRule(aTools,propertyPage, element, substitutable, nodeIndex+1, currentPageNodePathInfo);
        
        ParseXMLSAXRuleWrapper wrapper = (ParseXMLSAXRuleWrapper)propertyPage.getAttachedJavaObjectIfPresent();
        if(wrapper != null){
        	wrapper.setPageListCurrentPageNodePath(currentPageNodePathInfoPrev);
        }
        String groupSubscript = element.getGroupSubscript();
        if(groupSubscript != null && wrapper != null)wrapper.setGroupSubscript(groupSubscript);
        if(wrapper != null){
        	// Same-page-context rules merge the parent's and the nested rule's results as in the
        	// single-page form.
        	if(element.isApplyConfiguredWithSamePageContext()){
        		wrapper = new ParseXMLSAXRuleWrapper(this.xmlContent, element.getmIndex(), this.pageListIndexes,this.mRootElement, this.parentRuleContext);
        		ClipboardPage pageForParentWrapper = aTools.createPage(element.getContextClass(), "");
        		ClipboardPage pageForApplyRuleWrapper = aTools.createPage(element.getContextClass(), "");
        		((ParseXMLSAXRuleWrapper)propertyPage.getAttachedJavaObject()).prPutAll(aTools, pageForApplyRuleWrapper);
        		wrapper.prPutAll(aTools, pageForParentWrapper);
        		pageForParentWrapper.putAll(pageForApplyRuleWrapper);
        		if(aProperty != null)aProperty.getPageValue().replace(pageForParentWrapper);
        	}
        	
            this.pageCache.put(context, wrapper);
            wrapper.pageClassName = propertyPage.getClassName(); 
            if(aProperty != null){
            	ClipboardPage pageChangeClass = aTools.createPage(wrapper.pageClassName, "");
            	aProperty.getPageValue().putAll(pageChangeClass, (byte) 1);
            }
            this.clipboardPage = null; //Always reset clipboard page
            
        }else{
        	if(aProperty != null){
                Set<String> propertyNames = clipboardPage.keySet();
                if (propertyNames != null && propertyNames.size() > 0) {
                	for (Iterator iter = propertyNames.iterator(); iter.hasNext();) {
                        String propertyName = (String) iter.next();
                        if (clipboardPage.getProperty(propertyName) != null
                            && (clipboardPage.getProperty(propertyName).getMode() == 'l' || clipboardPage.getProperty(propertyName).getMode() == 'g')) {
                          ClipboardProperty prop = aProperty.getProperty(propertyName);
                          prop.setValue(clipboardPage.getProperty(propertyName));
                        }
                    }
                }
        	}
	        // Without an attached wrapper the child reads from the page the rule filled, which
	        // processApplyRule left in clipboardPage.
	        wrapper = new ParseXMLSAXRuleWrapper(clipboardPage);
	        wrapper.setInputSource(this.inputSource);
        	wrapper.pageClassName = propertyPage.getClassName();
        	this.clipboardPage = null;
        }
        if(propertyPage.size() == 1 && propertyPage.containsKey("pxObjClass")){
        	propertyPage.removeFromClipboard();
        }
        return wrapper;
      }
      // Without a nested rule the child appends nodeIndex to the parent's indexes, and the
      // node-set path, when known, restricts which values it returns.
      ParseXMLSAXRuleWrapper wrapper = new ParseXMLSAXRuleWrapper(this.xmlContent, element.getmIndex(), this.pageListIndexes,nodeIndex,this.mRootElement,this.parentRuleContext);
      wrapper.setInputSource(this.inputSource);
      wrapper.setPageListCurrentPageNodePath(currentPageNodePathInfo);
      String groupSubscript = element.getGroupSubscript();
      if(groupSubscript != null)wrapper.setGroupSubscript(groupSubscript);
      wrapper.pageClassName = element.getContextClass();
      this.pageCache.put(context, wrapper);
      return wrapper;
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug("not able to extract the property  "+aMethodName+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()));
    }
    return null;
  }

  public void setGroupSubscript(String groupSubscript) {
	  this.groupSubscript = groupSubscript;
  }
  
  public String prGetGroupSubscript() {
	  return groupSubscript;
  }
  
  /**
   * The metadata maps are returned as held, so callers see later edits by prRemove only through a
   * new call.
   */
  public Map<String,XmlIndex.ElementIndex> getContextMap(){
		  return this.mContexts;
  }
  
  public Map<String,XmlIndex.TextValueIndex> getValueMap(){
	  return this.mValues;
}
  
  
  /**
   * Simply return this object , since the returned object will be explicitly
   * casted and is not used for any other purpose.
   */
  public Object prGetWrappedObject()
  {
    return this;
  }

  

	/**
	 * Drops the cached child under the name, or under name(aIndex) for indexes above 0, and any
	 * mValues entry under that same key; only names present in mContexts are handled.
	 */
	public void prRemove(PublicAPI aTools,ClipboardProperty aProperty,String aMethodName,int aIndex)
	{
	    if (this.mContexts != null) {
	      XmlIndex index = (XmlIndex) this.mContexts.get(aMethodName);
	      if (index != null) {
	        String context = aMethodName;
	        if (aIndex > 0) {
	          StringBuilder sb = StringBuilderFactory.acquire(256);
	          sb.append(aMethodName).append("(").append(aIndex).append(")");
	          context = sb.toString();
	          StringBuilderFactory.release(sb);
	        }

	        if (this.pageCache.containsKey(context)) {
	          this.pageCache.remove(context);
	          if ((this.mValues != null) && (this.mValues.containsKey(context))) {
	            this.mValues.remove(context);
	          }
	        } else if ((this.mValues != null) && (this.mValues.containsKey(context))) {
	          this.mValues.remove(context);
	        }
	      }
	    }
	}

  /**
   * Writes a scalar back into xmlContent. For a single-node property the key is the resolved path
   * prGet recorded for it, so prGet of the same name must run first; an existing property is
   * updated or a new one created. For several nodes the last listed path is written without
   * context prefix or indexes. Returns true for known names; with a clipboard page the value goes
   * to the page and false is returned.
   */
  public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty,
      String aMethodName, String aValue)
  {
    String nodePathTemp = "";

    // Writes go to xmlContent only while no clipboard page is attached; afterwards they go to the
    // page.
    if ((this.mValues != null) && this.clipboardPage == null) {
      XmlIndex.TextValueIndex text = mValues.get(aMethodName);
      if (text != null) {
        String unresolvedNodePath = text.getmNodePath();
        if (this.resolvedNodePathCacheForSetValue.containsKey(unresolvedNodePath)) {
          nodePathTemp = this.resolvedNodePathCacheForSetValue.get(unresolvedNodePath);
        }
        if(!text.isConfiguredAtMultipleNodes()){
	        if (this.xmlContent.containsKey(nodePathTemp)) {
	          this.xmlContent.get(nodePathTemp).setValue(aValue);
	        } else {
	          this.xmlContent.put(nodePathTemp,new PRPCProperty(aValue,text.getNameSpace()));
	        }
        }else{
        	// The metadata node path is used as written, so context prefix and list indexes are
        	// not applied to multi-node writes.
        	String[] nodePaths = text.getmNodePath().split(",");
        	String targetNodePath = nodePaths[nodePaths.length - 1];
            if (targetNodePath != null && this.xmlContent.containsKey(targetNodePath)) {
            	this.xmlContent.get(targetNodePath).setValue(aValue);
            } else {
            	this.xmlContent.put(targetNodePath,new PRPCProperty(aValue,text.getNameSpace()));
            }
        }
        return true;
      }
      return false;
    }
    if (!aMethodName.equals("pxObjClass")) {
      clipboardPage.putString(aMethodName, aValue);
    }    
    return false;
	}

  public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty,
      String aMethodName, int aIndex, String aValue)
  {
    return false;
  }

  /**
   * Replaces the cached child page for a name; returns true only when one was cached, and for an
   * uncached name defined in mContexts caches the value but still returns false.
   */
  public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty,
      String aMethodName, PRObjectWrapper aValue)
  {
    if (this.pageCache.containsKey(aMethodName)) {
      this.pageCache.put(aMethodName, aValue);
      return true;
    }

    XmlIndex index = (XmlIndex)this.mContexts.get(aMethodName);

    if (index != null) {
      this.pageCache.put(aMethodName, aValue);
    }
    return false;
  }

/**
 * Index 0 first checks the bare name key that prAdd uses, then the name(aIndex) key that
 * prGetObject uses; the return value follows the single-page prSet.
 */
public boolean prSet(PublicAPI aTools,ClipboardProperty aProperty,String aMethodName,int aIndex,PRObjectWrapper aValue)
	{
	  if ((aIndex == 0) && this.pageCache.containsKey(aMethodName)) {
	      this.pageCache.put(aMethodName, aValue);
	      return true;
	    }
	    StringBuilder sb = new StringBuilder(90);
	    sb.append(aMethodName).append("(").append(aIndex).append(")");
	    String context = sb.toString();

	    if (this.pageCache.containsKey(context)) {
	      this.pageCache.put(context, aValue);
	      return true;
	    }

	    XmlIndex index = (XmlIndex)this.mContexts.get(aMethodName);

	    if (index != null) {
	      this.pageCache.put(context, aValue);
	    }
	    
	    return false;
	}
  
  /**
   * Adds up the node counts of each substitution-group path of the element that is present in
   * xmlContent, resolving paths like the other helpers. Paths are counted only when the element
   * has repeat info, and propertyPage is not read.
   */
  private final int getElementSubstitutesSize(PublicAPI aTools, ClipboardPage propertyPage, XmlIndex.ElementIndex element){
	  int size = 0;
	  StringBuilder sb = new StringBuilder(90);
	  java.util.Map<String,String> elementSubstitutionMap = element.getElementSubs();
	  String path;
		for (java.util.Iterator<String> iterator = elementSubstitutionMap.keySet().iterator(); iterator.hasNext();) {
			path = iterator.next();
			if(this.isElementSubstitutable){
	        	path = getElementSubstitutableResolvedNodePath(path);
	        }
			if (this.parentRuleContext != null) {
				sb = new StringBuilder(90);
				sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
						.append(path);
				path = sb.toString();
			}
			if (element.getmRepeatInfo() != null) {
		        if (this.resolvedNodePathCache.containsKey(path)) {
		          path = this.resolvedNodePathCache.get(path);
		        } else if (this.pageListIndexes.size() > 0) {
		          String tempPath1 = path+DELIMITER;
		          for (int i = 0; i < this.pageListIndexes.size(); i++) {
		            if (this.pageListIndexes.get(i).intValue() > 0) {
		              String originalNode = (String) ((ArrayList) element
		                  .getmRepeatInfo().get(0)).get(i);
		              sb = new StringBuilder(90);
		              sb.append(originalNode).append("(")
		                  .append(pageListIndexes.get(i) + 1).append(")");
		              String replaceableNode = sb.toString();
		              int replaceableOccurrence = getReplaceableOccurrence(
		                  (List) element.getmRepeatInfo().get(0), originalNode, i);
		              tempPath1 = replaceAtOccurrence(tempPath1, originalNode,
		                  replaceableNode, replaceableOccurrence);
		            }
		          }
		          tempPath1 = tempPath1.substring(0, tempPath1.length() - 1);
		          this.resolvedNodePathCache.put(path, tempPath1);
		          path = tempPath1;
		        }
		        if (this.xmlContent.containsKey(path)) {
		        	size = size + this.xmlContent.get(path).getCount();
		        }
		    }
		}
		return size;
  }

  /**
   * Returns the number of items in a page list, page group, value list or value group and caches
   * it. For contexts, substitution-member counts and the counts at each element path are summed,
   * and each item's path and position within that path are recorded for prGetObject by index. An
   * _any_ path takes the child-element count from the DOM instead. Names matching no branch give
   * 0, and exceptions become PRRuntimeException.
   */
  public int prSize(PublicAPI aTools, ClipboardProperty aProperty,
      String aMethodName)
  {
	  if (this.propertySizeCache.containsKey(aMethodName)) {
	      return this.propertySizeCache.get(aMethodName).intValue();
	    }

	    if (this.clipboardPage != null){
	    	int size = clipboardPage.getProperty(aMethodName).size();
	    	this.propertySizeCache.put(aMethodName, Integer.valueOf(size));
	    	return size;
	    }

	    if (oLog.isDebugEnabled()) {
	      oLog.debug("Retrieving the size of the list  "+aMethodName+" from wrapper.");
	    }
	    StringBuilder sb = new StringBuilder(90);
	    int size = 0;
	    int totalSize = size;
	    List<String> pageListCurrentNodePaths = new ArrayList<String>();
	    List<Integer> pageListCurrentNodeIndices = new ArrayList<Integer>();
	    try
	    {
	      if ((this.mContexts != null) && (this.mContexts.get(aMethodName) != null) && ((this.mContexts.get(aMethodName)).mode == 'L' || this.mContexts.get(aMethodName).mode == 'G'))
	      {
	        XmlIndex.ElementIndex element = this.mContexts.get(aMethodName);
	        if (element != null) {
	        	// Substitution members count first, so their items come before the element's own
	        	// paths in the flat total.
	        	if(element.hasElementSubs()){
	        		size = getElementSubstitutesSize(aTools, null, element);
	        		totalSize = totalSize + size;
	        		size=0;
	        	}
	          if (element.getPaths().size() > 0) {
	            for (int k = 0; k < element.getPaths().size(); k++) {
	              String path = element.getPaths().get(k);
	              String resolvedNodePath = path;
	              ArrayList<String> repeatingList = null;
	              if(k < element.getmRepeatInfo().size())
	                  repeatingList = (ArrayList)element.getmRepeatInfo().get(k);
	              if(this.isElementSubstitutable){
		              	 resolvedNodePath = getElementSubstitutableResolvedNodePath(path);
	              }
	              if (this.parentRuleContext != null) {
	                sb = new StringBuilder(90);
	                sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER).append(path);
	                path = sb.toString();
	                resolvedNodePath = path;
	              }

	              if ((repeatingList != null) && (repeatingList.size() > 0)) {
	                if (this.resolvedNodePathCache.containsKey(path)) {
	                  resolvedNodePath = this.resolvedNodePathCache.get(path);
	                } else if (this.pageListIndexes.size() > 0) {
	                  String tempPath = resolvedNodePath+DELIMITER;
	                  for (int i = 0; i < this.pageListIndexes.size(); i++) {
	                    if (this.pageListIndexes.get(i).intValue() > 0) {
	                      String originalNode = (String)((ArrayList)element.getmRepeatInfo().get(0)).get(i);
	                      sb = new StringBuilder(90);
	                      sb.append(originalNode).append("(")
	                          .append(this.pageListIndexes.get(i) + 1).append(")");
	                      String replaceableNode = sb.toString();
	                      int replaceableOccurrence = getReplaceableOccurrence(
	                          (List)element.getmRepeatInfo().get(0), originalNode, i);
	                      tempPath = replaceAtOccurrence(tempPath, originalNode,
	                          replaceableNode, replaceableOccurrence);
	                    }
	                  }
	                  tempPath = tempPath.substring(0, tempPath.length() - 1);
	                  this.resolvedNodePathCache.put(path, tempPath);
	                  resolvedNodePath = tempPath;
	                }
	              }
	              PRPCProperty property = this.xmlContent.get(resolvedNodePath);
	              if (property != null) {
	            	if(property.isPage()){	            		
	            		size = property.getCount();
	            	}else{
	            		size = property.toString().length();
	            	}
	                totalSize = totalSize + size;
	                // One entry per item is recorded: the same path repeated and positions
	                // 0..size-1, which lets a flat index map back to its node set.
	                for (int j = 0; j < size; j++) {
	                	pageListCurrentNodeIndices.add(Integer.valueOf(j));
	                	pageListCurrentNodePaths.add(resolvedNodePath);
					}
	                size = 0;
	              }
	              
	              // An _any_ element path is sized from the DOM: its parent element is reached
	              // with (1) defaults and its child elements are counted; the result overwrites
	              // the running total rather than adding to it.
	              if(resolvedNodePath.endsWith("_any_" + DELIMITER2 + element.getNameSpace() + DELIMITER2_END)){
	            	  resolvedNodePath = resolvedNodePath.substring(0, resolvedNodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER));
	            	  totalSize = getSizeFromDomUsingNodePath(resolvedNodePath,true);	
	              }
	            }
	          }
	        }
	      }else if(this.mValues != null && this.mValues.get(aMethodName) != null && ((mValues.get(aMethodName)).mode == 'l' ||  (mValues.get(aMethodName)).mode == 'g')){
	    	  // Value lists and groups are sized the same way, but no per-item path info is
	    	  // recorded for them.
	    	  XmlIndex.TextValueIndex text = this.mValues.get(aMethodName);
			  if (text != null) {
			        List<String> repeatingList = text.getmRepeatInfo();
			        String path = text.getmNodePath();
			        String resolvedNodePath = path;
			        if(this.isElementSubstitutable){
		              	 resolvedNodePath = getElementSubstitutableResolvedNodePath(path);
		            }
			        if (this.parentRuleContext != null) {
			          sb = new StringBuilder(90);
			          sb.append(this.parentRuleContext).append(ParseXMLSAXRuleWrapper.DELIMITER)
			              .append(path);
			          resolvedNodePath = sb.toString();
			        }
	
			        if ((repeatingList != null) && (repeatingList.size() > 0)) {
			          if (this.resolvedNodePathCache.containsKey(path)) {
			            resolvedNodePath = this.resolvedNodePathCache.get(path);
			          } else if (this.pageListIndexes.size() > 0) {
			            String tempPath = resolvedNodePath+DELIMITER;
			            for (int i = 0; i < this.pageListIndexes.size(); i++) {
			              if (this.pageListIndexes.get(i).intValue() > 0) {
			                String originalNode = text.getmRepeatInfo().get(i);
			                sb = new StringBuilder(90);
			                sb.append(originalNode).append("(")
			                    .append(this.pageListIndexes.get(i) + 1).append(")");
			                String replaceableNode = sb.toString();
			                int replaceableOccurrence = getReplaceableOccurrence(text
			                    .getmRepeatInfo(), originalNode, i);
			                tempPath = replaceAtOccurrence(tempPath, originalNode,
			                    replaceableNode, replaceableOccurrence);
			              }
			            }
			            tempPath = tempPath.substring(0, tempPath.length() - 1);
			            this.resolvedNodePathCache.put(path, tempPath);
			            resolvedNodePath = tempPath;
			          }
			          
			        }
		              PRPCProperty property = this.xmlContent.get(resolvedNodePath);
		              if (property != null) {
		            	if(property.isPage()){	            		
		            		size = property.getCount();
		            	}else{
		            		size = property.toString().length();
		            	}
		                totalSize = totalSize + size;
		                size = 0;
		              }
		              
		              if(resolvedNodePath.endsWith("_any_" + DELIMITER2 + text.getNameSpace() + DELIMITER2_END)){
		            	  resolvedNodePath = resolvedNodePath.substring(0, resolvedNodePath.lastIndexOf(ParseXMLSAXRuleWrapper.DELIMITER));
		            	  totalSize = getSizeFromDomUsingNodePath(resolvedNodePath,true);	
		              }
			        }
		    }
	    }
	    catch (Exception ex) {
	      if (oLog.isDebugEnabled()) {
	        oLog.debug("Problem in invoking prsize on property "+aMethodName+" .");
	      }
	      throw new PRRuntimeException("Problem in invoking prsize on property "+aMethodName+" .", ex);
	    }
	    // Stored even when nothing matched, so an unknown name caches 0 and replaces earlier path
	    // info.
	    this.pageListNodePathInfo.put(aMethodName, pageListCurrentNodePaths);
	    this.pageListNodeIndexInfo.put(aMethodName, pageListCurrentNodeIndices);
	    this.propertySizeCache.put(aMethodName, Integer.valueOf(totalSize));
	    return totalSize;
  }

  /**
   * Mode letters come from mValues, then mContexts, then the clipboard page; ? marks a name none
   * of them knows.
   */
  public char prGetMode(PublicAPI tools, ClipboardProperty aProperty,
      String aName)
  {
    if (this.mValues != null && this.mValues.containsKey(aName))
      return (this.mValues.get(aName)).getMode();
    if (this.mContexts != null && this.mContexts.containsKey(aName))
      return this.mContexts.get(aName).getMode();
    if ((this.clipboardPage != null) && (this.clipboardPage.containsKey(aName)))
      return this.clipboardPage.getProperty(aName).getMode();
    return '?';
   }

  /**
   * Returns a page group entry by subscript, cached under name(subscript). It tries three ways in
   * order: a subscript of the element name plus a number, such as Item3 for element Item, selects
   * item 2; then each item is read, and the first whose trimmed group-subscript value equals the
   * subscript wins; finally a valid subscript of the group-subscript name plus a number, such as
   * Key2, selects item 1. Exceptions are logged and give null.
   */
  public PRObjectWrapper prGetObject(PublicAPI tools,
      ClipboardProperty parentProp, String name, String subscript)
  {
	try {
      if (oLog.isDebugEnabled()) {
        oLog.debug("Retrieving the property  "+name+" from wrapper.");
      }
      StringBuilder sb = new StringBuilder();
      sb.append(name).append("(").append(subscript).append(")");
      String context = sb.toString();
      
      if(this.pageCache.containsKey(context)){
    	  return this.pageCache.get(context);
      }
      if (this.clipboardPage != null){
          ParseXMLSAXRuleWrapper wrapper = new ParseXMLSAXRuleWrapper(this.clipboardPage.getProperty(name).getPageValue(subscript));
          wrapper.setInputSource(this.inputSource);
          this.pageCache.put(context, wrapper);
          return wrapper;
  	  }
      //Validate Index
      Set<String> validSubscriptValues = prGetGroupSubscriptValues( tools,  null,  name);    
      XmlIndex.ElementIndex elementIndex = this.mContexts.get(name);
      if (elementIndex == null) {
  			return null;
  		}
      String elementName = elementIndex.getName();
      //Actual Index
      if (subscript.contains(elementName)  && validSubscriptValues.contains(subscript)) {
    	  int aIndex = Integer.parseInt(subscript.replace(elementName, ""));
    	  return prGetObject(tools, parentProp, name, aIndex-1);    	 
      }
      
      //Expression Index
      int size = prSize(tools, parentProp, name);
      // Each item wrapper is read and cached by position, so this scan also fills pageCache with
      // name(i) entries.
      for(int i = 0; i < size; i++){
    	   PRObjectWrapper wrapper = prGetObject(tools, parentProp, name, i);    	   
    	   String groupSubscript = ((ParseXMLSAXRuleWrapper)wrapper).prGetGroupSubscript();
    	   java.util.Map<String,XmlIndex.TextValueIndex> valueMap =  ((ParseXMLSAXRuleWrapper)wrapper).getValueMap();
    	   if (valueMap.containsKey(groupSubscript)) {
    		   String value = wrapper.prGet(tools, null, groupSubscript);
    		   if(value != null){
	    			  value = value.trim();
	    			  if(value.equals(subscript)){
		    			   this.pageCache.put(context, wrapper);
		    		       return wrapper;
	    			  }
    		   }
    	   } 
      }
      
      // A subscript missing from the valid set gives null; otherwise the number after the
      // group-subscript name picks the item.
      if (!validSubscriptValues.contains(subscript)) {
    	  return null;
  	  }
      String elementSubscript = elementIndex.getGroupSubscript();
      int aIndex = Integer.parseInt(subscript.replace(elementSubscript, ""));
	  return prGetObject(tools, parentProp, name, aIndex-1); 
	} catch (Exception e) {
	      if (oLog.isDebugEnabled()) {
	        oLog.debug("not able to extract the property  "+name+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()));
	      }
	    oLog.warn("Error retrieving wrapper for PageGroup property: " + name + " . Error: " +  e.getMessage());
	    return null;
	}
  }

  public void prAdd(PublicAPI tools, ClipboardProperty aProperty, String name,
      String aGroupSubscript, PRObjectWrapperExtended newWrapper)
  {
    // Adding is not allowed for PageGroup
  }

  /**
   * Resolves a dotted reference such as .Order.Lines(2).Price. A leading dot is dropped; each
   * token but the last selects a child wrapper, with Lines(2) giving item 1 counted from 0 and a
   * non-numeric subscript such as Lines(Home) going through the page group lookup; the last token
   * is read with prGet. Names without a dot are read directly.
   */
  public String prGetString(PublicAPI aTools, ClipboardPage aClipboardPageImpl,
      String aName)
  {

    if (oLog.isDebugEnabled()) {
      oLog.debug("Retrieving the property  "+aName+" from wrapper.");
    }
    if (aName.equals("pxObjClass")) {
      return this.pageClassName;
    }

    if (aName.charAt(0) == '.') {
      aName = aName.substring(1);
    }

    if (aName.indexOf('.') < 0) {
      return prGet(aTools, null, aName);
    }

    String[] tokens = aName.split("\\.");
    ParseXMLSAXRuleWrapper current = this;

    for (int i = 0; i < tokens.length - 1; i++) {
      String token = tokens[i];
      int start = token.indexOf('(');

      if (start > 0) {
        int end = token.indexOf(')');
        try {
          int index = Integer.parseInt(token.substring(start + 1, end));
          token = token.substring(0, start);

          current = (ParseXMLSAXRuleWrapper) current.prGetObject(aTools, null, token, index - 1);
        } catch (Exception e) {
          // Handle Subscript
          String subscript = token.substring(start + 1, end);
          token = token.substring(0, start);
          Set<String> validSubscriptValues = current.prGetGroupSubscriptValues( aTools,  null,  token);
          if (!validSubscriptValues.contains(subscript)) {
        	  return null;
          }
          current = (ParseXMLSAXRuleWrapper) current.prGetObject(aTools, null, token,subscript);
        }
      } else {
        current = (ParseXMLSAXRuleWrapper) current.prGetObject(aTools, null, token);
      }
    }
	if(current != null)	{
		return current.prGet(aTools, null, tokens[tokens.length - 1]);
	}else {
      if (oLog.isDebugEnabled()) {
        oLog.debug("not able to extract the property  "+aName+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()));
      }
      return null;
	}
  }

  /**
   * Copies the wrapper's content onto aClipboardPageImpl, which must be a ClipboardPage. Single
   * pages, page lists and page groups go first, each through its child wrapper copying into the
   * matching subpage, then scalars, value lists and value groups. Modes come from the attached
   * clipboard page when it holds the property, else from the metadata; false is returned.
   */
  public boolean prPutAll(PublicAPI aTools, StringMap sourcePage, StringMap aClipboardPageImpl)
  {
    if (oLog.isDebugEnabled()) {
      oLog.debug("copying the wrapper data to "+aClipboardPageImpl.toString()+" clipboard page.");
    }
    ParseXMLSAXRuleWrapper current = this;

    Set<String> nonscalars = current.prGetNonScalarPropertyNames(aTools);
    for (Iterator iter = nonscalars.iterator(); iter.hasNext();) {
      String nonscalar = (String) iter.next();
      if (	  
    		  (clipboardPage != null && clipboardPage.getProperty(nonscalar) != null && clipboardPage.getProperty(nonscalar).getMode() == 'S') || (current.mContexts.get(nonscalar) != null && current.mContexts.get(nonscalar).getMode() == 'S')
        ) {
        ClipboardPage nonScalarPage = ((ClipboardPage)aClipboardPageImpl).getPage(nonscalar);
        ((ParseXMLSAXRuleWrapper)current.prGetObject(aTools,nonScalarPage.getParentProperty(),nonscalar)).prPutAll(aTools, null, ((ClipboardPage) aClipboardPageImpl).getPage(nonscalar));
      } else if (
    		  (clipboardPage != null && clipboardPage.getProperty(nonscalar) != null && clipboardPage.getProperty(nonscalar).getMode() == 'L') || (current.mContexts.get(nonscalar) != null && current.mContexts.get(nonscalar).getMode() == 'L')
    	){

        // Items are addressed from 0 for the wrapper and from 1 for the page, hence i and i+1.
        int size = current.prSize(aTools, null, nonscalar);
        for (int i = 0; i < size; i++) {
          ClipboardPage nonScalarPage = ((ClipboardPage)aClipboardPageImpl).getProperty(nonscalar).getPageValue(i + 1);
          ((ParseXMLSAXRuleWrapper)current.prGetObject(aTools,nonScalarPage.getParentProperty(),nonscalar,i)).prPutAll(aTools, null, nonScalarPage);
        }
      }else if(
      		  (clipboardPage != null && clipboardPage.getProperty(nonscalar) != null && clipboardPage.getProperty(nonscalar).getMode() == 'G') || (current.mContexts.get(nonscalar) != null && current.mContexts.get(nonscalar).getMode() == 'G')
      	){

  	      // Group entries are copied by subscript, each into the page value under the same
  	      // subscript.
  	      Set<String> subScripts = prGetGroupSubscriptValues(aTools, null,nonscalar);
  	      for(Iterator<String> iterator = subScripts.iterator();iterator.hasNext();){
  	    	  String subscript = iterator.next();
  	    	  PRObjectWrapper wrapper = current.prGetObject( aTools,null,	nonscalar,  subscript);
  	    	  ((ParseXMLSAXRuleWrapper)wrapper).prPutAll(aTools, null, ((ClipboardPage) aClipboardPageImpl).getProperty(nonscalar).getPageValue(subscript));
  	    	 
  	      }
      }
    }

    Set<String> scalars = current.prGetScalarPropertyNames(aTools);    
    for (Iterator iter = scalars.iterator(); iter.hasNext();) {
      String scalar = (String) iter.next();
      if (		  (clipboardPage != null && clipboardPage.getProperty(scalar)!= null && clipboardPage.getProperty(scalar).getMode() == 's') || (this.mValues.get(scalar)!= null && this.mValues.get(scalar).mode == 's')) {
        String retVal = current.prGet(aTools, null, scalar);
        if (retVal != null) {
          ((ClipboardPage) aClipboardPageImpl).putString(scalar, retVal);
        }
      } else if (		  (clipboardPage != null && clipboardPage.getProperty(scalar) != null && clipboardPage.getProperty(scalar).getMode() == 'l') || (this.mValues.get(scalar)!= null && this.mValues.get(scalar).mode == 'l')) {
        // i runs from 1 to size while prGet takes zero-based positions, hence i-1.
        int size = current.prSize(aTools, null, scalar);
        for (int i = 1; i <= size; i++) {
          String retVal = current.prGet(aTools, null, scalar, i - 1);
          if (retVal != null) {
            ((ClipboardPage) aClipboardPageImpl).getProperty(scalar).add(retVal);
          }
        }
      }else if(		  (clipboardPage != null && clipboardPage.getProperty(scalar)!= null && clipboardPage.getProperty(scalar).getMode() == 'g') || (this.mValues.get(scalar)!= null && this.mValues.get(scalar).mode == 'g') ){
  	      Set<String> subScripts = prGetGroupSubscriptValues(aTools, null,scalar);
  	      for(Iterator<String> iterator = subScripts.iterator();iterator.hasNext();){
  	    	  String subscript = iterator.next();
  	    	  String retVal = current.prGet(aTools, null,scalar,subscript);
  	    	  if (retVal != null) {
	  	            ((ClipboardPage) aClipboardPageImpl).getProperty(scalar).add(subscript,retVal);
	  	      }
  	      }
      }
    }
    return false;
  }

  public void setPageClassName(String pageClassName){
	  this.pageClassName = pageClassName;
  }

  public final boolean isSerializable(){
	  return this.isSerializable;
  }
  
/**
 * Returns the first direct child element with the given local name whose namespace URI equals
 * namespace, two nulls counting as equal; null when none matches.
 */
public Element getNamedChildElement(Element aNode,
		      String aElemName, String namespace) {

	    for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling()) {
	      if ((n.getNodeType() == Node.ELEMENT_NODE) && n.getLocalName().equals(aElemName)) {
	    	  if((n.getNamespaceURI() == null && namespace == null) || (n.getNamespaceURI() != null && (namespace != null &&  namespace.equals(n.getNamespaceURI())))){
		        return (Element) n;
	    	  }
	      }
	    }

	    return null;
	  }

/**
 * Lists the subscripts of a page group or value group. A clipboard page answers with the keys of
 * the property's page value. For a page group context, each item contributes its trimmed
 * group-subscript value, name plus position when that value is null, or the subscript name plus
 * position when the item lacks that property; a null value on the first item of Addr gives Addr1.
 * A value group contributes its element name, and errors are logged while the names gathered so
 * far are returned.
 */
public Set<String> prGetGroupSubscriptValues(PublicAPI tools,
			ClipboardProperty aProperty, String name) {
	Set<String> groupSubscriptValues = new HashSet<String>();
	try {
        if(this.clipboardPage != null && this.clipboardPage.getProperty(name) != null){ 
        	return clipboardPage.getProperty(name).getPageValue().keySet();
        }
        int size = prSize(tools, null, name);
        if (this.mContexts.get(name) != null && this.mContexts.get(name).mode == 'G') {
        	XmlIndex.ElementIndex elementIndex = this.mContexts.get(name);
      		if (elementIndex != null) {
		        for(int i = 0; i < size; i++){
		      	   PRObjectWrapper wrapper = prGetObject(tools, null, name, i);
		      	   java.util.Map<String,XmlIndex.TextValueIndex> valueMap =  ((ParseXMLSAXRuleWrapper)wrapper).getValueMap();
		      	   String groupSubscript = ((ParseXMLSAXRuleWrapper)wrapper).prGetGroupSubscript();
		      	   if (valueMap.containsKey(groupSubscript)) {
		      		   String value = wrapper.prGet(tools, null, groupSubscript);
		      		   if(value == null){
		      			   groupSubscriptValues.add(name + (i + 1));
		      		   }else {
		      			   value = value.trim();
		      			   groupSubscriptValues.add(value);
		      		   }
		      	   } else {
		      		   groupSubscriptValues.add(groupSubscript + (i + 1));
		      	   }
		      }
      		}
      
        } else if (this.mValues.get(name) != null && this.mValues.get(name).mode == 'g') {
      	XmlIndex.TextValueIndex elementIndex = this.mValues.get(name);
	    	if (elementIndex != null) {
	    		groupSubscriptValues.add(elementIndex.getmName());
	    	}
        }
        return groupSubscriptValues;
	}catch(Exception e){
		oLog.warn("Error retrieving Page Group subscripts for PageGroup property: " + name + " . Error: " +  e.getMessage());
	}
	return groupSubscriptValues;
}

public void prRemove(PublicAPI aTools, ClipboardPage aPage,
			String aMethodName, String aGroupSubscript) {

}

/**
 * Reads a value group entry: the subscript must equal the element name, otherwise null.
 * Repeating-level properties return the last item, position size-1, and others the first.
 */
public String prGet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript) {
	try {
		if (oLog.isDebugEnabled()) {
	        oLog.debug("Retrieving the property  "+aMethodName+" from wrapper.");
	      }
	    if (this.clipboardPage != null){
	    	if(this.clipboardPage.getProperty(aMethodName) != null){
	    		return clipboardPage.getProperty(aMethodName).getStringValue(aSubscript);
	    	}else{
	    		return null;
	    	}
	    }
	    
	    int size = prSize(aTools, aProperty, aMethodName);
	    
	    XmlIndex.TextValueIndex elementIndex = this.mValues.get(aMethodName);
	    if (elementIndex == null) {
			return null;
		}
	    
	    String elementName = elementIndex.getName();
	    
	    if(!aSubscript.equals(elementName)){
			return null;
		}
	    
    	if (elementIndex.isConfiguredAtRepeatingLevel()) {
			return prGet(aTools, aProperty, aMethodName, size - 1);
		} else { 
			return prGet(aTools, aProperty, aMethodName, 0);
		}  
	} catch (Exception e) {
	      if (oLog.isDebugEnabled()) {
	        oLog.debug("not able to extract the property  "+aMethodName+" from wrapper whose metadata is "+(this.mValues == null?"":this.mValues.keySet())+"  "+(this.mContexts == null?"":this.mContexts.keySet()));
	      }
	    oLog.warn("Error retrieving wrapper for PageGroup property: " + aMethodName + " . Error: " +  e.getMessage());
	    return null;
	}
	
}

public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, Object aValue) {
	return false;
}

public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, Object aValue) {
	return false;
}

public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript, Object aValue) {
	return false;
}

public Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName) {
	return null;
}

public Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript) {
	return null;
}

public Object prGetJavaObject(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex) {
	return null;
}

public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, ClipboardPage aInputPage) {
}

public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript, ClipboardPage aInputPage) {
}

public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, ClipboardPage aInputPage) {
}

/**
 * Removes a property's metadata by swapping mValues and mContexts for edited copies, since the
 * constructors take these maps from an XmlIndexCollection that other wrappers built from it also
 * reference. Removing a context also drops its cached size and every cached child whose key equals
 * the name or contains the name followed by (.
 */
public void prRemove(PublicAPI aTools, ClipboardPage aPage,
			String aMethodName, boolean aOverrideProtection,
			boolean aTrackChange, boolean aBypassReadOnly) {
	    if (this.mValues != null && this.mValues.containsKey(aMethodName)) {
	    	if (this.pageCache.containsKey(aMethodName)) {
	    		this.pageCache.remove(aMethodName);
	        }
	    	Map<String, XmlIndex.TextValueIndex> valuesMap = new HashMap<String, XmlIndex.TextValueIndex>();
	    	valuesMap.putAll(this.mValues);
	    	valuesMap.remove(aMethodName);
	    	this.mValues = valuesMap;  
	    }    
	    if (this.mContexts != null && this.mContexts.containsKey(aMethodName)) {
	    	Map<String, XmlIndex.ElementIndex> contextsMap = new HashMap<String, XmlIndex.ElementIndex>();
	    	contextsMap.putAll(this.mContexts);
	    	contextsMap.remove(aMethodName);
	    	this.mContexts = contextsMap;
	    	if (this.propertySizeCache.containsKey(aMethodName)) {
	    		Map<String, Integer> propertySizeMap = new HashMap<String, Integer>();
	    		propertySizeMap.putAll(this.propertySizeCache);
	    		propertySizeMap.remove(aMethodName);
	    		this.propertySizeCache = propertySizeMap;
	        }
	    	
	    	// Drop cached pages of the removed property, indexed ones included
	    	Set<String> pages = this.pageCache.keySet();
	    	for(Iterator<String> iterator = pages.iterator();iterator.hasNext();){
	    	    String key = iterator.next();
	    	    if(key.equals(aMethodName) || key.contains(aMethodName+'(')){
	    	        iterator.remove();
	    	    }
	    	}
	    }
}

public boolean prSet(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, String aSubscript, String aValue) {
	return false;
}

/**
 * Answers from the metadata maps only, so names known just to an attached clipboard page give
 * false.
 */
public boolean prContainsKey(PublicAPI aTools, ClipboardPage clipboardPage, String propertyName) {
	if((this.mContexts != null && this.mContexts.get(propertyName) != null) || (this.mValues != null && this.mValues.get(propertyName) != null)){
		return true;
	}else{
		return false;
	}
}

public void prAdd(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int aIndex, Object aValue) {
	// Not supported
}

public void setParentRuleContext(String parentRuleContext) {
	this.parentRuleContext = parentRuleContext;
}

/**
 * Fills a parameter page with parameter-flagged scalars, walking single pages and page lists
 * recursively; page groups are not visited, and true is returned.
 */
public boolean prPutAllForParamPage(PublicAPI aTools,
		ParameterPage paramPage) {
    if (oLog.isDebugEnabled()) {
        oLog.debug("copying the wrapper data to "+paramPage.toString()+" clipboard page.");
      }
      ParseXMLSAXRuleWrapper current = this;

      Set<String> nonscalars = current.prGetNonScalarPropertyNames(aTools);      
      for (Iterator iter = nonscalars.iterator(); iter.hasNext();) {
        String nonscalar = (String) iter.next();
        if (	  
      		  (clipboardPage != null && clipboardPage.getProperty(nonscalar) != null && clipboardPage.getProperty(nonscalar).getMode() == 'S') || (current.mContexts.get(nonscalar) != null && current.mContexts.get(nonscalar).getMode() == 'S')
          ) {
          ((ParseXMLSAXRuleWrapper)current.prGetObject(aTools,(ClipboardProperty)null,nonscalar)).prPutAllForParamPage(aTools, paramPage);
        } else if (
      		  (clipboardPage != null && clipboardPage.getProperty(nonscalar) != null && clipboardPage.getProperty(nonscalar).getMode() == 'L') || (current.mContexts.get(nonscalar) != null && current.mContexts.get(nonscalar).getMode() == 'L')
      	){

          int size = current.prSize(aTools, null, nonscalar);
          for (int i = 0; i < size; i++) {
            ((ParseXMLSAXRuleWrapper)current.prGetObject(aTools,(ClipboardProperty)null,nonscalar,i)).prPutAllForParamPage(aTools, paramPage);
          }
        }      
      }
      
      Set<String> scalars = current.prGetScalarPropertyNames(aTools);
      
      for (Iterator iter = scalars.iterator(); iter.hasNext();) {
        String scalar = (String) iter.next();
        if (this.mValues.get(scalar)!= null && this.mValues.get(scalar).isParam()) {
          paramPage.putString(scalar, current.prGetForParamValue(scalar));
        }
      }
      
      return true;
}

/**
 * Parameter pages take the parameter route; any other map is cast to ClipboardPage and filled
 * through the three-argument prPutAll.
 */
public boolean prPutAll(PublicAPI aTools, StringMap aPage) {
    if(aPage instanceof ParameterPage){
    	return prPutAllForParamPage(aTools,(ParameterPage)aPage);
    }
    
    this.prPutAll(aTools,null,(ClipboardPage)aPage);
    
    return true;
}

/**
 * Counts how often nodeName appears in repeatInfoList at positions 0..index; [A{},B{},A{}] with
 * A{} and index 2 gives 2. A null list or an empty name gives -1, which replaceAtOccurrence treats
 * as no replacement.
 */
public static int getReplaceableOccurrence(List<String> repeatInfoList, String nodeName, int index) {
	int count = -1;

	if ((repeatInfoList == null) || (nodeName == null)
			|| (nodeName.length() == 0))
		return -1;

	count = 0;
	int strListSize = repeatInfoList.size();
	for (int i = 0; i <= index && i < strListSize; i++) {
		String string = repeatInfoList.get(i);
		if (nodeName.equals(string))
			++count;
	}

	return count;
}

/**
 * Replaces one occurrence of nodeName in nodePath with nodeNameIndexed. A leading nodeName is
 * occurrence 1, and later ones are found as \nodeName. For A{}\B{}\C{}\ with B{}, B{}(3) and 1,
 * the match starts at 3, the name spans 4 to 7 and the result is A{}\B{}(3)\C{}\. Null input or
 * replaceAt below 1 returns nodePath unchanged.
 */
public static String replaceAtOccurrence(String nodePath, String nodeName, String nodeNameIndexed, int replaceAt)
  {
    int occurrence = replaceAt;
    int index=-1, end=-1;

    if ((nodePath == null) || (nodeName == null) || (nodeNameIndexed == null) || (replaceAt < 1))
    {
      return nodePath;
    }

    String searchNode = DELIMITER + nodeName;
    int amtNonRootMatches = StringUtils.countMatches(nodePath, searchNode);
    // A path that begins with nodeName has no delimiter before it; replaceAt 1 targets that
    // leading segment, and higher values drop by one so they count only later matches.
    if(nodePath.startsWith(nodeName)){
    	if(replaceAt <= 1){
    		index = 0;
    		end = nodeName.length();
    	}
    	--occurrence;
    }
    // With several non-root matches the target drops by the extra matches; prGet adds them back
    // through its offset.
    if(amtNonRootMatches > 1) 
    	occurrence -= (amtNonRootMatches-1);   

    if (occurrence > 0) {
    	String searchTerm = DELIMITER + nodeName;
      // Backslash and braces are escaped so the search term matches literally.
      String escapedNodeAsPattern = searchTerm.replace(DELIMITER, "\\\\").replace("{", "\\{").replace("}", "\\}");

      Matcher m = 
        Pattern.compile(escapedNodeAsPattern).matcher(nodePath);
      for (int i = 1; (i <= occurrence) && (m.find()); ++i)
      {
        if (occurrence == i)
        {
          // The match starts at the delimiter, so the replacement begins one character later.
          index = m.start()+DELIMITER.length();
          end = m.end();
        }
      }
    }
    if ((index >= 0) && (end > index)) {
      StringBuilder sb = new StringBuilder(nodePath);       
      sb= sb.replace(index, end, nodeNameIndexed);
      return sb.toString();
    }

    return nodePath;
  } 	

public void prReorder(PublicAPI aTools, ClipboardProperty aProperty, String aMethodName, int sourceIndex, int targetIndex) {
  // Reordering is not supported
  throw new UnsupportedOperationException();
}
}
