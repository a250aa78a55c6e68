/*
 * Holds the analysis data for one property reference in a parsed expression: its text and element
 * nodes, class name, entry code, Java object class, page variable and a set of flags for
 * declaratives, auto-populate and assignment roles. Factory methods create instances, and the two
 * type-setting methods turn a declared parameter or local type name into a class name, mode, value
 * form and types on the node. describe walks the element list and hands each suffix node its own
 * description, while generateAnalysisPage exports the class name and text to a clipboard page.
 * Equality and hashing are defined together so that equal references share one hash.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

public class PRReferenceNodeInfo extends PRNodeInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: PRReferenceNodeInfo.java 205126 2016-07-25 15:34:56Z JaneRoe $"); //$NON-NLS-1$

  /**
   * Set and read only through its accessors; initialize leaves it alone, so a new node starts at
   * 0.
   */
  private int rightmostPrefixTypeIndex;
  private String mClassName;

  private String mEntryCode;

  private String mJavaObjectClass;

  private String mPageVarName;

  private PRPageNodeInfo mParameterizedPage;

  /**
   * Assigned only by the four-argument getInstance and never by a setter, so nodes made by the
   * other factories return null from getReferenceList.
   */
  private List<String> mReferenceList;

  /**
   * describe prints the text of element 0 followed by a dot, then describes each suffix element;
   * the list is raw so the four-argument factory can take any list.
   */
  private List<PRNodeInfo> mElementInfo;

  private boolean mIsPageParam;

  private boolean mReferenceIsReadThatCandIgnoreDeclarativesOnGet;

  private boolean mSkipAutoPopulate;

  private boolean mPropertyIsIgnoredByDeclaratives;

  private boolean mPropertyIsIgnoredByAutoPopulate;

  private String mRepeatTypeForCurrent;

  private boolean mHasDeclarativeTarget;

  private boolean mPropertyIsIgnoredByDeclarativesOnGet;

  private boolean mPropertyIsIgnoredByDeclarativesOnSet;

  private boolean mIsTopMostExpression;

  private boolean mAssignmentTarget;

  private boolean mAssignmentSource;

  private boolean mUsingParserBasedAssignment;

  private boolean mUseIfPresent;
  private boolean mIsDeclarativeTarget;
  private boolean mIsDeclarativeSource;

  /**
   * Resets the superclass state and a subset of this class's fields; the reference list,
   * parameterized page, page variable name, repeat type, assignment, declarative target and
   * source, use-if-present and parser-assignment flags and the rightmost index are not touched, so
   * a reused node keeps them.
   */
  public void initialize()
  {
    super.initialize();
    mClassName = null;
    mEntryCode = null;
    mIsPageParam = false;
    mJavaObjectClass = null;
    mReferenceIsReadThatCandIgnoreDeclarativesOnGet = false;
    mSkipAutoPopulate = false;
    mPropertyIsIgnoredByDeclaratives = false;
    mPropertyIsIgnoredByAutoPopulate = false;
    mPropertyIsIgnoredByDeclarativesOnGet = false;
    mPropertyIsIgnoredByDeclarativesOnSet = false;
    mElementInfo = null;
    mIsTopMostExpression = false;
  }

  /**
   * Private so instances come only from the getInstance methods.
   */
  private PRReferenceNodeInfo()
  {
    super();
  }

  /**
   * The only factory that runs initialize, which in turn runs the superclass initialize.
   */
  public static PRReferenceNodeInfo getInstance()
  {
    PRReferenceNodeInfo ni = new PRReferenceNodeInfo();
    ni.initialize();
    return ni;
  }

  /**
   * Skips initialize, so this class's fields keep their Java defaults (null, false, 0) and only
   * the text is set.
   */
  public static PRReferenceNodeInfo getInstance(String aText)
  {
    PRReferenceNodeInfo ni = null;
    if (ni == null)
    {
      ni = new PRReferenceNodeInfo();
    }
    ni.setText(aText);
    return ni;
  }

  /**
   * Stores the given lists and page as the same objects, without copying; describe later needs
   * aElements to be non-null and non-empty.
   */
  public static PRReferenceNodeInfo getInstance(String aText, List aElements, List<String> aReferences, PRPageNodeInfo aParameterizedPage)
  {
    PRReferenceNodeInfo ni = null;
    if (ni == null)
    {
      ni = new PRReferenceNodeInfo();
    }
    ni.setText(aText);
    ni.mElementInfo = aElements;
    ni.mReferenceList = aReferences;
    ni.mParameterizedPage = aParameterizedPage;
    return ni;
  }

  public List<String> getReferenceList()
  {
    return mReferenceList;
  }

  public void setClassName(String aClassName)
  {
    mClassName = aClassName;
  }

  public String getClassName()
  {
    return mClassName;
  }

  // Equal when both class names are set and match, otherwise when Pega type and mode match.
  private boolean equivalent(PRReferenceNodeInfo aPRReferenceNodeInfo, PRReferenceNodeInfo aOtherPRReferenceNodeInfo)
  {
    boolean blnFlag = false;

    if (aPRReferenceNodeInfo != null && aOtherPRReferenceNodeInfo != null)
    {
      // A class-name match is tested first; when either name is missing or the names differ, type
      // and mode decide. Both type-setting methods below always set the name "$any", so parameter
      // references declared "integer" and "string" compare equal through the name alone, and names
      // "A" and "B" still compare equal when type and mode match.
      if (aPRReferenceNodeInfo.getClassName() != null && aOtherPRReferenceNodeInfo.getClassName() != null
          && aPRReferenceNodeInfo.getClassName().equals(aOtherPRReferenceNodeInfo.getClassName()))
      {
        blnFlag = true;
      }
      else if ((aPRReferenceNodeInfo.getPegaType() == aOtherPRReferenceNodeInfo.getPegaType())
          && (aPRReferenceNodeInfo.getMode() == aOtherPRReferenceNodeInfo.getMode()))
      {
        blnFlag = true;
      }
    }
    return blnFlag;
  }

  /**
   * Builds a multi-line debug dump indented by aLevel tabs, with the superclass dump placed
   * between the header and this class's fields.
   */
  public String toString(int aLevel)
  {
    StringBuilder returnValue = new StringBuilder(512);

    Constants.tabs(returnValue, aLevel);
    returnValue.append("PRReferenceNode - ") //$NON-NLS-1$
        .append("\n"); //$NON-NLS-1$
    returnValue.append(super.toString(aLevel));
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mClassName               : " + mClassName + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mEntryCode               : " + mEntryCode + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mIsPageParam             : " + mIsPageParam + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mJavaObjectClass         : " + mJavaObjectClass + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    Constants.tabs(returnValue, aLevel);
    returnValue.append("AutoPopulate Ignore/Skip : " + mPropertyIsIgnoredByAutoPopulate + " : " + mSkipAutoPopulate + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    Constants.tabs(returnValue, aLevel);
    // The second value shown under the Skip heading is the ignore-declaratives-on-get flag, not a
    // separate skip field.
    returnValue.append("Declaratives Ignore/Skip : " + mPropertyIsIgnoredByDeclaratives + " : " + mReferenceIsReadThatCandIgnoreDeclarativesOnGet + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    return returnValue.toString();
  }

  public String toString()
  {
    return super.toString() + " Entry code = " + getEntryCode() + " JavaObjectClass = " + getJavaObjectClass(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Requires mElementInfo to be non-null and non-empty; the other factories and initialize leave
   * it null. Example: a list whose element 0 has text "Page" and whose element 1 is a suffix node
   * yields "[PRReferenceNode] Page." then that suffix's description one level deeper.
   */
  public String describe(int aLevel)
  {
    StringBuilder returnValue = new StringBuilder(256);
    Constants.tabs(returnValue, aLevel);
    returnValue.append("[PRReferenceNode] ") //$NON-NLS-1$
        .append(mElementInfo.get(0).getText()).append(".") //$NON-NLS-1$
        .append("\n"); //$NON-NLS-1$

    // Only suffix nodes are described; any other element, including element 0 unless it is a
    // suffix, is skipped here.
    for (PRNodeInfo node : mElementInfo)
    {
      if (node instanceof PRSuffixNodeInfo)
      {
        returnValue.append(node.describe(aLevel + 1));
      }
    }

    return returnValue.toString();
  }

  /**
   * instanceof rejects null and other types, so those always give false; otherwise the result
   * comes from equivalent.
   */
  public boolean equals(Object aObject)
  {
    boolean blnEqual = false;

    if (aObject instanceof PRReferenceNodeInfo)
    {
      blnEqual = equivalent(this, (PRReferenceNodeInfo) aObject);
    }
    return blnEqual;
  }

  /**
   * Returns the same value for every reference. Equality may rest on the class name alone or on
   * type and mode alone, so no field can be hashed without splitting equal objects.
   */
  public int hashCode()
  {
    return PRReferenceNodeInfo.class.getName().hashCode();
  }

  public String getEntryCode()
  {
    return mEntryCode;
  }

  public void setEntryCode(String aEntryCode)
  {
    mEntryCode = aEntryCode;
  }

  public String getJavaObjectClass()
  {
    return mJavaObjectClass;
  }

  public void setJavaObjectClass(String aJavaObjectClass)
  {
    mJavaObjectClass = aJavaObjectClass;
  }

  /**
   * Sets the parameter value form first, then chooses the types from the lower-cased type name;
   * null becomes the empty string and so reaches the text branch. Example: "Integer" lowers to
   * "integer", giving mode 's', a Java int and the integer type.
   */
  public void setTypesForParamDefinition(String aTypeString)
  {
    setValueForm(TypeCodesValueForm.VFORM_PEGA_PARAM_REFERENCE);

    aTypeString = ((aTypeString == null) ? "" : StringUtils.toLowerCase(null, aTypeString)); //$NON-NLS-1$

    // Only "page" uses upper-case mode 'S' and the included-page type, while keeping a Java string
    // type.
    if ("page".equals(aTypeString))//$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('S');
      setPegaType(TypeCodesPegaImpl.INCLUDED_PAGE);
      setJavaType(TypeCodesJavaImpl.STRING);
    }
    else if ("string".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setJavaType(TypeCodesJavaImpl.STRING);
      setPegaType(TypeCodesPegaImpl.TEXT);
    }
    else if ("boolean".equals(aTypeString)) //$NON-NLS-1$
    {
      // Gives the same result as "trueorfalse" below: a Java boolean with the true/false type.
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setJavaType(TypeCodesJavaImpl.BOOLEAN);
      setPegaType(TypeCodesPegaImpl.TRUEFALSE);
    }
    else if ("integer".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setJavaType(TypeCodesJavaImpl.INT);
      setPegaType(TypeCodesPegaImpl.INTEGER);
    }
    else if ("datetime".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      // Every date, time and numeric kind except integer maps to a BigDecimal Java type in this
      // method.
      setJavaType(TypeCodesJavaImpl.BIG_DECIMAL);
      setPegaType(TypeCodesPegaImpl.DATETIME);
    }
    else if ("date".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setJavaType(TypeCodesJavaImpl.BIG_DECIMAL);
      setPegaType(TypeCodesPegaImpl.DATE);
    }
    else if ("timeofday".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setJavaType(TypeCodesJavaImpl.BIG_DECIMAL);
      setPegaType(TypeCodesPegaImpl.TIMEOFDAY);
    }
    else if ("decimal".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setJavaType(TypeCodesJavaImpl.BIG_DECIMAL);
      setPegaType(TypeCodesPegaImpl.DECIMAL);
    }
    else if ("double".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setJavaType(TypeCodesJavaImpl.BIG_DECIMAL);
      setPegaType(TypeCodesPegaImpl.DOUBLE);
    }
    else if ("trueorfalse".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setJavaType(TypeCodesJavaImpl.BOOLEAN);
      setPegaType(TypeCodesPegaImpl.TRUEFALSE);
    }
    else if ("javaobject".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      // Mode 'J' marks the Java-object case and is paired with the Java object types.
      setMode('J');
      setJavaType(TypeCodesJavaImpl.OBJECT);
      setPegaType(TypeCodesPegaImpl.JAVA_OBJECT);
    }
    else
    {
      // Unrecognised types are treated as text.
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setJavaType(TypeCodesJavaImpl.STRING);
      setPegaType(TypeCodesPegaImpl.TEXT);
    }
  }

  /**
   * Same shape as the parameter version but with the local value form and a different set of
   * names: "int" here versus "integer" there, so a local declared "integer" falls to text. Most
   * branches pass only the type to setTypesFromPegaType, whereas the parameter version sets both
   * types directly.
   */
  public void setTypesForLocalDefinition(String aTypeString)
  {
    setValueForm(TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE);

    aTypeString = ((aTypeString == null) ? "" : StringUtils.toLowerCase(null, aTypeString)); //$NON-NLS-1$

    if ("string".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setTypesFromPegaType(TypeCodesPegaImpl.TEXT);
    }
    else if ("stringbuffer".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setTypesFromPegaType(TypeCodesPegaImpl.STRING_BUFFER);
    }
    else if ("boolean".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setTypesFromPegaType(TypeCodesPegaImpl.TRUEFALSE);
    }
    else if ("int".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setTypesFromPegaType(TypeCodesPegaImpl.INTEGER);
    }
    else if ("double".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setTypesFromPegaType(TypeCodesPegaImpl.DOUBLE);
    }
    else if ("decimal".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setTypesFromPegaType(TypeCodesPegaImpl.DECIMAL);
    }
    else if ("char".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      // Sets both types directly so the Java type is char while the type stays text.
      setPegaType(TypeCodesPegaImpl.TEXT);
      setJavaType(TypeCodesJavaImpl.CHAR);
    }
    else if ("object".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      setMode('J');
      setJavaType(TypeCodesJavaImpl.OBJECT);
      setPegaType(TypeCodesPegaImpl.JAVA_OBJECT);
    }
    else if ("date".equals(aTypeString)) //$NON-NLS-1$
    {
      setClassName("$any"); //$NON-NLS-1$
      // Unlike the parameter "date", which maps to BigDecimal with mode 's', a local date uses
      // mode 'J', a Java date type and the date-time type.
      setMode('J');
      setJavaType(TypeCodesJavaImpl.DATE);
      setPegaType(TypeCodesPegaImpl.DATETIME);
    }
    else
    {
      // Unrecognised types are treated as text.
      setClassName("$any"); //$NON-NLS-1$
      setMode('s');
      setTypesFromPegaType(TypeCodesPegaImpl.TEXT);
    }
  }

  public boolean getPageParam()
  {
    return mIsPageParam;
  }

  public void setPageParam(boolean aIsPageParam)
  {
    mIsPageParam = aIsPageParam;
  }

  public void setReferenceIsPropertyThatCanIgnoreDeclarativesOnGet(boolean aSkipDeclaratives)
  {
    mReferenceIsReadThatCandIgnoreDeclarativesOnGet = aSkipDeclaratives;
  }

  public boolean referenceIsPropertyThatCanIgnoreDeclarativesOnGet()
  {
    return mReferenceIsReadThatCandIgnoreDeclarativesOnGet;
  }

  public void setSkipAutoPopulate(boolean aSkip)
  {
    mSkipAutoPopulate = aSkip;
  }

  public boolean skipAutoPopulate()
  {
    return mSkipAutoPopulate;
  }

  public void setPropertyIsIgnoredByDeclaratives(boolean aPropertyIsIgnoredByDeclaratives)
  {
    mPropertyIsIgnoredByDeclaratives = aPropertyIsIgnoredByDeclaratives;
  }

  public boolean propertyIsIgnoredByDeclaratives()
  {
    return mPropertyIsIgnoredByDeclaratives;
  }

  public void setPropertyIsIgnoredByAutoPopulate(boolean aPropertyIsIgnoredByAssociations)
  {
    mPropertyIsIgnoredByAutoPopulate = aPropertyIsIgnoredByAssociations;
  }

  public boolean propertyIsIgnoredByAutoPopulate()
  {
    return mPropertyIsIgnoredByAutoPopulate;
  }

  /**
   * Returns the stored list itself, so a caller's changes to it also change what describe prints.
   */
  public List getElementInfo()
  {
    return mElementInfo;
  }

  public String getRepeatTypeForCurrent()
  {
    return mRepeatTypeForCurrent;
  }

  public void setRepeatTypeForCurrent(String aValue)
  {
    mRepeatTypeForCurrent = aValue;
  }

  public boolean getHasDeclarativeTarget()
  {
    return mHasDeclarativeTarget;
  }

  public void setHasDeclarativeTarget(boolean aValue)
  {
    mHasDeclarativeTarget = aValue;
  }

  public ClipboardPage generateAnalysisPage()
  {
    ClipboardPage cpInfo = ClipboardPageFactory.acquire();

    cpInfo.putString("pxObjClass", "Embed-Translation-Reference"); //$NON-NLS-1$
    // Skips the class name only when it is the empty string; a null class name passes this test
    // and is handed to putString, while the text is always stored.
    if (!"".equals(mClassName))
    {
      cpInfo.putString("pyClassName", mClassName);
    }
    cpInfo.putString("pyReferencePart", getText());
    return cpInfo;
  }

  public void setPropertyIsIgnoredByDeclarativesOnGet(boolean aValue)
  {
    mPropertyIsIgnoredByDeclarativesOnGet = aValue;
  }

  public void setPropertyIsIgnoredByDeclarativesOnSet(boolean aValue)
  {
    mPropertyIsIgnoredByDeclarativesOnSet = aValue;
  }

  public boolean propertyIsIgnoredByDeclarativesOnGet()
  {
    return mPropertyIsIgnoredByDeclarativesOnGet;
  }

  public boolean propertyIsIgnoredByDeclarativesOnSet()
  {
    return mPropertyIsIgnoredByDeclarativesOnSet;
  }

  public boolean isTopMostExpression()
  {
    return mIsTopMostExpression;
  }

  public void setIsTopMostExpression(boolean aIsTopMostExpression)
  {
    mIsTopMostExpression = aIsTopMostExpression;
  }

  public boolean isAssignmentTarget()
  {
    return mAssignmentTarget;
  }

  public void setAssignmentTarget(boolean aAssignmentTarget)
  {
    mAssignmentTarget = aAssignmentTarget;
  }

  public boolean isAssignmentSource()
  {
    return mAssignmentSource;
  }

  public void setAssignmentSource(boolean aAssignmentSource)
  {
    mAssignmentSource = aAssignmentSource;
  }

  public boolean isUseIfPresent()
  {
    return mUseIfPresent;
  }

  public void setUseIfPresent(boolean aUseIfPresent)
  {
    mUseIfPresent = aUseIfPresent;
  }

  public boolean isUsingParserBasedAssignment()
  {
    return mUsingParserBasedAssignment;
  }

  public void setUsingParserBasedAssignment(boolean aUsingParserBasedAssignment)
  {
    mUsingParserBasedAssignment = aUsingParserBasedAssignment;
  }

  public String getPageVarName()
  {
    return mPageVarName;
  }

  public void setPageVarName(String aPageVarName)
  {
    mPageVarName = aPageVarName;
  }

  public boolean isDeclarativeTarget()
  {
    return mIsDeclarativeTarget;
  }

  public void setIsDeclarativeTarget(boolean aIsDeclarativeTarget)
  {
    mIsDeclarativeTarget = aIsDeclarativeTarget;
  }

  public boolean isDeclarativeSource()
  {
    return mIsDeclarativeSource;
  }

  public void setIsDeclarativeSource(boolean aIsDeclarativeSource)
  {
    mIsDeclarativeSource = aIsDeclarativeSource;
  }

  public PRPageNodeInfo getParameterizedPage()
  {
    return mParameterizedPage;
  }

  public void setParameterizedPage(PRPageNodeInfo aParameterizedPage)
  {
    mParameterizedPage = aParameterizedPage;
  }

  public boolean isReferenceNodeInfo() {
    return true;
  }

  /**
   * Only stored and returned in this class; initialize does not reset it.
   */
  public int getRightmostPrefixTypeIndex() {
    return rightmostPrefixTypeIndex;
  }

  public void setRightmostPrefixTypeIndex(int rightmostPrefixTypeIndex) {
    this.rightmostPrefixTypeIndex = rightmostPrefixTypeIndex;
  }
}
