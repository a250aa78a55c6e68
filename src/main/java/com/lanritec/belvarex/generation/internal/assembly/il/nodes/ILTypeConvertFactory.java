/*
 * Picks the intermediate-language conversion that wraps a source expression so its type matches
 * the promoted types recorded on a parsed EL node. convertIfNeeded first tries named conversion
 * codes, which turn into page lookups, cell field reads or errors. If none matches, date- or
 * time-like promoted TypeCodesPegaImpl codes go through applyDateConversions and the rest go
 * through applyNonDatePromotions. That path tries cell, list and group wrapping before mapping the
 * promoted Java type code to an IL type. Conversions are built as nested ILTypeConvert nodes, so a
 * TypeCodesPegaImpl-based convert may sit beneath an outer Java-type convert. The class holds no
 * state beyond a registered version string.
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
import com.lanritec.platform.codegeneration.il.nodes.ILExpression.CompilerHints;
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

public class ILTypeConvertFactory {
  /**
   * Registered with ModuleVersion when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * If the supplied source differs from the target types denoted by the EL, then a conversion will
   * be applied so as to coerce into the correct return type. If no promotions are necessary, then
   * the supplied source will be returned unchanged.
   *
   * @param el EL being evaluated
   * @param source The expression to be converted if necessary
   * @return Expression with promotions applied if necessary
   */
  public ILExpression convertIfNeeded(
      PRNodeInfo el,
      ILExpression source,
      Dictionary dictionary,
      ILPageDirectory pageDirectory) {
    // Named conversion codes take precedence over type-based promotion; a null result means no
    // named case matched.
    ILExpression result =
        checkForNonConversionCasesByCode(el.getConversionName(), source, dictionary, pageDirectory);

    if (result == null) {
      TypeCodesPegaImpl promotedPegaType = el.getPromotedPegaType();
      // Operator nodes may lack a promoted TypeCodesPegaImpl code and then pass through unchanged;
      // any other node kind without one is treated as malformed.
      if (promotedPegaType == null) {
        if (el instanceof PROperatorNodeInfo) {
          return source;
        } else {
          throw new IllegalStateException("EL is missing base Pega type information");
        }
      }

      // For example, a promoted DATE or DATETIME code is routed to the date path, while TEXT or
      // INTEGER goes to the non-date path with the two-step conversion allowed.
      if (promotedPegaType.isDateOrTimeLike()) {
        result = applyDateConversions(el, source);
      } else {
        result = applyNonDatePromotions(el, source, true);
      }
    }

    return result;
  }

  /**
   * Tries cell, list and group promotion first. Otherwise it maps the promoted Java type code to
   * an IL type and wraps the source in one ILTypeConvert, or in two when considerPega is true and
   * the TypeCodesPegaImpl mapping gives a distinct intermediate scalar.
   */
  private ILExpression applyNonDatePromotions(
      PRNodeInfo el, ILExpression source, boolean considerPega) {
    ILExpression result = checkForCellPromotion(el, source);

    if (result == null) {
      TypeCodesJavaImpl promotedJavaType = el.getPromotedJavaType();
      ILType sourceType = source.getType();

      ILType javaType = checkForJavaPromotion(sourceType, promotedJavaType);
      // UNKNOWN, VOID and the record-like codes that accept the source's own type return
      // sourceType itself, so they always land here and leave the source untouched.
      if (sourceType.equals(javaType)) {
        return source;
      } else {
        ILType pegaType = checkForScalarPegaPromotions(el.getPromotedPegaType());

        // For example, with promoted Java DOUBLE, promoted DECIMAL and a TEXT source, this builds
        // TEXT to DECIMAL to DOUBLE. A DOUBLE constant facing a DECIMAL intermediate skips that
        // middle step and is converted straight to the Java type.
        if (considerPega
            && pegaType != null
            && !pegaType.equals(javaType)
            && !sourceType.equals(pegaType)
            && !(source instanceof ILConstant
                && sourceType == ILScalar.DOUBLE
                && pegaType == ILScalar.DECIMAL)) {
          result =
              new ILTypeConvert(
                  javaType,
                  new ILTypeConvert(pegaType, source, new CompilerHints[] {}),
                  new CompilerHints[] {});
        } else {
          result = new ILTypeConvert(javaType, source, new CompilerHints[] {});
        }
      }
    }

    return result;
  }

  /**
   * Maps a TypeCodesPegaImpl code to a scalar IL type. AMOUNT and all text-like codes become TEXT,
   * and INTEGER and LONG both become INTEGER. Any other code, including null, yields null, which
   * callers read as no intermediate conversion. The anonymous visitor in checkForCellPromotion
   * also uses this mapping.
   */
  protected ILType checkForScalarPegaPromotions(TypeCodesPegaImpl pegaType) {
    ILType ilType = null;

    if (pegaType == TypeCodesPegaImpl.AMOUNT) {
      ilType = ILScalar.TEXT;
    } else if (pegaType == TypeCodesPegaImpl.DATE) {
      ilType = ILScalar.DATE;
    } else if (pegaType == TypeCodesPegaImpl.DATETIME) {
      ilType = ILScalar.DATETIME;
    } else if (pegaType == TypeCodesPegaImpl.DECIMAL) {
      ilType = ILScalar.DECIMAL;
    } else if (pegaType == TypeCodesPegaImpl.DOUBLE) {
      ilType = ILScalar.DOUBLE;
    } else if (pegaType == TypeCodesPegaImpl.FREEFORM) {
      ilType = ILScalar.TEXT;
    } else if (pegaType == TypeCodesPegaImpl.IDENTIFIER) {
      ilType = ILScalar.TEXT;
    } else if (pegaType == TypeCodesPegaImpl.IDSTRING) {
      ilType = ILScalar.TEXT;
    } else if (pegaType == TypeCodesPegaImpl.INTEGER) {
      ilType = ILScalar.INTEGER;
    } else if (pegaType == TypeCodesPegaImpl.LONG) {
      ilType = ILScalar.INTEGER;
    } else if (pegaType == TypeCodesPegaImpl.PASSWORD) {
      ilType = ILScalar.TEXT;
    } else if (pegaType == TypeCodesPegaImpl.TEXT) {
      ilType = ILScalar.TEXT;
    } else if (pegaType == TypeCodesPegaImpl.TEXTENCRYPTED) {
      ilType = ILScalar.TEXT;
    } else if (pegaType == TypeCodesPegaImpl.TIMEOFDAY) {
      ilType = ILScalar.TIMEOFDAY;
    } else if (pegaType == TypeCodesPegaImpl.TRUEFALSE) {
      ilType = ILScalar.TRUEFALSE;
    }

    return ilType;
  }

  /**
   * Maps a TypeCodesJavaImpl code to the IL target type. Page, property-collection and public-API
   * codes only accept a source already of the matching type and otherwise raise
   * SemanticAnalysisException. CLIPBOARD_PROPERTY is rejected here; applyNonDatePromotions reaches
   * this method only after checkForCellPromotion has returned null.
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
      if (sourceType instanceof ILPageRecordType) {
        return sourceType;
      } else {
        throw new SemanticAnalysisException(
            "Cannot convert from type " + sourceType + " to type " + promoted);
      }
    } else if (promoted == TypeCodesJavaImpl.CLIPBOARD_PROPERTY) {
      throw new IllegalArgumentException(
          "Cannot apply this method to CLIPBOARD_PROPERTY promotions");
    } else if (promoted == TypeCodesJavaImpl.CLIPBOARD_PROPERTY_COLLECTION) {
      if (PlatformRecords.CLIPBOARDPROPERTYCOLLECTION.equals(sourceType)) {
        return sourceType;
      } else {
        throw new SemanticAnalysisException(
            "Cannot convert from type " + sourceType + " to type " + promoted);
      }
    } else if (promoted == TypeCodesJavaImpl.DATE) {
      // A Java date maps to the DATE_RECORD platform record, not to the DATE scalar.
      target = PlatformRecords.DATE_RECORD;
    } else if (promoted == TypeCodesJavaImpl.DOUBLE) {
      target = ILScalar.DOUBLE;
    } else if (promoted == TypeCodesJavaImpl.INT) {
      target = ILScalar.INTEGER;
    } else if (promoted == TypeCodesJavaImpl.LONG) {
      // INT and LONG share the single INTEGER scalar, so their range difference is not kept in the
      // IL type.
      target = ILScalar.INTEGER;
    } else if (promoted == TypeCodesJavaImpl.OBJECT) {
      target = ILValueType.VALUE;
    } else if (promoted == TypeCodesJavaImpl.PUBLIC_API) {
      if (PlatformRecords.PUBLIC_API.equals(sourceType)) {
        return sourceType;
      } else {
        throw new SemanticAnalysisException(
            "Cannot convert from type " + sourceType + " to type " + promoted);
      }
    } else if (promoted == TypeCodesJavaImpl.STREAMBUILDER_TOOLS) {
      throw new UnsupportedOperationException("Type " + promoted + " is not yet supported");
    } else if (promoted == TypeCodesJavaImpl.STRING_BUFFER) {
      // A source that is already a STRING_BUFFER record is kept; any other source gets a convert
      // into that record type.
      if (PlatformRecords.STRING_BUFFER.equals(sourceType)) {
        return sourceType;
      } else {
        target = PlatformRecords.STRING_BUFFER;
      }
    } else if (promoted == TypeCodesJavaImpl.UNKNOWN) {
      // Returning the source type makes the caller's equality check hold, so UNKNOWN and VOID
      // never add a conversion.
      return sourceType;
    } else if (promoted == TypeCodesJavaImpl.VOID) {
      return sourceType;
    } else {
      // Any unlisted code, including null, ends here.
      throw new IllegalStateException("Invalid Java type code: " + promoted);
    }
    return target;
  }

  /**
   * Applies only to property-reference or name-only value forms, or to nodes whose promoted Java
   * type is CLIPBOARD_PROPERTY. It dispatches on the source's IL type through a visitor. A null
   * result tells the caller to fall back to scalar Java-type mapping.
   */
  private ILExpression checkForCellPromotion(PRNodeInfo el, ILExpression source) {
    TypeCodesValueForm valueForm = el.getValueForm();
    if (valueForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE
        || valueForm == TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY
        || el.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY) {
      return source
          .getType()
          .accept(
              new DefaultActionTypeVisitor<ILExpression>() {

                @Override
                protected ILExpression handle(ILType type) {
                  // Reached for source types without a dedicated visit method. For
                  // CLIPBOARD_PROPERTY the source is wrapped into a cell by CellWrapper; otherwise
                  // null lets the scalar mapping proceed.
                  if (el.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY) {
                    ILExpression cell = source.accept(new CellWrapper());
                    // The cast relies on CellWrapper producing an expression whose type is an
                    // ILCellRecordType.
                    ILType cellValueType = ((ILCellRecordType) cell.getType()).resolve("value");
                    ILType pegaType = checkForPegaPromotionsInValueType(cellValueType);
                    if (pegaType != null) {
                      // For example, a cell whose value is TEXT, on a node promoted to INTEGER,
                      // becomes a convert to a cell type whose variable X is INTEGER.
                      return new ILTypeConvert(
                          ILCellRecordType.CELL.construct(
                              Arrays.asList(new ILTypeVariable[] {ILTypeVariable.typeVar(pegaType, "X")})),
                          cell,
                          new CompilerHints[] {});
                    }
                    return cell;
                  }
                  return null;
                }

                @Override
                public ILExpression visit(ILCellRecordType cellRecordType) {
                  ILType cellValueType = cellRecordType.resolve("value");
                  ILType pegaType = checkForPegaPromotionsInValueType(cellValueType);
                  if (pegaType != null) {
                    return new ILTypeConvert(
                        ILCellRecordType.CELL.construct(
                            Arrays.asList(new ILTypeVariable[] {ILTypeVariable.typeVar(pegaType, "X")})),
                        source,
                        new CompilerHints[] {});
                  }
                  // Cell sources with no value-type change come back unchanged. Because the result
                  // is non-null, the caller applies no further Java-type promotion to them.
                  return source;
                }

                @Override
                public ILExpression visit(ILListType listRecordType) {
                  ILType listValueType = listRecordType.getValueType();
                  ILType pegaType = checkForPegaPromotionsInValueType(listValueType);
                  if (pegaType != null) {
                    return new ILTypeConvert(
                        ILListType.LIST.construct(
                            Arrays.asList(new ILTypeVariable[] {ILTypeVariable.typeVar(pegaType, "X")})),
                        source,
                        new CompilerHints[] {});
                  }
                  // A list source is returned as is when its element type already matches or no
                  // change applies.
                  return source;
                }

                @Override
                public ILExpression visit(ILGroupType groupRecordType) {
                  ILType groupValueType = groupRecordType.getValueType();
                  ILType pegaType = checkForPegaPromotionsInValueType(groupValueType);
                  if (pegaType != null) {
                    return new ILTypeConvert(
                        ILGroupType.GROUP.construct(
                            Arrays.asList(new ILTypeVariable[] {ILTypeVariable.typeVar(pegaType, "X")})),
                        source,
                        new CompilerHints[] {});
                  }
                  // A group source is likewise returned unchanged when no value-type promotion
                  // applies.
                  return source;
                }

                // Suggests a new value type only for CLIPBOARD_PROPERTY nodes, and only when the
                // mapped scalar differs from the current one. Property-reference nodes of other
                // Java types therefore keep their container's value type.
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
    } else {
      return null;
    }
  }

  /**
   * Reconciles an inner node's expression with its enclosing expression node. When the two Java
   * type codes are the same object, the source is returned; otherwise the outer node's promotions
   * apply without the intermediate TypeCodesPegaImpl step.
   */
  public ILExpression applyExpressionPromotions(
      PRExpressionNodeInfo outer, PRNodeInfo inner, ILExpression source) {
    if (inner.getPromotedJavaType() != outer.getPromotedJavaType()) {
      return applyNonDatePromotions(outer, source, false);
    } else {
      return source;
    }
  }

  /**
   * Handles conversion codes whose result is not a plain type convert. A null code or an unlisted
   * one returns null so convertIfNeeded falls back to type-based promotion.
   */
  private ILExpression checkForNonConversionCasesByCode(
      String conversionCode, ILExpression source, Dictionary dictionary, ILPageDirectory pageDirectory) {
    if (conversionCode != null) {
      switch (conversionCode) {
        case "CC_String_ClipboardPage":
        case "PC_String_ClipboardPage":
          // Text is resolved to a page through the page directory, typed as any page from the
          // dictionary and flagged to use the legacy page lookup.
          return new ILFieldAccess(
              ILPageRecordType.createAnyType(dictionary),
              pageDirectory,
              source,
              false,
              new CompilerHints[] {CompilerHints.FORCE_LEGACY_FINDPAGE});
        // Cell-to-scalar codes read the cell's value field and convert it only if its type
        // differs.
        case "CC_ClipboardProperty_double":
          return this.readCellValueAsType(source, ILScalar.DOUBLE);
        case "CC_ClipboardProperty_int":
          return this.readCellValueAsType(source, ILScalar.INTEGER);
        case "CC_ClipboardProperty_boolean":
          return this.readCellValueAsType(source, ILScalar.TRUEFALSE);
        case "CC_BigDecimal_String":
          // Date or time scalars pass through DECIMAL before becoming TEXT; other scalars convert
          // to TEXT directly.
          return new ILTypeConvert(
              ILScalar.TEXT,
              this.applyWrongDecimalConvertsToSatisfyEL(source),
              new CompilerHints[] {});
        case "CC_ClipboardProperty_Date":
          return this.readCellValueAsType(source, PlatformRecords.DATE_RECORD);
        case "CC_ClipboardProperty_StringBuffer":
          throw new SemanticAnalysisException("Cannot convert from Cell<?> to STRING_BUFFER");
        case "CC_ClipboardProperty_String":
          return this.readCellValueAsType(source, ILScalar.TEXT);
        // Only page-typed sources are accepted, and they pass through unchanged.
        case "RC_ClipboardPage":
          if (!(source.getType() instanceof ILPageRecordType)) {
            throw new SemanticAnalysisException(
                "Illegal conversion from a non-PAGE reference to PAGE");
          } else {
            return source;
          }
        case "RC_ClipboardPage_String":
          throw new SemanticAnalysisException(
              "Conversion from PAGE to TEXT is not supported; it results in malformed expressions");
      }
    }

    return null;
  }

  /**
   * Converts the source to the promoted date, datetime or time-of-day scalar, then applies the
   * promoted Java type without the intermediate step. The exception is a BIG_DECIMAL Java type,
   * which keeps the date scalar.
   */
  private ILExpression applyDateConversions(PRNodeInfo el, ILExpression source) {
    TypeCodesPegaImpl promotedPegaType = el.getPromotedPegaType();
    TypeCodesPegaImpl basePegaType = el.getPegaType();
    TypeCodesJavaImpl promotedJavaType = el.getPromotedJavaType();
    TypeCodesJavaImpl baseJavaType = el.getJavaType();
    ILType sourceType = source.getType();

    // Skips all work when the Java type code is unchanged, the source is not DECIMAL, and either
    // the two TypeCodesPegaImpl codes match or one of them is not date-like. A DATE base promoted
    // to DATETIME is not skipped. basePegaType is dereferenced only when the first two tests pass
    // and must then be non-null.
    boolean noConversionNecessary =
        promotedJavaType == baseJavaType
            && ((sourceType != ILScalar.DECIMAL)
                && (basePegaType.equals(promotedPegaType)
                    || !basePegaType.isDateOrTimeLike()
                    || !promotedPegaType.isDateOrTimeLike()));
    if (noConversionNecessary) {
      return source;
    }

    // Each branch adds a convert only when the source is not already the target scalar. Other
    // date-like codes leave the source as is here.
    if (promotedPegaType == TypeCodesPegaImpl.DATE) {
      if (sourceType != ILScalar.DATE) {
        source = new ILTypeConvert(ILScalar.DATE, source, new CompilerHints[] {});
      }
    } else if (promotedPegaType == TypeCodesPegaImpl.DATETIME) {
      if (sourceType != ILScalar.DATETIME) {
        source = new ILTypeConvert(ILScalar.DATETIME, source, new CompilerHints[] {});
      }
    } else if (promotedPegaType == TypeCodesPegaImpl.TIMEOFDAY) {
      if (sourceType != ILScalar.TIMEOFDAY) {
        source = new ILTypeConvert(ILScalar.TIMEOFDAY, source, new CompilerHints[] {});
      }
    }

    // With considerPega false, any further conversion is a single convert to the Java-mapped type.
    if (promotedJavaType != TypeCodesJavaImpl.BIG_DECIMAL) {
      source = applyNonDatePromotions(el, source, false);
    }

    return source;
  }

  /**
   * The cast requires a scalar source type. Date or time scalars become DECIMAL and all other
   * scalars are returned unchanged.
   */
  private ILExpression applyWrongDecimalConvertsToSatisfyEL(ILExpression source) {
    ILScalar type = (ILScalar) source.getType();
    if (type.isDateOrTimeType()) {
      return new ILTypeConvert(ILScalar.DECIMAL, source, new CompilerHints[] {});
    } else {
      return source;
    }
  }

  /**
   * Requires a cell-typed source and otherwise raises SemanticAnalysisException. It reads the
   * cell's value field, typed from the cell's resolved value type.
   */
  private ILExpression readCellValueAsType(ILExpression cell, ILType type) {
    if (!(cell.getType() instanceof ILCellRecordType)) {
      throw new SemanticAnalysisException(
          "Cannot type convert from a ClipboardProperty when not using a Cell.");
    } else {
      ILCellRecordType cellType = (ILCellRecordType) cell.getType();
      ILExpression result =
          new ILFieldAccess(
              cellType.resolve("value"),
              cell,
              new ILIdentifierText("value"),
              false,
              new CompilerHints[] {});
      // For example, reading a cell whose value is DOUBLE as DOUBLE yields the bare field access
      // with no convert.
      if (!result.getType().equals(type)) {
        result = new ILTypeConvert(type, result, new CompilerHints[] {});
      }

      return result;
    }
  }
}
