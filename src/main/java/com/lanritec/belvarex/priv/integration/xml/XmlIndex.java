/*
 * Describes how named properties map onto XML, as a tree of index entries. The nested Builder
 * collects two kinds of entry into maps keyed by property name: TextValueIndex for a single text
 * value and ElementIndex for an element. build() wraps both maps in an XmlIndexCollection. An
 * ElementIndex can hold its own XmlIndexCollection, so child mappings nest level by level. Each
 * constructor splits comma-, caret- or semicolon-delimited strings into lists once, and callers
 * then read the stored results.
 */
package com.lanritec.belvarex.priv.integration.xml;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class XmlIndex implements Serializable
{

  /**
   * Only the public subclass constructors set this. The private ElementIndex constructor leaves it
   * alone and is reached only through them.
   */
  protected char mode;

  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: XmlIndex.java 187243 2016-04-13 08:53:26Z jsmith $");

  public char getMode()
  {
    return mode;
  }

  /**
   * Addressed by property name, so adding a second mapping under a name already used in the same
   * map replaces the earlier entry. Text values and elements live in separate maps, so one name
   * can appear in both.
   */
  public static class Builder
  {
    private Map<String, ElementIndex> mContexts = new HashMap<String, ElementIndex>();
    private Map<String, TextValueIndex> mValues = new HashMap<String, TextValueIndex>();

    public Map<String, ElementIndex> getmContexts()
    {
      return mContexts;
    }

    /**
     * Replaces the whole map, so later add calls write into the map passed here.
     */
    public void setmContexts(Map<String, ElementIndex> mContexts)
    {
      this.mContexts = mContexts;
    }

    public Map<String, TextValueIndex> getmValues()
    {
      return mValues;
    }

    public void setmValues(Map<String, TextValueIndex> mValues)
    {
      this.mValues = mValues;
    }

    /**
     * The entry goes into the map before its flags are set. This is harmless because the map holds
     * the same object the setters change. nodePath must not be null, because the TextValueIndex
     * constructor splits it.
     */
    public Builder addTextValueMapping(String aPropertyName, String aNamespace,
                                       String aElementName, String nodePath,
                                       String repeatInfo, boolean isLiteral,
                                       String defaultValue, boolean isConfiguredAtRepeatingNode, boolean hasDateType, char type, char mode, boolean isParam, boolean isConfiguredAtMultipleNodes, boolean isAnyType, boolean isOverridenClass)
    {
      TextValueIndex index = new TextValueIndex(aNamespace, isParam, aElementName, nodePath, repeatInfo, mode, defaultValue, isAnyType);
      mValues.put(aPropertyName, index);
      index.setLiteral(isLiteral);
      index.setConfiguredAtRepeatingLevel(isConfiguredAtRepeatingNode);
      index.setConfiguredAtMultipleNodes(isConfiguredAtMultipleNodes);
      index.setDateType(hasDateType);
      index.setType(type);
      index.setOverridenClass(isOverridenClass);
      return this;
    }

    /**
     * This overload has no parse rules, so the built ElementIndex reports hasParseRule() as false.
     * contextClass reaches it only through the setter below.
     */
    public Builder addElementMapping(String aPropertyName, String aElementName,
                                     XmlIndexCollection aIndex, String aNamespace,
                                     String nodePaths, String repeatingContext, char mode, String contextClass, String groupSubscript, boolean isApplyConfiguredWithSamePageContext, boolean isOverridenClass)
    {
      ElementIndex index = new ElementIndex(aElementName, aIndex, aNamespace, nodePaths, repeatingContext, mode, groupSubscript);
      index.setContextClass(contextClass);
      index.setApplyConfiguredWithSamePageContext(isApplyConfiguredWithSamePageContext);
      index.setOverridenClass(isOverridenClass);
      mContexts.put(aPropertyName, index);
      return this;
    }

    /**
     * Uses the two-key parse rule form and sets hasParseRule. The substitution maps are kept only
     * when they are non-empty.
     */
    public Builder addElementMapping(String aPropertyName, String aElementName,
                                     XmlIndexCollection aIndex, String aNamespace,
                                     String nodePaths, String parseRuleComponent1, String parseRuleComponent2,
                                     Map typeSubs, Map elementSubs, Map nodeListTypeSubs, Map nodeListElementSubs, String parentPath, String repeatingContext, char mode, String contextClass, String groupSubscript, boolean isApplyConfiguredWithSamePageContext, boolean isOverridenClass)
    {
      ElementIndex index = new ElementIndex(aElementName, aIndex, aNamespace, nodePaths, parseRuleComponent1, parseRuleComponent2, contextClass, typeSubs, elementSubs, nodeListTypeSubs, nodeListElementSubs, parentPath, repeatingContext, mode, groupSubscript);
      index.setContextClass(contextClass);
      index.setApplyConfiguredWithSamePageContext(isApplyConfiguredWithSamePageContext);
      index.setOverridenClass(isOverridenClass);
      mContexts.put(aPropertyName, index);
      return this;
    }

    /**
     * parseRuleComponentKeys must not be null. The ElementIndex constructor splits it into rule
     * groups on ';' and into keys on ','.
     */
    public Builder addElementMapping(String aPropertyName, String aElementName,
                                     XmlIndexCollection aIndex, String aNamespace,
                                     String nodePaths, String parseRuleComponentKeys,
                                     Map typeSubs, Map elementSubs, Map nodeListTypeSubs, Map nodeListElementSubs, String parentPath, String repeatingContext, char mode, String contextClass, String groupSubscript, boolean isApplyConfiguredWithSamePageContext, boolean isOverridenClass)
    {
      ElementIndex index = new ElementIndex(aElementName, aIndex, aNamespace, nodePaths, parseRuleComponentKeys, contextClass, typeSubs, elementSubs, nodeListTypeSubs, nodeListElementSubs, parentPath, repeatingContext, mode, groupSubscript);
      index.setContextClass(contextClass);
      index.setApplyConfiguredWithSamePageContext(isApplyConfiguredWithSamePageContext);
      index.setOverridenClass(isOverridenClass);
      mContexts.put(aPropertyName, index);
      return this;
    }

    /**
     * The collection keeps these same map objects when they are non-empty. Further add calls on
     * this builder then show up in it. An empty map is swapped for a new one, so later adds do not
     * reach the collection.
     */
    public XmlIndexCollection build()
    {
      return new XmlIndexCollection(mValues, mContexts);
    }
  }

  public abstract String getName();

  public abstract String getNameSpace();

  /**
   * A mapping to one text value. Its comma-separated node paths and repeat info are split once in
   * the constructor, and the remaining flags are set afterwards through setters.
   */
  public static class TextValueIndex extends XmlIndex
  {
    private static final long serialVersionUID = 1L;

    private final String mNamespace;

    private final String mName;

    private String mNodePath;

    /**
     * Holds one parent path per node path, in the same order and comma-joined. An entry is empty
     * for a path with no backslash.
     */
    private String mParentPath;

    private String defaultValue;

    private boolean isConfiguredAtRepeatingLevel = false;

    private boolean isConfiguredAtMultipleNodes = false;

    private boolean hasDateType = false;

    private char type;

    public boolean isOverridenClass()
    {
      return isOverridenClass;
    }

    public void setOverridenClass(boolean isOverridenClass)
    {
      this.isOverridenClass = isOverridenClass;
    }

    private boolean mAnyType;

    public boolean isAnyType()
    {
      return mAnyType;
    }

    public void setAnyType(boolean mAnyType)
    {
      this.mAnyType = mAnyType;
    }

    private boolean isOverridenClass = false;


    /**
     * Stays empty when the repeat info is null or blank.
     */
    private List<String> mRepeatInfo = new ArrayList<String>();

    private boolean mLiteral = false;

    private boolean isParam;

    /**
     * nodePath must be non-null or split throws a NullPointerException. repeatInfo and
     * defaultValue may be null.
     */
    public TextValueIndex(String aNamespace, boolean isParam, String aName,
                          String nodePath, String repeatInfo, char mode, String defaultValue, boolean isAnyType)
    {
      mAnyType = isAnyType;
      mNamespace = aNamespace;
      mName = aName;
      mNodePath = nodePath;
      this.defaultValue = defaultValue;
      this.mode = mode;
      this.isParam = isParam;

      // parent path of each comma-separated node path, joined again by commas
      String[] nodePathList = nodePath.split(",");
      for (String eachNodePath : nodePathList) {
        String tempParentNodePath = "";
        // Cuts each path after its last backslash. For node paths Root\Order\Id,Code this gives
        // Root\Order\ for the first and an empty string for the second, so the parent path becomes
        // "Root\Order\,".
        if (eachNodePath.contains("\\")) {
          tempParentNodePath = eachNodePath.substring(0, eachNodePath.lastIndexOf("\\")) + "\\";
        }
        if (mParentPath == null) {
          mParentPath = tempParentNodePath;
        } else {
          mParentPath = mParentPath + "," + tempParentNodePath;
        }
      }
      // Reached when the split yields no pieces, for example for "," or "", since String.split
      // drops trailing empty strings.
      if (mParentPath == null) {
        mParentPath = "";
      }


      // For "a,b" the list becomes [a, b]. Pieces are not trimmed, and trailing empty pieces are
      // dropped by split.
      if (repeatInfo != null && repeatInfo.trim().length() > 0) {
        String[] repeatableNodes = repeatInfo.split(",");
        for (int i = 0; i < repeatableNodes.length; i++) {
          mRepeatInfo.add(repeatableNodes[i]);
        }
      }
    }

    public char getType()
    {
      return type;
    }

    public void setType(char type)
    {
      this.type = type;
    }

    public boolean hasDateType()
    {
      return hasDateType;
    }

    public void setDateType(boolean hasDateType)
    {
      this.hasDateType = hasDateType;
    }

    public boolean isConfiguredAtRepeatingLevel()
    {
      return isConfiguredAtRepeatingLevel;
    }

    public void setConfiguredAtRepeatingLevel(boolean configuredAtRepeatingLevel)
    {
      isConfiguredAtRepeatingLevel = configuredAtRepeatingLevel;
    }

    public boolean isConfiguredAtMultipleNodes()
    {
      return isConfiguredAtMultipleNodes;
    }

    public void setConfiguredAtMultipleNodes(boolean configuredAtMultipleNodes)
    {
      isConfiguredAtMultipleNodes = configuredAtMultipleNodes;
    }

    public String getDefaultValue()
    {
      return defaultValue;
    }

    public final boolean isLiteral()
    {
      return mLiteral;
    }

    public final void setLiteral(boolean aLiteral)
    {
      mLiteral = aLiteral;
    }

    public boolean isParam()
    {
      return isParam;
    }

    /**
     * Setter despite its getter-like name. It overwrites the flag passed to the constructor.
     */
    public void isParam(boolean isParam)
    {
      this.isParam = isParam;
    }

    public final String getmParentPath()
    {
      return mParentPath;
    }

    public final void setmParentPath(String mParentPath)
    {
      this.mParentPath = mParentPath;
    }

    /**
     * Returns the internal list itself, so changes by the caller alter this entry.
     */
    public final List<String> getmRepeatInfo()
    {
      return mRepeatInfo;
    }

    public final String getmNodePath()
    {
      return mNodePath;
    }

    public final void setmNodePath(String mNodePath)
    {
      this.mNodePath = mNodePath;
    }

    @Override
    public final String getName()
    {
      return mName;
    }

    @Override
    public final String getNameSpace()
    {
      return mNamespace;
    }

    public final String getmNamespace()
    {
      return mNamespace;
    }

    public final String getmName()
    {
      return mName;
    }

  }

  /**
   * A mapping to an element. It keeps its own child collection, its paths, repeat groups, and
   * optional parse rules and substitution maps. Parse rules come from either two separate keys or
   * one delimited key string, depending on the constructor.
   */
  public static class ElementIndex extends XmlIndex
  {

    private static final long serialVersionUID = 1L;

    /**
     * The child mappings for this element, as given by the caller. Element entries form a tree
     * through this field.
     */
    private final XmlIndexCollection mIndex;

    private String mName;

    private String mNamespace = null;

    private String parentPath = null;

    private String parseRuleKey1;

    private String parseRuleKey2;

    private String contextClass;

    private boolean hasParseRule = false;

    private boolean hasTypeSubs = false;

    private Map typeSubs;

    /**
     * One inner list per caret-separated group. Group position is kept even when a group is blank.
     */
    private List<ArrayList<String>> mRepeatInfoList = new ArrayList<ArrayList<String>>();

    /**
     * Filled only by the constructor that takes one delimited parse-rule string. Each array holds
     * the keys of one rule.
     */
    private List<String[]> mApplyRuleList = new ArrayList<String[]>();

    private ArrayList<String> paths = new ArrayList<String>();

    private boolean hasElementSubs = false;

    private Map elementSubs;

    private String groupSubscript = "";

    /**
     * Separates repeat groups, while commas separate the nodes within a group.
     */
    private final static String REPEATINGELEMENTDELIMITER = "^";

    private boolean isApplyConfiguredWithSamePageContext = false;

    private boolean isOverridenClass = false;
    private Map nodeListTypeSubs;
    private Map nodeListElementSubs;

    public Map getNodeListTypeSubs()
    {
      return nodeListTypeSubs;
    }

    public void setNodeListTypeSubs(Map nodeListTypeSubs)
    {
      this.nodeListTypeSubs = nodeListTypeSubs;
    }

    public Map getNodeListElementSubs()
    {
      return nodeListElementSubs;
    }

    public void setNodeListElementSubs(Map nodeListElementSubs)
    {
      this.nodeListElementSubs = nodeListElementSubs;
    }

    public boolean isOverridenClass()
    {
      return isOverridenClass;
    }

    public void setOverridenClass(boolean isOverridenClass)
    {
      this.isOverridenClass = isOverridenClass;
    }

    public boolean isApplyConfiguredWithSamePageContext()
    {
      return isApplyConfiguredWithSamePageContext;
    }

    public void setApplyConfiguredWithSamePageContext(boolean isApplyConfiguredWithSamePageContext)
    {
      this.isApplyConfiguredWithSamePageContext = isApplyConfiguredWithSamePageContext;
    }

    /**
     * Splits the comma-separated paths into the paths list. Null leaves the list empty, and pieces
     * are not trimmed.
     */
    private ElementIndex(String aName, XmlIndexCollection aIndex, String uri, String paths)
    {
      mIndex = aIndex;
      mName = aName;
      mNamespace = uri;
      if (paths != null) {
        String[] pathsArray = paths.split(",");
        for (int i = 0; i < pathsArray.length; i++) {
          this.paths.add(pathsArray[i]);
        }
      }
    }

    public ElementIndex(String aName, XmlIndexCollection aIndex, final String uri, String paths, String repeatInfo, char mode, String groupSubscript)
    {
      this(aName, aIndex, uri, paths);
      this.mode = mode;
      this.groupSubscript = groupSubscript;
      if (repeatInfo != null && repeatInfo.trim().length() > 0) {
        // Pattern.quote is needed because a bare ^ is a regex anchor that matches only at the
        // start, so the input would not be split at the carets.
        String[] repeatableNodes = repeatInfo.split(Pattern.quote(REPEATINGELEMENTDELIMITER));
        for (int i = 0; i < repeatableNodes.length; i++) {
          String repeatingNodeInfo = repeatableNodes[i];
          ArrayList<String> list = new ArrayList<String>();
          // The list is added before it is filled, so a blank group still takes its slot. For
          // "A,B^ ^C" the result is [[A, B], [], [C]].
          mRepeatInfoList.add(list);
          if (repeatingNodeInfo.trim().length() > 0) {
            String[] repeatingNodes = repeatingNodeInfo.split(",");
            for (int j = 0; j < repeatingNodes.length; j++) {
              list.add(repeatingNodes[j]);
            }
          }
        }
      }
    }

    /**
     * Takes the two parse-rule keys separately, so mApplyRuleList stays empty here.
     */
    public ElementIndex(String aName, XmlIndexCollection aIndex, final String uri, String paths,
                        String parseRuleKey1, String parseRuleKey2, String contextClass, Map typeSubs, Map elementSubs, Map nodeListTypeSubs, Map nodeListElementSubs, String parentPath, String repeatInfo, char mode, String groupSubscript)
    {
      this(aName, aIndex, uri, paths);
      this.mode = mode;
      this.parseRuleKey1 = parseRuleKey1;
      this.parseRuleKey2 = parseRuleKey2;
      this.parentPath = parentPath;
      this.contextClass = contextClass;
      this.groupSubscript = groupSubscript;
      if (repeatInfo != null && repeatInfo.trim().length() > 0) {
        String[] repeatableNodes = repeatInfo.split(Pattern.quote(REPEATINGELEMENTDELIMITER));
        for (int i = 0; i < repeatableNodes.length; i++) {
          String repeatingNodeInfo = repeatableNodes[i];
          ArrayList<String> list = new ArrayList<String>();
          mRepeatInfoList.add(list);
          if (repeatingNodeInfo.trim().length() > 0) {
            String[] repeatingNodes = repeatingNodeInfo.split(",");
            for (int j = 0; j < repeatingNodes.length; j++) {
              list.add(repeatingNodes[j]);
            }
          }
        }
      }
      // Set even when both keys are null, so hasParseRule() reflects the constructor used, not the
      // key values.
      this.hasParseRule = true;
      // A null or empty map leaves both the field null and the flag false, so callers can test the
      // flag instead of the map.
      if (typeSubs != null && typeSubs.size() > 0) {
        this.hasTypeSubs = true;
        this.typeSubs = typeSubs;
      }
      if (elementSubs != null && elementSubs.size() > 0) {
        this.hasElementSubs = true;
        this.elementSubs = elementSubs;
      }
      // These two maps get no flag, so callers must check them for null.
      if (nodeListElementSubs != null && nodeListElementSubs.size() > 0) {
        this.nodeListElementSubs = nodeListElementSubs;
      }
      if (nodeListTypeSubs != null && nodeListTypeSubs.size() > 0) {
        this.nodeListTypeSubs = nodeListTypeSubs;
      }
    }

    /**
     * parseRuleKeys must be non-null or the split below throws. parseRuleKey1 and parseRuleKey2
     * stay null.
     */
    public ElementIndex(String aName, XmlIndexCollection aIndex, final String uri, String paths,
                        String parseRuleKeys, String contextClass, Map typeSubs, Map elementSubs, Map nodeListTypeSubs, Map nodeListElementSubs, String parentPath, String repeatInfo, char mode, String groupSubscript)
    {
      this(aName, aIndex, uri, paths);
      this.mode = mode;
      this.parentPath = parentPath;
      this.contextClass = contextClass;
      this.groupSubscript = groupSubscript;
      if (repeatInfo != null && repeatInfo.trim().length() > 0) {
        String[] repeatableNodes = repeatInfo.split(Pattern.quote(REPEATINGELEMENTDELIMITER));
        for (int i = 0; i < repeatableNodes.length; i++) {
          String repeatingNodeInfo = repeatableNodes[i];
          ArrayList<String> list = new ArrayList<String>();
          mRepeatInfoList.add(list);
          if (repeatingNodeInfo.trim().length() > 0) {
            String[] repeatingNodes = repeatingNodeInfo.split(",");
            for (int j = 0; j < repeatingNodes.length; j++) {
              list.add(repeatingNodes[j]);
            }
          }
        }
      }
      // ';' separates the parse rules, ',' separates the keys of one rule
      String[] individualParseRuleKeys = parseRuleKeys.split(";");
      // For "k1,k2;k3" the rule list becomes [[k1, k2], [k3]].
      for (int i = 0; i < individualParseRuleKeys.length; i++) {
        String[] individualKeys = individualParseRuleKeys[i].split(",");
        mApplyRuleList.add(individualKeys);
      }
      this.hasParseRule = true;
      if (typeSubs != null && typeSubs.size() > 0) {
        this.hasTypeSubs = true;
        this.typeSubs = typeSubs;
      }
      if (elementSubs != null && elementSubs.size() > 0) {
        this.hasElementSubs = true;
        this.elementSubs = elementSubs;
      }
      if (nodeListElementSubs != null && nodeListElementSubs.size() > 0) {
        this.nodeListElementSubs = nodeListElementSubs;
      }
      if (nodeListTypeSubs != null && nodeListTypeSubs.size() > 0) {
        this.nodeListTypeSubs = nodeListTypeSubs;
      }
    }

    public String getContextClass()
    {
      return contextClass;
    }

    public void setContextClass(String aContextClass)
    {
      this.contextClass = aContextClass;
    }

    /**
     * Changes only the flag and leaves typeSubs as it is.
     */
    public void setHasTypeSubs(boolean hasTypeSubs)
    {
      this.hasTypeSubs = hasTypeSubs;
    }

    /**
     * Returns the internal list, so callers that modify it change this entry.
     */
    public final List<ArrayList<String>> getmRepeatInfo()
    {
      return mRepeatInfoList;
    }

    public final String getParentPath()
    {
      return parentPath;
    }

    public final String getParseRuleKey1()
    {
      return parseRuleKey1;
    }

    public final void setParseRuleKey1(String parseRuleKey1)
    {
      this.parseRuleKey1 = parseRuleKey1;
    }

    public final String getParseRuleKey2()
    {
      return parseRuleKey2;
    }

    public final void setParseRuleKey2(String parseRuleKey2)
    {
      this.parseRuleKey2 = parseRuleKey2;
    }

    public final boolean hasParseRule()
    {
      return hasParseRule;
    }

    /**
     * Overrides the value derived from the chosen constructor.
     */
    public final void setHasParseRule(boolean hasParseRule)
    {
      this.hasParseRule = hasParseRule;
    }

    public final boolean hasElementSubs()
    {
      return hasElementSubs;
    }

    public final Map getElementSubs()
    {
      return elementSubs;
    }

    public final Map getTypeSubs()
    {
      return typeSubs;
    }


    public final void setTypeSubs(Map typeSubs)
    {
      this.typeSubs = typeSubs;
    }


    public final ArrayList<String> getPaths()
    {
      return paths;
    }

    /**
     * Replaces the list split from the constructor's paths argument.
     */
    public final void setPaths(ArrayList<String> paths)
    {
      this.paths = paths;
    }

    public final XmlIndexCollection getmIndex()
    {
      return mIndex;
    }

    public final boolean hasTypeSubs()
    {
      return hasTypeSubs;
    }

    public final String getGroupSubscript()
    {
      return groupSubscript;
    }

    public List<String[]> getmApplyRuleList()
    {
      return mApplyRuleList;
    }

    @Override
    public final String getName()
    {
      return mName;
    }

    @Override
    public final String getNameSpace()
    {
      return mNamespace;
    }

  }
}
