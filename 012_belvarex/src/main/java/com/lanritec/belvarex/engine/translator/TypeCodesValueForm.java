/*
 * Defines a closed set of value forms as singleton constants, each pairing a display name with an
 * integer code-generator type; the private constructors keep instances from being made elsewhere,
 * so callers compare forms by identity, as isValueLike does and as
 * TypeCodesPega.isPegaPromotionAllowed does when it checks type conversion only for arguments
 * whose form is VFORM_PEGA_PROPERTY_REFERENCE.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>List of the forms a value can take.</p>
 */
public class TypeCodesValueForm
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";  
  public static final String VERSION = ModuleVersion.register("$Id: TypeCodesValueForm.java,v 1.7 2006/04/26 21:10:39 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(TypeCodesValueForm.class);

  /**
   * Several forms share code-generator type 4, so getCodeGeneratorTypeCode alone cannot tell a
   * constant from a page reference or a computed value; identity checks are needed for that.
   */
  public static final TypeCodesValueForm VFORM_CONSTANT               = new TypeCodesValueForm(
  "Literal constant", 4);
  public static final TypeCodesValueForm VFORM_FORMAL_PARAMETER       = new TypeCodesValueForm(
  "Function formal parameter", 4);
  public static final TypeCodesValueForm VFORM_PEGA_LOCAL_REFERENCE   = new TypeCodesValueForm(
  "local reference", 2);
  public static final TypeCodesValueForm VFORM_PEGA_PARAM_REFERENCE   = new TypeCodesValueForm(
  "param reference", 3);
  public static final TypeCodesValueForm VFORM_PEGA_PROPERTY_REFERENCE       = new TypeCodesValueForm(
  "ClipboardProperty reference", 1);
  public static final TypeCodesValueForm VFORM_PEGA_PAGE_REFERENCE       = new TypeCodesValueForm(
  "ClipboardPage reference", 4);
  public static final TypeCodesValueForm VFORM_VALUE                  = new TypeCodesValueForm(
  "Computed value", 4);
	public static final TypeCodesValueForm VFORM_REFERENCE_NAME_ONLY		= new TypeCodesValueForm(
  "Reference name only", 4);

  /** Code that generation supports for values of a given kind */
  private final int     mCodeGeneratorType;
  /** String name of the value-form type */
  private final String  mName;

  /** Construct temporarily */
  private TypeCodesValueForm()
  {
    mName = null;
    mCodeGeneratorType = 0;
  }
  /** constructor */
  private TypeCodesValueForm(String aName, int aCodeGeneratorType)
  {
    mName = aName;
    mCodeGeneratorType = aCodeGeneratorType;
  }
  public final int getCodeGeneratorTypeCode()
  {
    return mCodeGeneratorType;
  }
  public final String getName()
  {
    return mName;
  }

  /** Is this a value, constant, formal parameter or local reference? */
  public final boolean isValueLike()
  {
    // Identity comparison works because only these static instances exist; a param, property or
    // page reference, or a name-only reference, returns false.
    return (this == TypeCodesValueForm.VFORM_VALUE          ||
            this == TypeCodesValueForm.VFORM_CONSTANT       ||
            this == TypeCodesValueForm.VFORM_FORMAL_PARAMETER ||
            this == TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE);
  }

  /** Is this value-like, or a param reference? */
  public final boolean isValueLikeOrParam()
  {
    // Widens isValueLike by exactly one form, so property, page and name-only references still
    // return false.
    return (this.isValueLike() || this == TypeCodesValueForm.VFORM_PEGA_PARAM_REFERENCE);
  }


  public final String toString()
  {
    // For example, VFORM_PEGA_LOCAL_REFERENCE prints as "(value local reference,
    // CodeGeneratorType: 2)".
    return ("(value " + mName + ", CodeGeneratorType: " + mCodeGeneratorType + ")");
  }
}
