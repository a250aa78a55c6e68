package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

/**
 * This class contains the bulk of the data for expression nodes. It is referenced by the ABC, and its methods are
 * provided to antlr so that these antlr nodes can remember their own context. All of the fields in a PRNodeInfo
 * instance are set and maintained by the ABC.
 * <p/>
 * Once set, the ABC may safely call methods like PRNodeInfo.get/setOperand() instead of
 * antlr-magic methods like ctree.getFirstChild(), etc.
 * <p/>
 */
public abstract class PRNodeInfo implements IPRNodeInfo
{
  private static final String VERSION =
          ModuleVersion.register("$Id: PRNodeInfo.java 161957 2015-11-05 19:02:10Z AlexMorgan $");

  /**
   * Zero marks a char type or mode that was never set; toString prints it as "??" and initialize
   * resets to it, so no real type code or mode may be the char 0.
   */
  private static final char gUninitializedField = 0;
  public static final String MSG_DELIM = "\u00A7";

  /**
   * Mirrors mTSPegaType's rules-type char; a null type is stored as '?', which stays distinct from
   * the unset value 0.
   */
  private char mPegaType;
  private TypeCodesPegaImpl mTSPegaType;
  private TypeCodesJavaImpl mTSJavaType;
  private char mPromotedPegaType;
  private TypeCodesPegaImpl mTSPromotedPegaType;
  private TypeCodesJavaImpl mTSPromotedJavaType;
  private ImmutablePropertyInfo mPropertyInfo;
  /**
   * Cleared to null again by initialize, so a reused node never keeps a previous class.
   */
  private ClassInfo mClassInfo = null;
  /**
   * Starts as an empty string, not null, so callers get "" when no property was set.
   */
  private String mPropertyName = "";

  private char mMode;
  private String mText;
  protected String mAssignmentContext;
  /**
   * Defaults to a plain value; initialize restores this default.
   */
  private TypeCodesValueForm mValueForm = TypeCodesValueForm.VFORM_VALUE;

  // During code generation, the point at which the conversion is done to a property
  // that's an id type but is not a page.  This name is a handle to the conversion
  // instance, e.g. temp_30.
  private String mConversionName;

  // During code generation, if it is a property field that's id type but not a page,
  // it keeps track of need to close () before generating any conversion code.
  private boolean mCloseCastDuringCodeGen;

  private ClassInfo calculatedType;

  /**
   * Resets every field to its unset state so a node can be reused. mAssignmentContext,
   * mCloseCastDuringCodeGen and calculatedType are left unchanged here.
   */
  public void initialize()
  {
    mPegaType = gUninitializedField;
    mTSPegaType = null;
    mTSJavaType = null;
    mPromotedPegaType = gUninitializedField;
    mTSPromotedPegaType = null;
    mTSPromotedJavaType = null;
    mPropertyInfo = null;
    mClassInfo = null;
    mPropertyName = "";
    mMode = gUninitializedField;
    mText = null;
    mValueForm = TypeCodesValueForm.VFORM_VALUE;
    mConversionName = null;
  }

  /**
   * Keeps the char code and the type object in step. Passing null stores '?' as the char, so
   * toString can tell an explicit null from a never-set 0.
   */
  public void setPegaType(TypeCodesPegaImpl aPegaType)
  {
    mTSPegaType = aPegaType;
    if (aPegaType != null)
    {
      mPegaType = aPegaType.getRulesType();
    }
    else
    {
      mPegaType = '?';
    }
  }

  /**
   * Never returns null: an unset type reads as UNKNOWN, so callers can compare without a null
   * check.
   */
  public TypeCodesPegaImpl getPegaType()
  {
    if (mTSPegaType == null)
    {
      return TypeCodesPegaImpl.UNKNOWN;
    }
    else
    {
      return mTSPegaType;
    }
  }

  public void setJavaType(TypeCodesJavaImpl aJavaType)
  {
    mTSJavaType = aJavaType;
  }

  /**
   * Never returns null; an unset Java type reads as UNKNOWN.
   */
  public TypeCodesJavaImpl getJavaType()
  {
    if (mTSJavaType == null)
    {
      return TypeCodesJavaImpl.UNKNOWN;
    }
    else
    {
      return mTSJavaType;
    }
  }

  public void setMode(char aMode)
  {
    mMode = aMode;
  }

  public char getMode()
  {
    return mMode;
  }

  /**
   * Currently, only supported on terminals
   *
   * @param aText
   */
  @Override
  public void setText(String aText)
  {
    mText = aText;
  }

  /**
   * Currently, only supported on terminals
   *
   * @return {String}
   */
  @Override
  public String getText()
  {
    return mText;
  }


  /**
   * Same pairing as setPegaType: null stores '?' in the char field.
   */
  public void setPromotedPegaType(TypeCodesPegaImpl aPromotedPegaType)
  {
    mTSPromotedPegaType = aPromotedPegaType;
    if (aPromotedPegaType != null)
    {
      mPromotedPegaType = aPromotedPegaType.getRulesType();
    }
    else
    {
      mPromotedPegaType = '?';
    }

  }

  /**
   * Unlike getPegaType this may return null when no promotion has been applied.
   */
  public TypeCodesPegaImpl getPromotedPegaType()
  {
    return mTSPromotedPegaType;
  }

  public void setPromotedJavaType(TypeCodesJavaImpl aPromotedJavaType)
  {
    mTSPromotedJavaType = aPromotedJavaType;
  }

  /**
   * May return null when no promotion has been applied.
   */
  public TypeCodesJavaImpl getPromotedJavaType()
  {
    return mTSPromotedJavaType;
  }

  public void setPropertyInfo(ImmutablePropertyInfo aPropertyInfo)
  {
    mPropertyInfo = aPropertyInfo;
  }

  public void setClassInfo(ClassInfo aClassInfo)
  {
    mClassInfo = aClassInfo;
  }

  public void setPropertyName(String aPropName)
  {
    mPropertyName = aPropName;
  }

  public ImmutablePropertyInfo getPropertyInfo()
  {
    return mPropertyInfo;
  }

  public ClassInfo getClassInfo()
  {
    return mClassInfo;
  }

  public String getPropertyName()
  {
    return mPropertyName;
  }

  public String getAssignmentContextName()
  {
    return mAssignmentContext;
  }

  public void setAssignmentContextName(String aAssignmentContext)
  {
    mAssignmentContext = aAssignmentContext;
  }


  /**
   * Sets the value form.
   *
   * @param aGeneratedType new value form
   */
  public void setValueForm(TypeCodesValueForm aGeneratedType)
  {
    mValueForm = aGeneratedType;
  }

  /**
   * gets the value form
   *
   * @return value form type code
   */
  public TypeCodesValueForm getValueForm()
  {
    return mValueForm;
  }

  public String getConversionName()
  {
    return mConversionName;
  }

  public void setConversionName(String aValue)
  {
    mConversionName = aValue;
  }

  public boolean isCloseCastDuringCodeGen()
  {
    return mCloseCastDuringCodeGen;
  }

  public void setCloseCastDuringCodeGen(boolean aCloseCastDuringCodeGen)
  {
    mCloseCastDuringCodeGen = aCloseCastDuringCodeGen;
  }

  /**
   * Debug dump with each line indented aLevel tabs; null types print as empty text or "??", never
   * as "null".
   */
  public String toString(int aLevel)
  {

    StringBuilder returnValue = new StringBuilder();
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mText             : ").append(mText).append("\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mJavaType         : ").append(mTSJavaType == null ? "" : mTSJavaType.getName()).append("\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mPegaType         : ");
    showPegaType(returnValue, mPegaType, mTSPegaType).append("\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mMode             : ").append((mMode == gUninitializedField ? "??" : mMode)).append("\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mPromotedPegaType : ");
    showPegaType(returnValue, mPromotedPegaType, mTSPromotedPegaType).append("\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mPromotedJavaType : ").append(mTSPromotedJavaType == null ? "" : mTSPromotedJavaType.getName()).append("\n");
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mValueForm        : ").append(mValueForm == null ? "" : mValueForm.toString()).append('\n');
    Constants.tabs(returnValue, aLevel);
    returnValue.append("mPropertyInfo     : ").append(mPropertyInfo).append("\n");

    return returnValue.toString();
  }

  /**
   * Writes three forms of one type: its numeric char code, the char itself ("??" when unset), and
   * the type's name.
   */
  private StringBuilder showPegaType(StringBuilder returnValue, char aType, TypeCodesPegaImpl aTSType)
  {
    returnValue.append((int) aType).append(" : ").append((aType == gUninitializedField ? "??" : aType)).append(" : ")
            .append(aTSType == null ? "??" : aTSType.getName());
    return returnValue;
  }

  @Override
  public String toString()
  {
    return toString(0);
  }

  /**
   * Short one-line summary of text and type promotions, e.g. "{x} {pt: ... -> nil} {jt: ... ->
   * nil} ", where "nil" marks an unset side.
   */
  public String toTypeString()
  {
    StringBuilder buf = StringBuilderFactory.acquire(512);
    buf.append('{').append(mText).append('}').append(' ');
    buf.append("{pt: ").append(mTSPegaType == null ? "nil" : mTSPegaType.getName()).append(" -> ").append(
            mTSPromotedPegaType == null ? "nil" : mTSPromotedPegaType.getName()).append('}').append(' ');
    buf.append("{jt: ").append(mTSJavaType == null ? "nil" : mTSJavaType.getName()).append(" -> ").append(
            mTSPromotedJavaType == null ? "nil" : mTSPromotedJavaType.getName()).append('}').append(' ');

    return StringBuilderFactory.exchangeForString(buf);
  }

  /**
   * @param aLevel indent level
   * @return {String}
   */
  public abstract String describe(int aLevel);

  /**
   * aPegaType must not be null, because its Java type is read directly.
   */
  public void setTypesFromPegaType(TypeCodesPegaImpl aPegaType)
  {
    setPegaType(aPegaType);
    setJavaType(aPegaType.getJavaType());
  }

  /**
   * aPegaType must not be null.
   */
  public void setPromotedTypesFromPegaType(TypeCodesPegaImpl aPegaType)
  {
    setPromotedPegaType(aPegaType);
    setPromotedJavaType(aPegaType.getJavaType());
  }

  public abstract ClipboardPage generateAnalysisPage();

  @Override
  public void setValidateAfterAssignment(boolean aValidate)
  {
  }

  @Override
  public boolean isReferenceNodeInfo()
  {
    return false;
  }

  public ClassInfo getCalculatedType()
  {
    return calculatedType;
  }

  public void setCalculatedType(ClassInfo calculatedType)
  {
    this.calculatedType = calculatedType;
  }

  /**
   * Returns null when info is null. With a final subscript, a group or list property is read as
   * one element, so the first char (the mode) is swapped for its scalar form and the rest of the
   * code is kept.
   */
  public static String getEntryCode(ImmutablePropertyInfo info, boolean hasFinalSubscript)
  {
    String entryCode = null;

    if (info != null)
    {
      entryCode = info.getEntryCode();

      // If the final subscript is present, then modify mode characters as if it
      // is a scalar property.
      if ((info.isModeGroup() || info.isModeList()) && hasFinalSubscript)
      {
        char newMode = PropertyInfoAPI.convertAggregateModeToScalar(info.getMode());
        // Assumes a non-empty entry code; an empty one makes substring(1) throw.
        entryCode = newMode + entryCode.substring(1);

      }
    }
    return entryCode;

  }

}
