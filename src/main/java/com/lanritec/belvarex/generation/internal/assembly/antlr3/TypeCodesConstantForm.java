/*
 * Defines a closed set of literal-constant kinds, each pairing a display name with a Pega type
 * code and a Java type code. Instances are created only by the static fields below, so callers can
 * compare them by identity. getInstanceFor turns a ConstantType enum value into one of these
 * instances by using its ordinal as an index into gFormList. That ties the array's order to the
 * enum's declaration order. The getters and toString only expose the stored pair.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Constant forms are associated with identifiers and computations to provide specific type mappings based on the
 * original program text.
 */
public class TypeCodesConstantForm
{

  private static final String VERSION = ModuleVersion
    .register("$Id: TypeCodesConstantForm.java 161957 2015-11-05 19:02:10Z AlexSample $");

  private static final LogHelper oLog = new LogHelper(TypeCodesConstantForm.class);

  public static final TypeCodesConstantForm INTEGER = new TypeCodesConstantForm("integer", TypeCodesPegaImpl.INTEGER,
    TypeCodesJavaImpl.INT);

  public static final TypeCodesConstantForm LONG = new TypeCodesConstantForm("long", TypeCodesPegaImpl.INTEGER,
    TypeCodesJavaImpl.LONG);

  /**
   * FLOAT and DOUBLE map to the same Pega DECIMAL and Java DOUBLE types; only their names differ.
   */
  public static final TypeCodesConstantForm FLOAT = new TypeCodesConstantForm("float", TypeCodesPegaImpl.DECIMAL,
    TypeCodesJavaImpl.DOUBLE);

  public static final TypeCodesConstantForm DOUBLE = new TypeCodesConstantForm("double", TypeCodesPegaImpl.DECIMAL,
    TypeCodesJavaImpl.DOUBLE);

  public static final TypeCodesConstantForm CHAR_LITERAL = new TypeCodesConstantForm("char", TypeCodesPegaImpl.TEXT,
    TypeCodesJavaImpl.CHAR);

  public static final TypeCodesConstantForm QUOTED_STRING = new TypeCodesConstantForm("quotedString",
    TypeCodesPegaImpl.TEXT, TypeCodesJavaImpl.STRING);

  public static final TypeCodesConstantForm UNQUOTED_STRING = new TypeCodesConstantForm("unquotedString",
    TypeCodesPegaImpl.TEXT, TypeCodesJavaImpl.STRING);

  public static final TypeCodesConstantForm ANGLE_BRACKET_IDENTIFIER = new TypeCodesConstantForm(
    "angleBracketIdentifier", TypeCodesPegaImpl.TEXT, TypeCodesJavaImpl.STRING);

  /**
   * Date-time literals keep the Pega DATETIME type but are held on the Java side as STRING.
   */
  public static final TypeCodesConstantForm DATETIME = new TypeCodesConstantForm("datetime", TypeCodesPegaImpl.DATETIME,
    TypeCodesJavaImpl.STRING);

  public static final TypeCodesConstantForm TRUE = new TypeCodesConstantForm("true", TypeCodesPegaImpl.TRUEFALSE,
    TypeCodesJavaImpl.BOOLEAN);

  public static final TypeCodesConstantForm FALSE = new TypeCodesConstantForm("false", TypeCodesPegaImpl.TRUEFALSE,
    TypeCodesJavaImpl.BOOLEAN);

  // We rely on the enum mapping in ConstantType to follow this order exactly
  private static final TypeCodesConstantForm[] gFormList = { INTEGER, LONG, FLOAT, DOUBLE, CHAR_LITERAL, QUOTED_STRING,
    UNQUOTED_STRING, ANGLE_BRACKET_IDENTIFIER, DATETIME, TRUE, FALSE };

  private final String mName;

  private final TypeCodesPegaImpl mPegaType;

  private final TypeCodesJavaImpl mJavaType;

  private TypeCodesConstantForm()
  {
    mName = null;
    mPegaType = null;
    mJavaType = null;
  }

  private TypeCodesConstantForm(String aName, TypeCodesPegaImpl aPegaType, TypeCodesJavaImpl aJavaType)
  {
    mName = aName;
    mPegaType = aPegaType;
    mJavaType = aJavaType;
  }

  public static TypeCodesConstantForm getInstanceFor(IPRNodeInfo.ConstantType aForm)
  {
    // gFormList has eleven entries, so ordinal 2 selects FLOAT and ordinal 9 selects TRUE. An
    // ordinal of 11 or more throws ArrayIndexOutOfBoundsException, and a null argument throws
    // NullPointerException.
    return gFormList[aForm.ordinal()];
  }

  public final String getName()
  {
    return mName;
  }

  public final TypeCodesPegaImpl getPegaType()
  {
    return mPegaType;
  }

  public final TypeCodesJavaImpl getJavaType()
  {
    return mJavaType;
  }

  @Override
  public final String toString()
  {
    // Calls getName on both type fields, so it needs an instance built through the three-argument
    // constructor.
    return "(constant " + mName + ", PegaType: " + mPegaType.getName() + ", JavaType: " + mJavaType.getName() + ")";
  }

}
