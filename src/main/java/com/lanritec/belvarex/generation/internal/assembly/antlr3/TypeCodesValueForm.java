package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Value forms refer to the structure of an AST node's subtree. Different forms imply different types of auto-generated
 * code, and different capabilities on the part of different nodes.
 *
 */
public class TypeCodesValueForm
{

  private static final String VERSION = ModuleVersion
    .register("$Id: TypeCodesValueForm.java 180864 2016-03-09 17:03:28Z SamPlaceholder $");

  private static final LogHelper oLog = new LogHelper(TypeCodesValueForm.class);

  /**
   * The second argument is the code generator type code. Only the property reference uses 1, the
   * local reference 2 and the param reference 3. All other forms share 4.
   */
  public static final TypeCodesValueForm VFORM_CONSTANT = new TypeCodesValueForm("Literal constant", 4);

  public static final TypeCodesValueForm VFORM_FORMAL_PARAMETER = new TypeCodesValueForm("Function formal parameter",
    4);

  public static final TypeCodesValueForm VFORM_PEGA_LOCAL_REFERENCE = new TypeCodesValueForm("local reference", 2);

  public static final TypeCodesValueForm VFORM_PEGA_PARAM_REFERENCE = new TypeCodesValueForm("param reference", 3);

  public static final TypeCodesValueForm VFORM_PEGA_PROPERTY_REFERENCE = new TypeCodesValueForm(
    "ClipboardProperty reference", 1);

  public static final TypeCodesValueForm VFORM_PEGA_PAGE_REFERENCE = new TypeCodesValueForm("ClipboardPage reference",
    4);

  public static final TypeCodesValueForm VFORM_VALUE = new TypeCodesValueForm("Computed value", 4);

  public static final TypeCodesValueForm VFORM_REFERENCE_NAME_ONLY = new TypeCodesValueForm("Reference name only", 4);

  private final int mCodeGeneratorType;

  private final String mName;

  /**
   * Produces an instance with a null name and code 0, which toString would print as "null".
   */
  private TypeCodesValueForm()
  {
    mName = null;
    mCodeGeneratorType = 0;
  }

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

  /**
   * Tells the caller if this value is Actually a value without any side effects, as opposed to a reference which might
   * have side effects.
   *
   *
   * @return true if this is a pure value.
   */
  final public boolean isValueLike()
  {
    // This test is a little ridiculous, but it makes it clear what we are doing.

    return this == VFORM_VALUE || this == VFORM_CONSTANT || this == VFORM_FORMAL_PARAMETER
      || this == VFORM_PEGA_LOCAL_REFERENCE || this == VFORM_PEGA_PAGE_REFERENCE;
  }

  final public boolean isValueLikeOrParam()
  {
    // This widens isValueLike to also accept param references. Property references are still
    // excluded.
    return this.isValueLike() || this == VFORM_PEGA_PARAM_REFERENCE;
  }

  @Override
  public final String toString()
  {
    return "(value " + mName + ", CodeGeneratorType: " + mCodeGeneratorType + ")";
  }

}
