/*
 * Turns a parsed expression into IL whose type matches the promoted type codes carried by its node
 * info, wrapping it in ILTypeConvert nodes or field reads as needed. convertIfNeeded first tries
 * named conversion codes, then sends date- or time-like promotions down a separate path. Both
 * paths can end in applyNonDatePromotions, which tries a cell-style promotion before mapping the
 * promoted Java code to an IL type and, where needed, placing a scalar conversion under the Java
 * one. applyExpressionPromotions reuses that path when an outer expression's Java code differs
 * from its inner one. No per-call state is kept.
 */
package com.lanritec.belvarex.generation.internal.assembly.il.nodes;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesValueForm;
import com.lanritec.belvarex.generation.internal.assembly.il.CellWrapper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILIdentifierText;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.types.DefaultActionTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

import java.util.Arrays;

/**
 * This factory attempts to determine whether there is a "standard" type
 * promotion that can be applied to a given expression, based upon type codes
 * found in the PRNodeInfo.
 */
public class ILTypeConvertFactory {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Named conversion codes take priority over type codes. The result may be the source expression
   * itself when no conversion applies.
   */
  public ILExpression convertIfNeeded(PRNodeInfo el, ILExpression source,
      Dictionary dictionary, ILPageDirectory pageDirectory) {

    ILExpression result =
        checkForNonConversionCasesByCode(el.getConversionName(), source, dictionary, pageDirectory);

    if (result == null) {
      TypeCodesPegaImpl promotedPega = el.getPromotedPegaType();

      // A missing promoted type code is allowed only for operator nodes, whose expression is
      // returned untouched; any other node kind is an error.
      if (promotedPega == null) {
        if (el instanceof PROperatorNodeInfo) {
          return source;
        } else {
          throw new IllegalStateException("EL is missing base Pega type information");
        }
      }

      // The date path may still fall through to applyNonDatePromotions, but with the intermediate
      // scalar layer disabled.
      if (promotedPega.isDateOrTimeLike()) {
        result = applyDateConversions(el, source);
      } else {
        result = applyNonDatePromotions(el, source, true);
      }
    }
    return result;
  }


  /**
   * considerPega decides whether an intermediate scalar conversion may sit under the Java-derived
   * one. The date path and the expression path both pass false.
   */
  private ILExpression applyNonDatePromotions(PRNodeInfo el, ILExpression source,
      boolean considerPega) {
    // A non-null result here means a cell, list or group promotion already applied and the Java
    // mapping is skipped. Null means fall through.
    ILExpression result = checkForCellPromotion(el, source);

    if (result == null) {
      TypeCodesJavaImpl promotedJava = el.getPromotedJavaType();

      ILType sourceType = source.getType();
      // For page, property collection, public API, UNKNOWN or VOID codes this returns the source
      // type itself, so the expression comes back unchanged at the else branch.
      ILType javaType = checkForJavaPromotion(sourceType, promotedJava);

      if (!sourceType.equals(javaType)) {
        ILType pegaType = checkForScalarPegaPromotions(el.getPromotedPegaType());

        // Example: a TEXT source whose promoted Java code is INT and promoted type code is DECIMAL
        // gives javaType INTEGER and pegaType DECIMAL. Both differ from each other and from the
        // source, so the result is convert(INTEGER, convert(DECIMAL, source)).
        if (considerPega && pegaType != null && !pegaType.equals(javaType)
            && !sourceType.equals(pegaType)) {
          // Conversion to a scalar type; the promoted pega type is not the pega base type of the
          // expression

          if ((!(source instanceof ILConstant)) || (sourceType != ILScalar.DOUBLE) || (pegaType != ILScalar.DECIMAL)) {
            // Reached unless the source is a DOUBLE-typed ILConstant whose intermediate target
            // would be DECIMAL.
            result =
                new ILTypeConvert(javaType, new ILTypeConvert(pegaType, source));

          } else {
            // Double constants promoted to decimal skip the intermediate pega conversion
            result = new ILTypeConvert(javaType, source);
          }

        } else {
          // Used when no scalar layer is allowed, none is known, it equals the Java target, or the
          // source already has it.
          result = new ILTypeConvert(javaType, source);

        }
      } else {
        result = source;
      }
    }

    return result;
  }

  /**
   * @param promoted
   * @return the IL scalar type for this promoted type, or null.
   */
  protected ILType checkForScalarPegaPromotions(TypeCodesPegaImpl promoted) {
    // Compares by identity. Any code not listed, including null, yields null, which callers read
    // as "no scalar layer". Several text-like codes all collapse onto TEXT.
    ILType ilType = null;

    if (promoted == TypeCodesPegaImpl.AMOUNT) {
      ilType = ILScalar.TEXT;
    } else if (promoted == TypeCodesPegaImpl.DATE) {
      ilType = ILScalar.DATE;
    } else if (promoted == TypeCodesPegaImpl.DATETIME) {
      ilType = ILScalar.DATETIME;
    } else if (promoted == TypeCodesPegaImpl.DECIMAL) {
      ilType = ILScalar.DECIMAL;
    } else if (promoted == TypeCodesPegaImpl.DOUBLE) {
      ilType = ILScalar.DOUBLE;
    } else if (promoted == TypeCodesPegaImpl.FREEFORM) {
      ilType = ILScalar.TEXT;
    } else if (promoted == TypeCodesPegaImpl.IDENTIFIER) {
      ilType = ILScalar.TEXT;
    } else if (promoted == TypeCodesPegaImpl.IDSTRING) {
      ilType = ILScalar.TEXT;
    } else if (promoted == TypeCodesPegaImpl.INTEGER) {
      ilType = ILScalar.INTEGER;
    } else if (promoted == TypeCodesPegaImpl.LONG) {
      // Longs are treated as integers
      ilType = ILScalar.INTEGER;
    } else if (promoted == TypeCodesPegaImpl.PASSWORD) {
      ilType = ILScalar.TEXT;
    } else if (promoted == TypeCodesPegaImpl.TEXT) {
      ilType = ILScalar.TEXT;
    } else if (promoted == TypeCodesPegaImpl.TEXTENCRYPTED) {
      ilType = ILScalar.TEXT;
    } else if (promoted == TypeCodesPegaImpl.TIMEOFDAY) {
      ilType = ILScalar.TIMEOFDAY;
    } else if (promoted == TypeCodesPegaImpl.TRUEFALSE) {
      ilType = ILScalar.TRUEFALSE;
    }
    return ilType;
  }

  /**
   * Returns the IL type the promoted Java code demands, or the source type when that code only
   * accepts its own kind of value. Throws on a mismatch, on CLIPBOARD_PROPERTY or
   * STREAMBUILDER_TOOLS, and on null or any unlisted code.
   */
  private ILType checkForJavaPromotion(ILType sourceType, TypeCodesJavaImpl promoted) {
    ILType target;

    if (promoted == TypeCodesJavaImpl.STRING) {
      target = ILScalar.TEXT;
    } else if (promoted == TypeCodesJavaImpl.BIG_DECIMAL) {
      target = ILScalar.DECIMAL;
    } else if (promoted == TypeCodesJavaImpl.BOOLEAN) {
      target = ILScalar.TRUEFALSE;
    } else if (promoted == TypeCodesJavaImpl.CHAR) {
      target = ILScalar.CHARACTER;
    } else if (promoted == TypeCodesJavaImpl.CLIPBOARD_PAGE) {
      // Any page record type passes through as is; a non-page source cannot become a page here.
      if (sourceType instanceof ILPageRecordType) {
        return sourceType;
      }

      throw new SemanticAnalysisException(
          "Cannot convert from type " + sourceType + " to type " + promoted);
    } else if (promoted == TypeCodesJavaImpl.CLIPBOARD_PROPERTY) {
      // Cell promotions are handled elsewhere; this should not be reached
      throw new IllegalArgumentException(
          "Cannot apply this method to CLIPBOARD_PROPERTY promotions");
    } else if (promoted == TypeCodesJavaImpl.CLIPBOARD_PROPERTY_COLLECTION) {
      if (PlatformRecords.CLIPBOARDPROPERTYCOLLECTION.equals(sourceType)) {
        return sourceType;
      }
      throw new SemanticAnalysisException(
          "Cannot convert from type " + sourceType + " to type " + promoted);
    } else if (promoted == TypeCodesJavaImpl.DATE) {
      target = PlatformRecords.DATE_RECORD;
    } else if (promoted == TypeCodesJavaImpl.DOUBLE) {
      target = ILScalar.DOUBLE;
    } else if (promoted == TypeCodesJavaImpl.INT) {
      target = ILScalar.INTEGER;
    } else if (promoted == TypeCodesJavaImpl.LONG) {
      target = ILScalar.INTEGER;
    } else if (promoted == TypeCodesJavaImpl.OBJECT) {
      target = ILValueType.VALUE;
    } else if (promoted == TypeCodesJavaImpl.PUBLIC_API) {
      if (PlatformRecords.PUBLIC_API.equals(sourceType)) {
        return sourceType;
      }
      throw new SemanticAnalysisException(
          "Cannot convert from type " + sourceType + " to type " + promoted);
    } else if (promoted == TypeCodesJavaImpl.STREAMBUILDER_TOOLS) {
      throw new UnsupportedOperationException("Type " + promoted + " is not yet supported");
    } else if (promoted == TypeCodesJavaImpl.STRING_BUFFER) {
      // Unlike the other record codes, a non-buffer source is converted to the buffer record
      // rather than rejected.
      if (PlatformRecords.STRING_BUFFER.equals(sourceType)) {
        return sourceType;
      }

      target = PlatformRecords.STRING_BUFFER;
    } else if (promoted == TypeCodesJavaImpl.UNKNOWN) {
      // UNKNOWN and VOID impose no target, so the caller sees equal types and keeps the source.
      return sourceType;
    } else if (promoted == TypeCodesJavaImpl.VOID) {
      return sourceType;
    } else {
      throw new IllegalStateException("Invalid Java type code: " + promoted);
    }
    return target;
  }

  /**
   * Applies only for the two reference value forms or a CLIPBOARD_PROPERTY Java promotion;
   * otherwise it returns null. The visitor dispatches on the source's IL type: cell, list and
   * group types may have their element type retyped, and every other type reaches handle.
   */
  private ILExpression checkForCellPromotion(PRNodeInfo el, final ILExpression source) {
    TypeCodesValueForm valueForm = el.getValueForm();

    if ((valueForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
        || (valueForm == TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY)
        || (el.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY)) {
      return source.getType().accept(new DefaultActionTypeVisitor<ILExpression>() {

        @Override
        protected ILExpression handle(ILType type) {
          // For a non-container type, only a CLIPBOARD_PROPERTY promotion gives a result.
          // Reference value forms return null here so the caller continues with the Java mapping.
          if (el.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY) {
            // Type is scalar - either apply wrapper (in case of clipboard
            // property), or deref
            ILExpression cell = source.accept(new CellWrapper());
            // The cast relies on CellWrapper producing a cell-record-typed expression. Its "value"
            // field type is what gets compared against the promoted type code.
            ILType cellValueType =
                ((ILCellRecordType) cell.getType()).resolve("value");

            ILType pegaType = checkForPegaPromotionsInValueType(cellValueType);
            if (pegaType != null) {
              // Example: a cell whose value is INTEGER with promoted type code DECIMAL becomes a
              // conversion to CELL parameterised by DECIMAL bound to type variable "X".
              return new ILTypeConvert(
                  ILCellRecordType.CELL
                      .construct(Arrays.asList(ILTypeVariable.typeVar(pegaType, "X"))),
                  cell);
            }
            return cell;
          }
          return null;
        }

        @Override
        public ILExpression visit(ILCellRecordType cellRecordType) {
          // Cell, list and group visits return the source when nothing needs retyping. Such
          // containers therefore never reach the Java mapping once this method applies.
          ILType cellValueType = cellRecordType.resolve("value");
          ILType pegaType = checkForPegaPromotionsInValueType(cellValueType);
          if (pegaType != null) {
            return new ILTypeConvert(
                ILCellRecordType.CELL.construct(Arrays.asList(ILTypeVariable.typeVar(pegaType, "X"))),
                source);
          }

          // No conversion necessary
          return source;
        }

        @Override
        public ILExpression visit(ILListType listRecordType) {
          ILType listValueType = listRecordType.getValueType();
          ILType pegaType = checkForPegaPromotionsInValueType(listValueType);
          if (pegaType != null) {
            return new ILTypeConvert(
                ILListType.LIST.construct(Arrays.asList(ILTypeVariable.typeVar(pegaType, "X"))),
                source);
          }

          // No conversion necessary
          return source;
        }

        @Override
        public ILExpression visit(ILGroupType groupRecordType) {
          ILType groupValueType = groupRecordType.getValueType();
          ILType pegaType = checkForPegaPromotionsInValueType(groupValueType);
          if (pegaType != null) {
            return new ILTypeConvert(
                ILGroupType.GROUP.construct(Arrays.asList(ILTypeVariable.typeVar(pegaType, "X"))),
                source);
          }

          // No conversion necessary
          return source;
        }

        // Only a CLIPBOARD_PROPERTY promotion retypes contents. Under the two reference value
        // forms alone this returns null, leaving containers unchanged.
        private ILType checkForPegaPromotionsInValueType(ILType sourceValueType) {
          if (el.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY) {
            ILType pegaType = checkForScalarPegaPromotions(el.getPromotedPegaType());

            if (pegaType != null && !pegaType.equals(sourceValueType)) {
              return pegaType;
            }
          }
          return null;
        }
      });
    }
    return null;
  }

  /**
   * Java codes are compared by identity. On a match the source is returned; otherwise the outer
   * node's codes drive a non-date promotion without the scalar layer.
   */
  public ILExpression applyExpressionPromotions(PRExpressionNodeInfo outer, PRNodeInfo inner,
      ILExpression source) {

    if (inner.getPromotedJavaType() != outer.getPromotedJavaType()) {
      return applyNonDatePromotions(outer, source, false);
    }

    return source;
  }

  /**
   * Returns null for a null code or any code not listed, meaning no named conversion applies.
   * Otherwise it returns a replacement expression or throws.
   */
  private ILExpression checkForNonConversionCasesByCode(String conversionCode, ILExpression source,
      Dictionary dictionary, ILPageDirectory pageDirectory) {
    if (conversionCode != null) {
      switch (conversionCode) {
        case "CC_BigDecimal_String":
          // Date and time scalars are first turned into DECIMAL, so the TEXT conversion starts
          // from a decimal value.
          return new ILTypeConvert(ILScalar.TEXT, applyWrongDecimalConvertsToSatisfyEL(source));

        case "CC_ClipboardProperty_Date":
          return readCellValueAsType(source, PlatformRecords.DATE_RECORD);

        case "CC_ClipboardProperty_String":
          return readCellValueAsType(source, ILScalar.TEXT);

        case "CC_ClipboardProperty_boolean":
          return readCellValueAsType(source, ILScalar.TRUEFALSE);

        case "CC_ClipboardProperty_double":
          return readCellValueAsType(source, ILScalar.DOUBLE);

        case "CC_ClipboardProperty_int":
          return readCellValueAsType(source, ILScalar.INTEGER);

        case "CC_ClipboardProperty_StringBuffer":
          throw new SemanticAnalysisException("Cannot convert from Cell<?> to STRING_BUFFER");

        case "CC_String_ClipboardPage":
        case "PC_String_ClipboardPage":
          // Both codes read the source through the page directory as a page of any class known to
          // the dictionary, forcing the legacy find-page hint.
          return new ILFieldAccess(ILPageRecordType.createAnyType(dictionary), pageDirectory,
              source, false, ILExpression.CompilerHints.FORCE_LEGACY_FINDPAGE);

        case "RC_ClipboardPage_String":
          throw new SemanticAnalysisException(
              "Conversion from PAGE to TEXT is not supported; it results in malformed expressions");

        case "RC_ClipboardPage":
          // The source must already be page-typed and is returned unchanged; nothing is converted.
          if (!(source.getType() instanceof ILPageRecordType)) {
            throw new SemanticAnalysisException(
                "Illegal conversion from a non-PAGE reference to PAGE");
          }
          return source;
      }
    }
    return null;
  }

  /**
   * Adds a date, datetime or time-of-day conversion when the promoted type code calls for one. It
   * then maps to the Java target unless that target is BIG_DECIMAL.
   */
  private ILExpression applyDateConversions(PRNodeInfo el, ILExpression source) {
    TypeCodesPegaImpl promotedPega = el.getPromotedPegaType();
    TypeCodesPegaImpl basePega = el.getPegaType();

    TypeCodesJavaImpl promotedJava = el.getPromotedJavaType();
    TypeCodesJavaImpl baseJava = el.getJavaType();

    ILType sourceType = source.getType();

    // Example: Java codes match, the source is TEXT, and base DATE is promoted to DATETIME. Both
    // codes are date-like and differ, so conversion proceeds. With base TEXT promoted to DATE it
    // is skipped. A DECIMAL source always proceeds.
    boolean noConversionNecessary =
        ((promotedJava == baseJava) && (sourceType != ILScalar.DECIMAL)
            && ((basePega.equals(promotedPega)) || (!basePega.isDateOrTimeLike())
                || (!promotedPega.isDateOrTimeLike())));

    if (noConversionNecessary) {
      return source;
    }

    // At most one date scalar conversion is added, and only when the source lacks that exact
    // scalar. Other date-like codes add nothing here.
    if ((promotedPega == TypeCodesPegaImpl.DATE) && (sourceType != ILScalar.DATE)) {
      source = new ILTypeConvert(ILScalar.DATE, source);
    } else if ((promotedPega == TypeCodesPegaImpl.DATETIME) && (sourceType != ILScalar.DATETIME)) {
      source = new ILTypeConvert(ILScalar.DATETIME, source);
    } else if ((promotedPega == TypeCodesPegaImpl.TIMEOFDAY) && (sourceType != ILScalar.TIMEOFDAY)) {
      source = new ILTypeConvert(ILScalar.TIMEOFDAY, source);
    }

    // Decimal targets keep the date conversion as is
    if (promotedJava != TypeCodesJavaImpl.BIG_DECIMAL) {
      // Example: promoted DATE with Java STRING on a TEXT source gives convert(TEXT, convert(DATE,
      // source)), since the scalar layer is off.
      source = applyNonDatePromotions(el, source, false);
    }

    return source;
  }

  /**
   * Casts the source type to ILScalar, so callers must pass a scalar-typed expression. Scalars
   * that are not date or time pass through unchanged.
   */
  private ILExpression applyWrongDecimalConvertsToSatisfyEL(ILExpression source) {
    ILScalar type = (ILScalar) source.getType();

    if (type.isDateOrTimeType()) {
      return new ILTypeConvert(ILScalar.DECIMAL, source);
    }
    return source;
  }

  /**
   * Reads the cell's "value" field and converts it only when its type differs from the requested
   * one. Example: an INTEGER value requested as TEXT becomes convert(TEXT, value read).
   */
  private ILExpression readCellValueAsType(ILExpression cell, ILType type) {
    if (!(cell.getType() instanceof ILCellRecordType)) {
      throw new SemanticAnalysisException(
          "Cannot type convert from a ClipboardProperty when not using a Cell.");
    }

    ILCellRecordType cellType = (ILCellRecordType) cell.getType();
    ILExpression result = new ILFieldAccess(cellType.resolve("value"), cell,
        new ILIdentifierText("value"), false);

    if (!result.getType().equals(type)) {
      result = new ILTypeConvert(type, result);
    }
    return result;
  }

}
