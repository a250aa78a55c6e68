/*
 * Maps type information from the assembly parse (Java type codes, Pega type codes and type-name
 * strings) to IL types, and turns the prefix of a parsed property reference into an IL expression.
 * A prefix can become a keyword page reference, a local, a parameter, the current property or a
 * named page in the page directory. All methods are static and keep no state; those that build
 * page record types read the dictionary from the AssemblyContext. convertReferencePrefixToIL calls
 * getILTypeFromTypeCodeJava for the current-property case and createStepPageReference for the step
 * page. Both public string mappers handle "date" themselves before delegating to a shared private
 * mapper.
 */
package com.lanritec.belvarex.generation.internal.assembly.il;

import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILIdentifierText;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyActivityLocalResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

import java.util.Arrays;

public class TransformerHelper
{
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Unwraps ILTypeConvert nodes whose source is not text, failing if more than one had to be unwrapped. */
  public static ILExpression unwrapSingleTypeConvert(ILExpression source)
  {
    // Counts the conversions peeled off; one is tolerated, two or more fail.
    int unwraps = 0;
    // Stops at a conversion whose source is text, so text-to-something casts stay in place. For
    // example, Convert(textExpr) comes back unchanged, while Convert(Convert(intExpr)) unwraps
    // twice and throws below.
    while (source instanceof ILTypeConvert && ((ILTypeConvert)source).getSource().getType() != ILScalar.TEXT)
    {
      source = ((ILTypeConvert)source).getSource();
      ++unwraps;
    }
    if (unwraps > 1)
    {
      throw new UnsupportedOperationException("Strange case encountered: unwrapped multiple casts");
    }
    return source;
  }

  /** Gets an ILType from the Java type of a node, using its Pega type to tell BigDecimal-based types apart */
  public static ILType getILTypeFromEL(AssemblyContext ctxt, PRNodeInfo el)
  {
    // We do primitives of both from the Java type.
    switch (el.getJavaType().getName())
    {
    case "boolean":
      return ILScalar.TRUEFALSE;
    case "integer": // TODO: remove Pega types
    case "int":
    case "long":
      return ILScalar.INTEGER;
    case "double":
    case "float":
      return ILScalar.DOUBLE;
    case "BigDecimal":
      // A BigDecimal Java type also carries date and time values, so the Pega type picks the
      // scalar. DATE, DATETIME and TIMEOFDAY map to their own scalars; any other Pega type,
      // including null, yields DECIMAL.
      TypeCodesPegaImpl pType = el.getPegaType();
      return pType == TypeCodesPegaImpl.DATE ? ILScalar.DATE : pType == TypeCodesPegaImpl.DATETIME ? ILScalar.DATETIME : pType == TypeCodesPegaImpl.TIMEOFDAY ? ILScalar.TIMEOFDAY : ILScalar.DECIMAL;
    case "char":
      return ILScalar.CHARACTER;
    case "String":
      return ILScalar.TEXT;
    // Here a Java Date becomes the DATE_RECORD record, not a date scalar.
    case "Date":
      return PlatformRecords.DATE_RECORD;
    case "StringBuffer":
      return PlatformRecords.STRING_BUFFER;
    case "void":
    // void and Object both map to the untyped VALUE type.
    case "Object":
      return ILValueType.VALUE;
    case "PublicAPI":
      return PlatformRecords.PUBLIC_API;
    case "ClipboardPage":
      return ILPageRecordType.createAnyType(ctxt.getDictionary());
    case "ClipboardProperty":
      // A clipboard property becomes a cell record whose element is a type variable named X over
      // VALUE, leaving the element type open.
      return ILCellRecordType.CELL.construct(Arrays.asList(ILTypeVariable.typeVar(ILValueType.VALUE, "X")));
    default:
      throw new UnsupportedOperationException(String.format("%s is not a supported ILType", el.getJavaType().getName()));
    }
  }

  /** Gets an ILType from a Java type code */
  public static ILType getILTypeFromTypeCodeJava(AssemblyContext ctxt, TypeCodesJava javaType)
  {
    // Known type-code instances are compared by identity first; the name switch below only runs
    // for codes that are none of these instances.
    if (javaType == TypeCodesJavaImpl.BIG_DECIMAL)
    {
      return ILScalar.DECIMAL;
    }
    if (javaType == TypeCodesJavaImpl.BOOLEAN)
    {
      return ILScalar.TRUEFALSE;
    }
    if (javaType == TypeCodesJavaImpl.CHAR)
    {
      return ILScalar.CHARACTER;
    }
    if (javaType == TypeCodesJavaImpl.CLIPBOARD_PAGE)
    {
      return ILPageRecordType.createAnyType(ctxt.getDictionary());
    }
    if (javaType == TypeCodesJavaImpl.CLIPBOARD_PROPERTY)
    {
      return ILCellRecordType.CELL.construct(Arrays.asList(ILTypeVariable.typeVar(ILValueType.VALUE, "X")));
    }
    if (javaType == TypeCodesJavaImpl.CLIPBOARD_PROPERTY_COLLECTION)
    {
      return PlatformRecords.CLIPBOARDPROPERTYCOLLECTION;
    }
    if (javaType == TypeCodesJavaImpl.DATE)
    {
      return PlatformRecords.DATE_RECORD;
    }
    if (javaType == TypeCodesJavaImpl.DOUBLE)
    {
      return ILScalar.DOUBLE;
    }
    if (javaType == TypeCodesJavaImpl.INT)
    {
      return ILScalar.INTEGER;
    }
    // Both int and long map to the single INTEGER scalar.
    if (javaType == TypeCodesJavaImpl.LONG)
    {
      return ILScalar.INTEGER;
    }
    if (javaType == TypeCodesJavaImpl.OBJECT)
    {
      return ILValueType.VALUE;
    }
    if (javaType == TypeCodesJavaImpl.PUBLIC_API)
    {
      return PlatformRecords.PUBLIC_API;
    }
    // StreamBuilder tools, unknown types and void are rejected here, even though getILTypeFromEL
    // maps "void" to VALUE.
    if (javaType == TypeCodesJavaImpl.STREAMBUILDER_TOOLS) // TODO: same as Object?
    {
      throw new UnsupportedOperationException("StreamBuilderTools are not yet supported");
    }
    if (javaType == TypeCodesJavaImpl.STRING)
    {
      return ILScalar.TEXT;
    }
    if (javaType == TypeCodesJavaImpl.STRING_BUFFER)
    {
      return PlatformRecords.STRING_BUFFER;
    }
    if (javaType == TypeCodesJavaImpl.UNKNOWN)
    {
      throw new UnsupportedOperationException("Unknown Java types are not supported");
    }
    if (javaType == TypeCodesJavaImpl.VOID)
    {
      throw new UnsupportedOperationException("Void type not yet supported");
    }
    // Fall back to the type name for type codes that are not one of the known instances
    switch (javaType.getName()) {
    case "boolean":
      return ILScalar.TRUEFALSE;
    case "integer":
    case "int":
    case "long":
      return ILScalar.INTEGER;
    case "double":
    case "float":
      return ILScalar.DOUBLE;
    case "BigDecimal":
      return ILScalar.DECIMAL;
    case "char":
      return ILScalar.CHARACTER;
    case "String":
      return ILScalar.TEXT;
    case "Date":
      return ILScalar.DATETIME;
    case "StringBuffer":
      return PlatformRecords.STRING_BUFFER;
    case "ClipboardPage":
      return ILPageRecordType.createAnyType(ctxt.getDictionary());
    case "ClipboardProperty":
      return ILCellRecordType.CELL.construct(Arrays.asList(ILTypeVariable.typeVar(ILValueType.VALUE, "X")));
    default:
      throw new UnsupportedOperationException("Unsupported java type: " + javaType.getName());
    }
  }

  /** Gets an ILType from a Pega type code */
  public static ILType getILTypeForParameterAccess(AssemblyContext ctxt, TypeCodesPega pega)
  {
    // The names must match exactly in lower case. An included page is treated as text, and a Java
    // object as the untyped VALUE.
    switch (pega.getName())
    {
    case "truefalse":
      return ILScalar.TRUEFALSE;
    case "integer":
      return ILScalar.INTEGER;
    case "decimal":
      return ILScalar.DECIMAL;
    case "double":
      return ILScalar.DOUBLE;
    case "text":
      return ILScalar.TEXT;
    case "date":
      return ILScalar.DATE;
    case "datetime":
      return ILScalar.DATETIME;
    case "timeofday":
      return ILScalar.TIMEOFDAY;
    case "javaobject":
      return ILValueType.VALUE;
    case "includedpage":
      return ILScalar.TEXT;
    default:
      throw new UnsupportedOperationException("FIXME: Determine why this logic is using Pega types exclusively. Cannot handle: " + pega.getName());
    }
  }

  /** Expects a lowercase string */
  private static ILType getLocalOrParamTypeFromString(ILPageRecordType pageRecordType, String typeLC)
  {
    // Callers must lowercase the type first; "Int" would not match "int" here and would fall to
    // the text default.
    switch (typeLC)
    {
    case "string" :
      return ILScalar.TEXT;
    case "boolean" :
    case "trueorfalse" :
      return ILScalar.TRUEFALSE;
    case "int" :
    case "integer" :
      return ILScalar.INTEGER;
    case "double" :
      return ILScalar.DOUBLE;
    case "decimal" :
      return ILScalar.DECIMAL;
    case "char" :
      return ILScalar.CHARACTER;
    case "object" :
    case "javaobject" :
      return ILValueType.VALUE;
    case "page" :
      // A "page" type takes whatever page record type the caller supplies: the any-page type for
      // locals, the given type for parameters.
      return pageRecordType;
    case "date" :
      // Both public callers handle "date" before delegating, because locals and parameters treat
      // it differently; reaching this case means a caller skipped that step.
      throw new IllegalStateException("The 'date' type code differs for parameters and locals");
    case "datetime":
    case "timeofday":
      return ILScalar.DATETIME;
    // An empty string lands here too, so a null type becomes TEXT.
    default: // Anything else is treated as text
      return ILScalar.TEXT;
    }
  }

  /** Gets the ILType of a local from its type code string, ignoring case. */
  public static ILType getLocalTypeFromString(AssemblyContext ctxt, String type)
  {
    // A null type becomes "", which reaches the text default; "DateTime" lowercases to "datetime"
    // and yields DATETIME.
    String typeLC = (type == null) ? "" : StringUtils.toLowerCase(null, type);
    switch (typeLC)
    {
    case "date" :
      return PlatformRecords.DATE_RECORD; // Note: For a parameter, this is impossible
    case "stringbuffer" :
      return PlatformRecords.STRING_BUFFER;
    default:
      // A fresh any-page type is built from the dictionary on each call, in case the local is a
      // page.
      return getLocalOrParamTypeFromString(ILPageRecordType.createAnyType(ctxt.getDictionary()), typeLC);
    }
  }

  /** For a parameter */
  public static ILType getParamTypeFromString(ILPageRecordType pageRecordType, String type)
  {
    String typeLC = (type == null) ? "" : StringUtils.toLowerCase(null, type);
    switch (typeLC)
    {
    case "date" :
      // A date-typed parameter is rejected outright, whereas a local of the same type becomes
      // DATE_RECORD.
      throw new UnsupportedOperationException();
    default:
      return getLocalOrParamTypeFromString(pageRecordType, typeLC);
    }
  }

  /**
   * Converts the prefix of a reference into an IL expression.
   *
   * @param ctxt
   *          The Assembly context.
   * @param outerReference
   *          Used to determine if the reference is one that should ignore declaratives on get.
   * @param prefix
   *          This is the actual reference prefix
   * @param pac
   *          The page access context.
   * @param param
   *          The parameter
   * @param localResolver
   *          The resolver for locals
   * @param prefixOnly
   *          Whether only the prefix is converted; for a text outer reference the prefix is then returned as a constant.
   * @return The expression.
   */
  public static ILExpression convertReferencePrefixToIL(AssemblyContext ctxt, PRReferenceNodeInfo outerReference, PRReferenceNodeInfo prefix, ILPageDirectory pac, ILReference param, LegacyActivityLocalResolver localResolver, boolean prefixOnly)
  {
    // Taken from the outer reference and passed to every keyword resolver built below.
    final boolean ignoreDeclarative = outerReference.referenceIsPropertyThatCanIgnoreDeclarativesOnGet();
    final String prefixText = prefix.getText();

    // Keyword matching ignores case, so "StepPage" and "STEPPAGE" both select the step page.
    switch (prefixText.toLowerCase())
    {
    case "mysteppage" :
    case "steppage" :
    // An empty prefix means no page was named, so it takes the step page.
    case ""         :
      return createStepPageReference(ctxt, ignoreDeclarative); // When not specified, the step page is assumed
    case "primary":
      // Prefer an exactly matching "Primary" page descriptor, otherwise the primary page descriptor
      PageDescriptor ppd = ctxt.getPageDescriptor("Primary", false);
      // Falls back to the primary page descriptor when there is no "Primary" descriptor or its
      // match type is not 'E'. If that is also null, safeCreate receives a null class name.
      if (ppd == null || ppd.getMatchType() != 'E')
      {
        ppd = ctxt.getPrimaryPageDescriptor();
      }
      return new ILReference(new KeywordReferenceResolver(ILPageRecordType.safeCreate(ctxt.getDictionary(), (ppd != null) ? ppd.getClassName() : null), KeywordReferenceResolver.Keyword.PRIMARY_PAGE, ignoreDeclarative));
    case "parent":
      // Uses the same lookup as the step page and differs only in the keyword handed to the
      // resolver.
      final PageDescriptor parentPageDesciptor = ctxt.getPageDescriptor("", false);
      return new ILReference(new KeywordReferenceResolver(ILPageRecordType.safeCreate(ctxt.getDictionary(), (parentPageDesciptor != null) ? parentPageDesciptor.getClassName() : null), KeywordReferenceResolver.Keyword.PARENT_PAGE, ignoreDeclarative));
    case "top":
      // Checks whether "Top" is declared in the pages-and-classes definitions. A match type of 'N'
      // is treated as no declaration, leaving the class null so that the defined primary page
      // class is used.
      PageDescriptor pdCheckTopRedef = ctxt.detectPageInPagesAndClasses(Arrays.asList("Top"));
      String pageClassName = null;
      if (pdCheckTopRedef.getMatchType() != 'N')
      {
        pageClassName = pdCheckTopRedef.getClassName();
      }
      if (pageClassName == null)
      {
        pageClassName = ctxt.getDefinedPrimaryPageClassName();
      }
      else // pdCheckTopRedef is the definition for the 'top' page
      {
        // When the lookup is forced, the "Top" descriptor is checked again and must name the same
        // class, ignoring case, or semantic analysis fails.
        if (ctxt.getForcePAndCLookup())
        {
          PageDescriptor doubleCheck = ctxt.getPageDescriptor("Top", false);
          if (doubleCheck.getMatchType() != 'N')
          {
            if (!pageClassName.equalsIgnoreCase(doubleCheck.getClassName()))
            {
              throw new SemanticAnalysisException(String.format("It is illegal to define Top as of type '%s', which is not compatible with the primary type '%s'", doubleCheck.getClassName(), ctxt.getDefinedPrimaryPageClassName()));
            }
          }
        }
      }
      return new ILReference(new KeywordReferenceResolver(ILPageRecordType.safeCreate(ctxt.getDictionary(), pageClassName), KeywordReferenceResolver.Keyword.TOP_PAGE, ignoreDeclarative));
    case "local":
      // Wraps the caller's local resolver in a reference.
      return new ILReference(localResolver);
    case "param":
      // The caller's parameter reference is returned as is, not copied.
      return param;
    case "<current>":
      // The current element is supported only inside a property-list repeat; any other repeat type
      // falls to the exception below.
      if ("propertylist".equals(prefix.getRepeatTypeForCurrent()))
      {
        // The outer reference's promoted Java type decides whether the current property is a cell
        // or a plain value.
        final ILType outerType = getILTypeFromTypeCodeJava(ctxt, outerReference.getPromotedJavaType());
        // For a non-cell type, currentProperty is typed as a cell of that type and its "value"
        // field is read. For example, a String outer type gives a TEXT field access.
        if (!(outerType instanceof ILCellRecordType))
        {
          // Access the value of the current property cell
          final ILType cellType = ILCellRecordType.CELL.construct(Arrays.asList(ILTypeVariable.typeVar(outerType, "X")));
          final ILReference cellReference = new ILReference(new LegacyReferenceResolver(cellType, "currentProperty"));
          return new ILFieldAccess(outerType, cellReference, new ILIdentifierText("value"), outerReference.isUseIfPresent());
        }
        // When the outer type is already a cell record, currentProperty is referenced directly
        // with that type.
        return new ILReference(new LegacyReferenceResolver(outerType, "currentProperty"));
      }
      throw new UnsupportedOperationException("Unsupported prefix text: " + prefixText);
    default:
      // Prefixes starting with "locate" in any case, such as "LocateOrder", are rejected only when
      // locate pages are supported. Otherwise they go on as ordinary page names.
      if (ctxt.getLocatePageSupported() && prefixText.regionMatches(true, 0, "locate", 0, 6))
      {
        throw new UnsupportedOperationException();
      }
      if (outerReference.getPageVarName() != null)
      {
        throw new UnsupportedOperationException();
      }
      // When only the prefix is wanted and the outer reference is a String, the prefix text itself
      // is the result. For example, "MyPage" becomes a constant "MyPage".
      if (prefixOnly && outerReference.getPromotedJavaType() == TypeCodesJavaImpl.STRING)
      {
        return ILConstant.create(prefixText);
      }
      // Looks the name up in the page directory's type; the cast requires the result to be a page
      // record type.
      ILPageRecordType namedPageType = (ILPageRecordType)pac.getType().resolve(prefixText);
      ILExpression pageNameExpression;
      if (outerReference.getPageParam())
      {
        // The page name is taken from the parameter of that name
        pageNameExpression = new ILFieldAccess(ILScalar.TEXT, param, new ILIdentifierText(prefixText), false);
      }
      else
      {
        // The page name is used literally as an identifier into the page directory.
        pageNameExpression = new ILIdentifierText(prefixText);
        // "PrimaryPage" in any letter case takes its type from the primary page descriptor when
        // one exists, replacing the type resolved from the directory.
        if ("PrImArYpAgE".equalsIgnoreCase(prefixText))
        {
          ppd = ctxt.getPrimaryPageDescriptor();
          if (ppd != null)
          {
            namedPageType = ILPageRecordType.safeCreate(ctxt.getDictionary(), ppd.getClassName());
          }
        }
      }
      // The last argument is the use-if-present flag, true unless only the prefix is being
      // converted.
      return new ILFieldAccess(namedPageType, pac, pageNameExpression, !prefixOnly);
    }
  }

  /**
   * Gets the parameter name from a constant or a field access expression.
   */
  public static ILIdentifierText getParameterName(ILExpression expr)
  {
    // Handles the two shapes convertReferencePrefixToIL produces for named pages: a text constant
    // and a field access on the parameter. The constant's value must be a String or the cast
    // fails.
    if (expr instanceof ILConstant)
    {
      return new ILIdentifierText((String)((ILConstant)expr).getValue());
    }
    else if (expr instanceof ILFieldAccess)
    {
      // The field name must be an ILIdentifierText, as in the field accesses built from parameter
      // page names.
      return (ILIdentifierText)((ILFieldAccess)expr).getName();
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Builds the step-page keyword reference from the descriptor registered under the empty name.
   * When no descriptor exists, safeCreate receives a null class name.
   */
  public static ILReference createStepPageReference(AssemblyContext ctxt, boolean ignoreDeclarative)
  {
    final PageDescriptor spd = ctxt.getPageDescriptor("", false);
    return new ILReference(new KeywordReferenceResolver(ILPageRecordType.safeCreate(ctxt.getDictionary(), (spd != null) ? spd.getClassName() : null), KeywordReferenceResolver.Keyword.STEP_PAGE, ignoreDeclarative));
  }

}
