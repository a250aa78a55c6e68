/*
 * Supplies the type tables and Java source snippets that a translator uses when it emits code for
 * expression nodes. Three initialize methods fill the conversion and equivalence lists held on the
 * TypeCodesJava and TypeCodesPega constants. The getExpressionConversionCode,
 * getReferenceConversionCode and getParamConversionCode methods read a PRNodeInfo's original and
 * promoted types. Each returns a two-element array: text at index 0 goes before the node's code
 * and text at index 1 goes after it. getOperatorCode picks an arithmetic operator's text. Fixed
 * snippets come from getConvEntry, which keeps one shared array per key in the static gConvCodes
 * table for the life of the class.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.antlr.collections.AST;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Hashtable;

/**
 * Holds only static members and static state, so every translator in the same class loader sees
 * the same conversion lists and the same snippet cache.
 */
public final class TranslatorUtil implements PegaELTokenTypes
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: TranslatorUtil.java,v 1.48 2007/03/26 14:34:21 solom Exp $");

  /**
   * Index of the text that goes before the node's code in every returned array.
   */
  private static final int PREPEND = 0;
  /**
   * Index of the text that goes after the node's code, usually closing what index 0 opened, as in
   * "String.valueOf(" and ")".
   */
  private static final int APPEND = 1;
  /**
   * Shared result that means no conversion. It is returned by reference from every method here, so
   * a write into it changes it for every later caller.
   */
  static final String[] CONVCODE_NONE =
  { "", "" };

  // maps conversion keys to a String array of size 2 (prepend, append)
  private static final Hashtable gConvCodes = new Hashtable(64);

  /**
   * Registers, on each TypeCodesJava constant, the other Java types passed to its addConversion;
   * what a registration permits is decided inside TypeCodesJava. The calls do not check for
   * earlier entries, so what a second run does depends on addConversion. Nothing in this class
   * calls this method. CLIPBOARD_PAGE is registered in two separate places, first with OBJECT and
   * at the end with STRING.
   */
  static public void initializeValidJavaConversions()
  {
    // big decimal conversions
    TypeCodesJava.BIG_DECIMAL.addConversion(TypeCodesJava.INT);
    TypeCodesJava.BIG_DECIMAL.addConversion(TypeCodesJava.DOUBLE);
    TypeCodesJava.BIG_DECIMAL.addConversion(TypeCodesJava.STRING);

    // boolean conversions
    TypeCodesJava.BOOLEAN.addConversion(TypeCodesJava.STRING);

    // char conversions
    TypeCodesJava.CHAR.addConversion(TypeCodesJava.STRING);

    // clipboard page conversions
    TypeCodesJava.CLIPBOARD_PAGE.addConversion(TypeCodesJava.OBJECT);

    // clipboard property conversions
    TypeCodesJava.CLIPBOARD_PROPERTY.addConversion(TypeCodesJava.STRING);
    // A clipboard property is registered with seven targets, the longest Java list here: STRING,
    // INT, DOUBLE, BOOLEAN, BIG_DECIMAL, OBJECT and CLIPBOARD_PAGE.
    TypeCodesJava.CLIPBOARD_PROPERTY.addConversion(TypeCodesJava.INT);
    TypeCodesJava.CLIPBOARD_PROPERTY.addConversion(TypeCodesJava.DOUBLE);
    TypeCodesJava.CLIPBOARD_PROPERTY.addConversion(TypeCodesJava.BOOLEAN);
    TypeCodesJava.CLIPBOARD_PROPERTY.addConversion(TypeCodesJava.BIG_DECIMAL);
    TypeCodesJava.CLIPBOARD_PROPERTY.addConversion(TypeCodesJava.OBJECT);
    TypeCodesJava.CLIPBOARD_PROPERTY.addConversion(TypeCodesJava.CLIPBOARD_PAGE);

    // double conversions
    TypeCodesJava.DOUBLE.addConversion(TypeCodesJava.INT);
    // DOUBLE and INT each list the other, and both list BIG_DECIMAL, which in turn lists both of
    // them.
    TypeCodesJava.DOUBLE.addConversion(TypeCodesJava.BIG_DECIMAL);

    // int conversions
    TypeCodesJava.INT.addConversion(TypeCodesJava.STRING);
    TypeCodesJava.INT.addConversion(TypeCodesJava.DOUBLE);
    TypeCodesJava.INT.addConversion(TypeCodesJava.BIG_DECIMAL);

    // java object
    TypeCodesJava.PUBLIC_API.addConversion(TypeCodesJava.OBJECT);

    // string conversions
    TypeCodesJava.STRING.addConversion(TypeCodesJava.CLIPBOARD_PAGE);
    // STRING lists only CLIPBOARD_PAGE and INT here, although getConversionCode emits code for
    // many more STRING targets.
    TypeCodesJava.STRING.addConversion(TypeCodesJava.INT);

    // String buffer conversions
    TypeCodesJava.STRING_BUFFER.addConversion(TypeCodesJava.STRING);

    // pageRef
    TypeCodesJava.CLIPBOARD_PAGE.addConversion(TypeCodesJava.STRING);
  } // end initializeValidJavaConversions()

  /**
   * Links each TypeCodesJava constant to the TypeCodesPega types passed to addEquivalentPega.
   * STRING gets eight, the most here. INT, DOUBLE, CHAR, LONG, DATE and BOOLEAN get one each, and
   * CLIPBOARD_PAGE gets three page types. TEXT, INTEGER and DATE are each linked from two Java
   * types: CHAR or INT or DATE, plus STRING.
   */
  static public void initializeValidPegaTypeForJava()
  {
    // int => integer only
    TypeCodesJava.INT.addEquivalentPega(TypeCodesPega.INTEGER);
    // double => double only
    TypeCodesJava.DOUBLE.addEquivalentPega(TypeCodesPega.DOUBLE);
    // char => text
    TypeCodesJava.CHAR.addEquivalentPega(TypeCodesPega.TEXT);
    // long
    TypeCodesJava.LONG.addEquivalentPega(TypeCodesPega.LONG);
    // date
    TypeCodesJava.DATE.addEquivalentPega(TypeCodesPega.DATE);

    // string => basically everything
    TypeCodesJava.STRING.addEquivalentPega(TypeCodesPega.TEXT);
    // The STRING links cover the text-like types plus INTEGER, DATE, DATETIME and TIMEOFDAY, so a
    // STRING Java value can stand for any of them.
    TypeCodesJava.STRING.addEquivalentPega(TypeCodesPega.IDENTIFIER);
    TypeCodesJava.STRING.addEquivalentPega(TypeCodesPega.PASSWORD);
    TypeCodesJava.STRING.addEquivalentPega(TypeCodesPega.TEXTENCRYPTED);
    TypeCodesJava.STRING.addEquivalentPega(TypeCodesPega.INTEGER);
    TypeCodesJava.STRING.addEquivalentPega(TypeCodesPega.DATE);
    TypeCodesJava.STRING.addEquivalentPega(TypeCodesPega.DATETIME);
    TypeCodesJava.STRING.addEquivalentPega(TypeCodesPega.TIMEOFDAY);

    // boolean => not much here
    TypeCodesJava.BOOLEAN.addEquivalentPega(TypeCodesPega.TRUEFALSE);

    // clip board page to page type
    TypeCodesJava.CLIPBOARD_PAGE.addEquivalentPega(TypeCodesPega.INCLUDED_PAGE);
    // The three page kinds all share the single CLIPBOARD_PAGE Java type.
    TypeCodesJava.CLIPBOARD_PAGE.addEquivalentPega(TypeCodesPega.TOPLEVEL_PAGE);
    TypeCodesJava.CLIPBOARD_PAGE.addEquivalentPega(TypeCodesPega.DISTINCT_PAGE);

  } // end initializeValidPegaTypeForJava()

  /**
   * Fills the conversion lists of the TypeCodesPega constants, one block per source type. Most
   * blocks list their own type, for example INTEGER to INTEGER. The exceptions are AMOUNT,
   * DATETIME, STRING_BUFFER and INCLUDED_PAGE, which do not list themselves. Every list that
   * contains PASSWORD also contains TEXTENCRYPTED.
   */
  static public void initializeValidPegaConversions()
  {
    // integer conversions
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.TRUEFALSE);
    // INTEGER, DECIMAL and DOUBLE each list the same fourteen targets: all numeric, date, time,
    // boolean and text-like types plus AMOUNT.
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.DATETIME);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.DATE);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.TIMEOFDAY);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.TEXTENCRYPTED);
    TypeCodesPega.INTEGER.addConversion(TypeCodesPega.AMOUNT);

    // decimal conversions
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.DATETIME);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.DATE);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.TIMEOFDAY);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.TRUEFALSE);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.TEXTENCRYPTED);
    TypeCodesPega.DECIMAL.addConversion(TypeCodesPega.AMOUNT);

    // double conversions
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.DATETIME);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.DATE);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.TIMEOFDAY);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.TRUEFALSE);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.TEXTENCRYPTED);
    TypeCodesPega.DOUBLE.addConversion(TypeCodesPega.AMOUNT);

    // amount conversions
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.DATETIME);
    // AMOUNT has twelve targets; unlike the three numeric blocks above it leaves out TRUEFALSE and
    // itself.
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.DATE);
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.TIMEOFDAY);
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.AMOUNT.addConversion(TypeCodesPega.TEXTENCRYPTED);

    // datetime conversions
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.DATE);
    // DATETIME lists both DATE and TIMEOFDAY but not TRUEFALSE, AMOUNT or DATETIME itself.
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.TIMEOFDAY);
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.DATETIME.addConversion(TypeCodesPega.TEXTENCRYPTED);

    // date conversions
    TypeCodesPega.DATE.addConversion(TypeCodesPega.DATETIME);
    // DATE lists DATETIME but not TIMEOFDAY, and the TIMEOFDAY block below lists DATETIME but not
    // DATE, so only DATETIME reaches both.
    TypeCodesPega.DATE.addConversion(TypeCodesPega.DATE);
    TypeCodesPega.DATE.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.DATE.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.DATE.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.DATE.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.DATE.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.DATE.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.DATE.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.DATE.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.DATE.addConversion(TypeCodesPega.TEXTENCRYPTED);

    // time
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.DATETIME);
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.TIMEOFDAY);
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.TIMEOFDAY.addConversion(TypeCodesPega.TEXTENCRYPTED);

    // boolean
    TypeCodesPega.TRUEFALSE.addConversion(TypeCodesPega.TRUEFALSE);
    // TRUEFALSE lists no numeric or date type, only itself and the six text-like types.
    TypeCodesPega.TRUEFALSE.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.TRUEFALSE.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.TRUEFALSE.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.TRUEFALSE.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.TRUEFALSE.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.TRUEFALSE.addConversion(TypeCodesPega.TEXTENCRYPTED);

    // freeform
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.DATETIME);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.DATE);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.TIMEOFDAY);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.TRUEFALSE);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.FREEFORM.addConversion(TypeCodesPega.TEXTENCRYPTED);

    // text
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.DATETIME);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.DATE);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.TIMEOFDAY);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.TRUEFALSE);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.TEXTENCRYPTED);
    // TEXT is the only block that lists STRING_BUFFER, JAVA_OBJECT and INCLUDED_PAGE.
    // STRING_BUFFER and INCLUDED_PAGE list TEXT back below, while JAVA_OBJECT gets no list in this
    // method.
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.STRING_BUFFER);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.JAVA_OBJECT);
    TypeCodesPega.TEXT.addConversion(TypeCodesPega.INCLUDED_PAGE);

    // identifier
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.DATETIME);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.DATE);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.TIMEOFDAY);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.TRUEFALSE);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.IDENTIFIER.addConversion(TypeCodesPega.TEXTENCRYPTED);

    // idstring
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.DATETIME);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.DATE);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.TIMEOFDAY);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.INTEGER);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.DECIMAL);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.DOUBLE);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.TRUEFALSE);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.FREEFORM);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.IDSTRING.addConversion(TypeCodesPega.TEXTENCRYPTED);

    // password
    TypeCodesPega.PASSWORD.addConversion(TypeCodesPega.FREEFORM);
    // PASSWORD reaches only text-like types, none numeric, date or boolean. The TEXTENCRYPTED
    // block further down lists nothing but itself.
    TypeCodesPega.PASSWORD.addConversion(TypeCodesPega.TEXT);
    TypeCodesPega.PASSWORD.addConversion(TypeCodesPega.IDENTIFIER);
    TypeCodesPega.PASSWORD.addConversion(TypeCodesPega.IDSTRING);
    TypeCodesPega.PASSWORD.addConversion(TypeCodesPega.PASSWORD);
    TypeCodesPega.PASSWORD.addConversion(TypeCodesPega.TEXTENCRYPTED);

    // string buffer
    TypeCodesPega.STRING_BUFFER.addConversion(TypeCodesPega.TEXT);

    // page
    TypeCodesPega.INCLUDED_PAGE.addConversion(TypeCodesPega.TEXT);

    // encrypted text
    TypeCodesPega.TEXTENCRYPTED.addConversion(TypeCodesPega.TEXTENCRYPTED);

  }

  /**
   * Reads the node's original Java type and its promoted Java and TypeCodesPega types, and passes
   * them to getConversionCode. The array it gets back is returned unchanged. For example, an INT
   * node promoted to DOUBLE yields {"(double)", ""}, so the code x becomes (double)x.
   */
  static public String[] getExpressionConversionCode(PRNodeInfo aNodeInfo)
  {
    TypeCodesJava originalJavaType = aNodeInfo.getJavaType();
    TypeCodesJava promotedJavaType = aNodeInfo.getPromotedJavaType();
    // getConversionCode calls methods on this value when a DOUBLE, INT or BIG_DECIMAL node is
    // promoted to STRING, so it must be non-null in those cases.
    TypeCodesPega promotedPegaType = aNodeInfo.getPromotedPegaType();
    
    // The conversion is done from the original java type to the promoted java type.
    String[] convCode = getConversionCode(aNodeInfo, originalJavaType, promotedJavaType, promotedPegaType);

    return convCode;
  } // end getExpressionConversionCode()

  /**
   * Returns the prepend/append code that converts a reference to its promoted java type. Declarative rules and
   * declaratively invoked code use their own set of conversions.
   */
  static public String[] getReferenceConversionCode(PRNodeInfo aNodeInfo, FirstUseAssembler aFUAInstance)
  {
    // Read before any test so the branches below can compare source and target, though the
    // name-only and dot checks may return before either is used.
    TypeCodesJava originalJavaType = aNodeInfo.getJavaType();
    TypeCodesJava promotedJavaType = aNodeInfo.getPromotedJavaType();

    // Stays the shared empty pair unless a branch below picks a snippet.
    String[] conversionCodes = CONVCODE_NONE;
    // no conversion when the reference text ends with a '.'
    if (aNodeInfo.getText().indexOf('.') != aNodeInfo.getText().length() -1)
    {
      // Reached only when the first '.' in the text is not its last character. "Page.Prop" (first
      // dot 4, last index 8) and "Prop" (-1 against 3) pass. "Page." (4 against 4) does not. An
      // empty text (-1 against -1) also gets no conversion. A name-only value form then returns
      // the empty pair before the declarative check.
      if (aNodeInfo.getValueForm() == TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY)
      {
        return conversionCodes;
      }
      // Two parallel branches use separate cache-key prefixes: RC_ here, and RCDR_ for declarative
      // rules or declaratively invoked code, so each set keeps its own cached text. They differ in
      // the STRING_BUFFER append text, and only this branch changes the node's promoted type.
      if (!aFUAInstance.isDeclarativeRule() && !aFUAInstance.isDeclarativeInvoked())
      {
        if (promotedJavaType == TypeCodesJava.CLIPBOARD_PAGE)
        {
          // we want to do the conversion to string unless the target is
          // clipboardpage
          if (originalJavaType == TypeCodesJava.STRING)
          {
            // A STRING reference gets .toString() appended. The node's promoted Java type is then
            // set back to STRING, so later reads of getPromotedJavaType on this node see STRING
            // rather than CLIPBOARD_PAGE.
            conversionCodes = getConvEntry("RC_CP_S", "", ".toString()");
            // the reference is resolved to a string, so narrow the promoted
            // type as well
            aNodeInfo.setPromotedJavaType(originalJavaType);
            aNodeInfo.setPromotedPegaType(aNodeInfo.getPromotedPegaType());
          } else
          {
            // Any other original type, including none at all, gets .getPageValue() appended and
            // keeps its CLIPBOARD_PAGE promotion.
            conversionCodes = getConvEntry("RC_CP", "", ".getPageValue()");
          }
        } else if (promotedJavaType == TypeCodesJava.STRING_BUFFER)
        {
          // Wraps as new StringBuffer(ref.toString()). The declarative branch closes with just ")"
          // and passes the reference itself to the constructor.
          conversionCodes = getConvEntry("RC_SB", "new StringBuffer(", ".toString())");
        }
        else if (promotedJavaType == TypeCodesJava.LONG)
        {
          // Only INT and STRING sources get LONG code; any other original type promoted to LONG
          // keeps the empty pair. An int i becomes (long)i.
          if (originalJavaType == TypeCodesJava.INT)
          {
            // The INT and STRING sources each use their own cache key, so their text can differ.
            conversionCodes = getConvEntry("RC_LG_I", "(long)", "");
          } else if (originalJavaType == TypeCodesJava.STRING)
          {
            // Long.parseLong throws NumberFormatException at run time when the text is not a
            // decimal long, such as an empty string.
            conversionCodes = getConvEntry("RC_LG_S", "Long.parseLong(", ")");
          }
        }
      } else
      {
        // declarative rule or declaratively invoked code
        if (promotedJavaType == TypeCodesJava.CLIPBOARD_PAGE)
        {
          // we want to do the conversion to string unless the target is
          // clipboardpage
          if (originalJavaType == TypeCodesJava.STRING)
          {
            // Unlike the other branch, this case leaves the node's promoted type as
            // CLIPBOARD_PAGE.
            conversionCodes = getConvEntry("RCDR_CP_S", "", ".toString()");
          } else
          {
            conversionCodes = getConvEntry("RCDR_CP", "", ".getPageValue()");
          }
        } else if (promotedJavaType == TypeCodesJava.STRING_BUFFER)
        {
          // Passes the reference straight to the StringBuffer constructor, with no .toString()
          // call as in the RC_SB text.
          conversionCodes = getConvEntry("RCDR_SB", "new StringBuffer(", ")");
        }
        else if (promotedJavaType == TypeCodesJava.LONG)
        {
          if (originalJavaType == TypeCodesJava.INT)
          {
            conversionCodes = getConvEntry("RCDR_LG_I", "(long)", "");
          } else if (originalJavaType == TypeCodesJava.STRING)
          {
            // Same text as the RC_LG_S pair, but cached under its own RCDR_ key.
            conversionCodes = getConvEntry("RCDR_LG_S", "Long.parseLong(", ")");
          }
        }
      }
    }
    // Promoted types other than CLIPBOARD_PAGE, STRING_BUFFER and LONG fall through to the shared
    // empty pair.
    return conversionCodes;
  } // end getReferenceConversionCode()

  /**
   * Treats a parameter as a STRING source whatever the node's own Java type. Only CLIPBOARD_PAGE
   * and STRING_BUFFER targets produce code; every other promotion returns the empty pair. The keys
   * CC_S_CPAGE and CC_S_SB carry the same text that getConversionCode uses for STRING sources, so
   * both paths share one cached array per key.
   */
  static public String[] getParamConversionCode(PRNodeInfo aNodeInfo)
  {
    TypeCodesJava promotedJavaType = aNodeInfo.getPromotedJavaType();
    // parameters are always treated as strings
    TypeCodesJava originalJavaType = TypeCodesJava.STRING;
    
    String[] conversionCodes = CONVCODE_NONE;

    // Always true because of the assignment above.
    if (originalJavaType == TypeCodesJava.STRING)
    {
      // A parameter x promoted to CLIPBOARD_PAGE becomes tools.findPage(x).
      if (promotedJavaType == TypeCodesJava.CLIPBOARD_PAGE)
        conversionCodes = getConvEntry("CC_S_CPAGE", "tools.findPage(", ")");
      else if (promotedJavaType == TypeCodesJava.STRING_BUFFER)
        conversionCodes = getConvEntry("CC_S_SB", "new StringBuffer(", ")");
    }

    return conversionCodes;
  } // end getParamConversionCode()

  /**
   * Works as an if/else chain, first on the source Java type and then on the promoted Java type.
   * Pairs with no branch, including same-type pairs such as INT to INT, return CONVCODE_NONE. It
   * first finds a constant node, which changes two cases. Numeric constants promoted to
   * BIG_DECIMAL get no code. String or buffer constants promoted to BIG_DECIMAL have their own
   * promoted Java type rewritten.
   */
  private static String[] getConversionCode(PRNodeInfo aNodeInfo, TypeCodesJava aJavaType, TypeCodesJava aPromotedJavaType,
      TypeCodesPega aPromotedPegaType)
  {
    String[] convCode = CONVCODE_NONE;
    PRConstantNodeInfo constantNode = null;
    if (aNodeInfo instanceof PRExpressionNodeInfo)
    {
      // Only one level is inspected: an expression whose source is another expression is not
      // treated as a constant.
      PRNodeInfo childNode = ((PRExpressionNodeInfo) aNodeInfo).getSourceNode();
      if (childNode instanceof PRConstantNodeInfo)
      {
        constantNode = (PRConstantNodeInfo) childNode;
      }
    } else if (aNodeInfo instanceof PRConstantNodeInfo)
    {
      constantNode = (PRConstantNodeInfo) aNodeInfo;
    }

    // A boolean b promoted to STRING becomes String.valueOf(b). Its only other target is
    // STRING_BUFFER.
    if (aJavaType == TypeCodesJava.BOOLEAN)
    {
      if (aPromotedJavaType == TypeCodesJava.STRING)
        convCode = getConvEntry("CC_B_S", "String.valueOf(", ")");
      else if (aPromotedJavaType == TypeCodesJava.STRING_BUFFER)
        convCode = getConvEntry("CC_B_SB", "new StringBuffer(String.valueOf(", "))");
    } else if (aJavaType == TypeCodesJava.DOUBLE)
    {
      // A double d promoted to INT goes through FUAUtil.intValue(d) rather than a cast. Promoted
      // to BOOLEAN, it becomes (((d) != 0.0) ? true : false), so any non-zero value gives true.
      if (aPromotedJavaType == TypeCodesJava.INT)
        convCode = getConvEntry("CC_D_I", "FUAUtil.intValue(", ")");
      else if (aPromotedJavaType == TypeCodesJava.STRING_BUFFER)
        convCode = getConvEntry("CC_D_SB", "new StringBuffer( Double.toString(", "))");
      else if (aPromotedJavaType == TypeCodesJava.BIG_DECIMAL)
      {
        // constants get no conversion code here
        if (constantNode == null)
          convCode = getConvEntry("CC_D_BD", "BigDecimal.valueOf(", ")");
      } else if (aPromotedJavaType == TypeCodesJava.BOOLEAN)
        convCode = getConvEntry("CC_D_B", "(((", ") != 0.0) ? true : false)");
      else if (aPromotedJavaType == TypeCodesJava.STRING)
      {
        // a date or time promoted pega type gets the special doubleToPega
        // conversion
        if (aPromotedPegaType.isDateOrTimeLike())
        {
          // Builds a fresh array that is not cached, because the prepend text holds the promoted
          // type's property info name, which differs per TypeCodesPega type. StringUtils.concat
          // builds the prepend. It ends in a comma, so d becomes the last argument of doubleToPega
          // and index 1 closes the call.
          convCode = new String[2];
          convCode[0] = StringUtils.concat(PREPEND, "PRStringFormat.doubleToPega(", aPromotedPegaType.getPropertyInfoName(), ",");
          convCode[1] = ")";
        } else
        {
          // Types that are not date- or time-like get plain Double.toString(d).
          convCode = getConvEntry("CC_D_S", "Double.toString(", ")");
        }
      }
    } else if (aJavaType == TypeCodesJava.INT)
    {
      // An int i promoted to DOUBLE becomes (double)i. Promoted to BOOLEAN, it becomes (((i) != 0)
      // ? true : false). Promoted to BIG_DECIMAL, it becomes new BigDecimal(i) unless it is a
      // constant.
      if (aPromotedJavaType == TypeCodesJava.DOUBLE)
        convCode = getConvEntry("CC_I_D", "(double)", "");
      else if (aPromotedJavaType == TypeCodesJava.STRING_BUFFER)
        convCode = getConvEntry("CC_I_SB", "new StringBuffer( Integer.toString(", "))");
      else if (aPromotedJavaType == TypeCodesJava.BIG_DECIMAL)
      {
        // constants get no conversion code here
        if (constantNode == null)
          convCode = getConvEntry("CC_I_BD", "new BigDecimal(", ")");
      } else if (aPromotedJavaType == TypeCodesJava.BOOLEAN)
        convCode = getConvEntry("CC_I_B", "(((", ") != 0) ? true : false)");
      else if (aPromotedJavaType == TypeCodesJava.STRING)
      {
        // a date or time promoted pega type gets the special intToPega
        // conversion
        if (aPromotedPegaType.isDateOrTimeLike())
        {
          // Same uncached date or time form as the DOUBLE branch, calling intToPega instead.
          convCode = new String[2];
          convCode[0] = StringUtils.concat(PREPEND, "PRStringFormat.intToPega(", aPromotedPegaType.getPropertyInfoName(), ",");
          convCode[1] = ")";
        } else
        {
          convCode = getConvEntry("CC_I_S", "Integer.toString(", ")");
        }
      }
    } else if (aJavaType == TypeCodesJava.CLIPBOARD_PROPERTY)
    {
      // Property sources call a method on the property itself: p promoted to INT becomes
      // p.toInteger(). Any target not listed here, BIG_DECIMAL included, yields the empty pair.
      if (aPromotedJavaType == TypeCodesJava.BOOLEAN)
        convCode = getConvEntry("CC_CP_B", "", ".toBoolean()");
      else if (aPromotedJavaType == TypeCodesJava.DOUBLE)
        convCode = getConvEntry("CC_CP_D", "", ".toDouble()");
      else if (aPromotedJavaType == TypeCodesJava.INT)
        convCode = getConvEntry("CC_CP_I", "", ".toInteger()");
      else if (aPromotedJavaType == TypeCodesJava.STRING)
        convCode = getConvEntry("CC_CP_S", "", ".toString()");
      else if (aPromotedJavaType == TypeCodesJava.STRING_BUFFER)
        convCode = getConvEntry("CC_CP_SB", "new StringBuffer(", ".toString())");
    } else if (aJavaType == TypeCodesJava.OBJECT)
    {
      // Only STRING and STRING_BUFFER targets are handled. Both call toString on the object, so a
      // null object raises NullPointerException in the generated code at run time.
      if (aPromotedJavaType == TypeCodesJava.STRING)
        convCode = getConvEntry("CC_JO_S", "", ".toString()");
      else if (aPromotedJavaType == TypeCodesJava.STRING_BUFFER)
        convCode = getConvEntry("CC_JO_SB", "new StringBuffer(", ".toString())");
    } else if (aJavaType == TypeCodesJava.BIG_DECIMAL)
    {
      // BIG_DECIMAL targets DOUBLE, INT, BOOLEAN and STRING. BOOLEAN is written as
      // (!bd.equals(BigDecimal.ZERO)), so the result depends on that class's equals.
      if (aPromotedJavaType == TypeCodesJava.DOUBLE)
        convCode = getConvEntry("CC_BD_D", "", ".doubleValue()");
      else if (aPromotedJavaType == TypeCodesJava.INT)
        convCode = getConvEntry("CC_BD_I", "FUAUtil.intValue(", ")");
      else if (aPromotedJavaType == TypeCodesJava.BOOLEAN)
        convCode = getConvEntry("CC_BD_B", "(!", ".equals(BigDecimal.ZERO))");
      else if (aPromotedJavaType == TypeCodesJava.STRING)
      {
        // Date or time-like types again get an uncached call, bigDecimalToPega. Other types call
        // .format(-1, -1) on the value.
        if (aPromotedPegaType.isDateOrTimeLike())
        {
          convCode = new String[2];
          convCode[0] = StringUtils.concat(PREPEND, "PRStringFormat.bigDecimalToPega(", aPromotedPegaType.getPropertyInfoName(), ",");
          convCode[1] = ")";
        } else
        {
          convCode = getConvEntry("CC_BD_S", "", ".format(-1, -1)");
        }
      }
    } else if (aJavaType == TypeCodesJava.STRING_BUFFER)
    {
      // Buffer sources are turned into text with .toString() inside each parser call, so sb
      // promoted to INT becomes com.lanritec.belvarex.priv.FUAUtil.parseInt(sb.toString()).
      // CLIPBOARD_PROPERTY targets get the empty pair. For BIG_DECIMAL, the promoted TypeCodesPega
      // type picks the parser: DATETIME, DATE and TIMEOFDAY each have their own method taking pega
      // first, and anything else uses parseBigDecimal.
      if (aPromotedJavaType == TypeCodesJava.CLIPBOARD_PROPERTY)
      {
        // no conversion
      } else if (aPromotedJavaType == TypeCodesJava.BIG_DECIMAL)
      {
        // date and time promoted pega types are parsed as such
        if (aPromotedPegaType == TypeCodesPega.DATETIME)
          convCode = getConvEntry("CC_SB_BD_DT", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsDateTime(pega, ", ".toString())");
        else if (aPromotedPegaType == TypeCodesPega.DATE)
          convCode = getConvEntry("CC_SB_BD_DATE", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsDate(pega, ", ".toString())");
        else if (aPromotedPegaType == TypeCodesPega.TIMEOFDAY)
          convCode = getConvEntry("CC_SB_BD_TOD", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsTime(pega, ", ".toString())");
        else
          convCode = getConvEntry("CC_SB_BD", "com.lanritec.belvarex.priv.FUAUtil.parseBigDecimal(", ".toString())");
        // if the node is a constant, remember that we promoted the type from
        // bigDecimal to string so that we don't create a BigDecimal constant
        // later on.
        if (constantNode != null && convCode[0].length() > 0)
          constantNode.setPromotedJavaType(TypeCodesJava.STRING_BUFFER);
      } else if (aPromotedJavaType == TypeCodesJava.BOOLEAN)
        convCode = getConvEntry("CC_SB_B", "tools.interpretBoolean(", ".toString())");
      else if (aPromotedJavaType == TypeCodesJava.DOUBLE)
        convCode = getConvEntry("CC_SB_D", "com.lanritec.belvarex.priv.FUAUtil.parseDouble(", ".toString())");
      else if (aPromotedJavaType == TypeCodesJava.INT)
        convCode = getConvEntry("CC_SB_I", "com.lanritec.belvarex.priv.FUAUtil.parseInt(", ".toString())");
      else if (aPromotedJavaType == TypeCodesJava.STRING)
        convCode = getConvEntry("CC_SB_S", "", ".toString()");
    } else if (aJavaType == TypeCodesJava.STRING)
    {
      // Mirrors the STRING_BUFFER branch without the .toString() calls, and adds a CLIPBOARD_PAGE
      // target through tools.findPage under the key that getParamConversionCode also uses. When
      // the node is a string constant promoted to BIG_DECIMAL, the constant's promoted Java type
      // is set to STRING once code has been chosen.
      if (aPromotedJavaType == TypeCodesJava.CLIPBOARD_PAGE)
        convCode = getConvEntry("CC_S_CPAGE", "tools.findPage(", ")");
      else if (aPromotedJavaType == TypeCodesJava.CLIPBOARD_PROPERTY)
      {
        // doing nothing
      } else if (aPromotedJavaType == TypeCodesJava.BIG_DECIMAL)
      {
        // date and time promoted pega types are parsed as such
        if (aPromotedPegaType == TypeCodesPega.DATETIME)
          convCode = getConvEntry("CC_S_BD_DT", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsDateTime(pega, ", ")");
        else if (aPromotedPegaType == TypeCodesPega.DATE)
          convCode = getConvEntry("CC_S_BD_DATE", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsDate(pega, ", ")");
        else if (aPromotedPegaType == TypeCodesPega.TIMEOFDAY)
          convCode = getConvEntry("CC_S_BD_TOD", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsTime(pega, ", ")");
        else
          convCode = getConvEntry("CC_S_BD", "com.lanritec.belvarex.priv.FUAUtil.parseBigDecimal(", ")");
        // if the node is a constant, remember that we promoted the type from
        // bigDecimal to string so that we don't create a BigDecimal constant
        // later on.
        if (constantNode != null && convCode[0].length() > 0)
          constantNode.setPromotedJavaType(TypeCodesJava.STRING);
      } else if (aPromotedJavaType == TypeCodesJava.BOOLEAN)
        convCode = getConvEntry("CC_S_B", "tools.interpretBoolean(", ")");
      else if (aPromotedJavaType == TypeCodesJava.DOUBLE)
        convCode = getConvEntry("CC_S_D", "com.lanritec.belvarex.priv.FUAUtil.parseDouble(", ")");
      else if (aPromotedJavaType == TypeCodesJava.INT)
        convCode = getConvEntry("CC_S_I", "com.lanritec.belvarex.priv.FUAUtil.parseInt(", ")");
      else if (aPromotedJavaType == TypeCodesJava.STRING_BUFFER)
        convCode = getConvEntry("CC_S_SB", "new StringBuffer(", ")");
    } else if (aJavaType == TypeCodesJava.CHAR)
    {
      // Only CHAR to STRING is handled: c becomes String.valueOf(c).
      if (aPromotedJavaType == TypeCodesJava.STRING)
        convCode = getConvEntry("CC_C_S", "String.valueOf(", ")");
    } 
    else
    {
      // always leave an empty append code for any other type
      convCode[1] = "";
    }
    // Source types with no branch above, such as LONG or CLIPBOARD_PAGE, come back as the empty
    // pair.
    return convCode;
  } // end getConversionCode()

  /**
   * Returns the Java text for one arithmetic operator. It is chosen by the operator token and by
   * the promoted Java type of the first child only; the second operand's type is not read. Plain
   * types get the infix symbol, for example + for plus. BIG_DECIMAL gets the opening of a method
   * call such as .add(, so the closing parenthesis has to be written after the right operand. Any
   * other token value returns the empty string.
   */
  public static String getOperatorCode(int oOperator, AST operatorRootedTree)
  {
    // we must get a PRNodeInfo from the first child of this operator's subtree
    PRAbstractSyntaxTree aOperandNode = (PRAbstractSyntaxTree) operatorRootedTree.getFirstChild();
    TypeCodesJava javaType = aOperandNode.getPRNodeInfo().getPromotedJavaType();
    boolean isBigDecimal = (javaType == TypeCodesJava.BIG_DECIMAL);
    // Stays empty when the switch matches no case.
    String operatorCode = "";

    switch (oOperator)
    {

      case 43: // plus
        if (isBigDecimal)
          operatorCode = ".add(";
        else
          operatorCode = "+";
        break;
      case 44: // minus
        if (isBigDecimal)
          operatorCode = ".subtract(";
        else
          operatorCode = "-";
        break;
      case 45: // multiply
        if (isBigDecimal)
          operatorCode = ".multiply(";
        else
          operatorCode = "*";
        break;

      // Unlike the other BIG_DECIMAL texts, this one has no leading dot, so it is a static call
      // that cannot just follow the left operand as .add( does.
      case 46: // divide
        if (isBigDecimal)
          operatorCode = "com.lanritec.belvarex.priv.FUAUtil.divide(";
        else
          operatorCode = "/";
        break;

      case 47: // modulo
        if (isBigDecimal)
          operatorCode = ".remainder(";
        else
          operatorCode = "%";
        break;
    }
    // Returns one of the ten fixed texts, or the empty string.
    return operatorCode;
  }

  /**
   * gets the conversion code entry. If not found, creates the code and adds it to the conversion code table and returns
   * the new entry
   */
  private static String[] getConvEntry(String aKey, String prepend, String append)
  {
    // Looks up the key in the Hashtable. The first caller's text is stored for the key, and later
    // calls with different text still get the stored pair, so each key must always be used with
    // the same prepend and append.
    String[] convCode = (String[]) gConvCodes.get(aKey);
    if (convCode == null)
    {
      // get and put are each synchronized, but not as one step. Two threads that miss at once both
      // build an array, and the later put replaces the earlier one; with fixed text per key, both
      // arrays hold the same strings.
      convCode = new String[2];
      convCode[PREPEND] = prepend;
      convCode[APPEND] = append;
      gConvCodes.put(aKey, convCode);
    }
    // Returns the cached array itself, shared by every caller of that key, so callers must not
    // write into it.
    return convCode;
  }
}
