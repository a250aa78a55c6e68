/*
 * Builds javaparser AST fragments for generated Java and answers small questions about IL
 * expressions during code generation. Parameter reads go through getParamExpressionForType: it
 * resolves the record name with getRecordName's visitor and picks a typed getter from the target
 * type. Most getters also take a PropertyInfo constant from getPropertyInfo and the parameter name
 * as a string literal, and all are assembled with createMethodCallExpr. The remaining helpers
 * inspect IL assignments and expressions. They detect cell value reads and
 * collection-to-collection assignments, and they strip or add type conversions on a value before
 * its assignment is emitted.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ExceptionThrowingNodeVisitor;
import com.lanritec.platform.codegeneration.il.internal.util.SafeJavaParser;
import com.lanritec.platform.codegeneration.il.nodes.ILAssignment;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILIdentifierText;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILNullValue;
import com.lanritec.platform.codegeneration.il.nodes.ILProgramText;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.references.ExceptionThrowingReferenceResolverVisitor;
import com.lanritec.platform.codegeneration.il.nodes.references.KeywordReferenceResolver;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILCollectionType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILValueType;
import com.lanritec.platform.codegeneration.il.types.UnsupportedTypeException;
import com.lanritec.platform.codegeneration.il.types.functions.ILFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.functions.UtilityFunctionDescriptor;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPlatformRecordType;
import com.lanritec.platform.codegeneration.il.types.records.PlatformRecords;

import java.util.Date;

public class JavaParserHelper {
  private static final String VERSION = ModuleVersion.register("$Id:$");
 
  
  /**
   * Create a method call expression for a given target, method name & expressions to be passed to the parameters
   * of the method. Useful for when you frequently need to generate large numbers of a certain type of call in 
   * the generated code.
   * 
   * @param scope  the target of the method call
   * @param name   the method name
   * @param value  zero or more parameter values
   * @return the method call expression
   */
  public static MethodCallExpr createMethodCallExpr(Expression scope, String name, Expression... value) {
    // The call starts empty and gets its scope, name and then each argument in turn, so arguments
    // keep the order they were passed in; no arguments gives a call such as
    // tools.getParameterPage().
    MethodCallExpr call = new MethodCallExpr();
    call.setScope(scope);
    call.setName(name);
    for (Expression e : value) {
      call.addArgument(e);
    }
    return call;
  }

  /**
   * Produces an expression of the form scope.field; for example scope NameExpr("tools") with field
   * "x" gives tools.x.
   */
  public static FieldAccessExpr createFieldAccessExpr(Expression scope, String field, Expression... value) {
    FieldAccessExpr fildAccess = new FieldAccessExpr();
    fildAccess.setScope(scope);
    fildAccess.setField(field);
    return fildAccess;
  }

  
  /**
   * Passes requiresDateAPI as false, so DATE, DATETIME and TIMEOFDAY targets are read through the
   * BigDecimal getters.
   */
  public static Expression getParamExpressionForType(ILType targetType, ILFieldAccess fieldAccess,ILType sourceType) {
    return getParamExpressionForType(targetType, fieldAccess, sourceType, false);
  }
  /**
   * Builds the expression that reads a parameter of the given target type.
   * @param targetType       the type to read the parameter as
   * @param fieldAccess      the parameter field access
   * @param sourceType       the source type used for the property info, or null to use the target type
   * @param requiresDateAPI  whether date types are read through the date API
   * @return the read expression
   */
  public static Expression getParamExpressionForType(ILType targetType, ILFieldAccess fieldAccess,ILType sourceType, boolean requiresDateAPI) {
    String record = "tools";
    // With a sourceType, the property info describes the source, except for page record sources,
    // where it stays null. Without a sourceType, the target type supplies it. TEXT always yields
    // TYPE_TEXT here because treatTextAsIncludedPage is passed as false.
    String propertyInfo = null;
    if(sourceType != null) {
      if(!(sourceType instanceof ILPageRecordType)) {
        propertyInfo = getPropertyInfo(sourceType,false);
      }
    }else {
      propertyInfo = getPropertyInfo(targetType,false);
    }
    
    // The resolved record name selects the getter family: "tools" uses the getParamAsX methods,
    // and any other name calls getAsX on that named variable.
    record = getRecordName(fieldAccess.getRecord());
    //use targetType to get proper param method
    if(targetType instanceof ILScalar) {
      // Example: target DOUBLE, record PARAM_PAGE (resolved to tools), no source type and name
      // constant "Amount" gives tools.getParamAsDouble(PropertyInfo.TYPE_DOUBLE, "Amount"). Every
      // branch casts the field name to an ILConstant holding a String, so any other name node
      // throws ClassCastException.
      switch ((ILScalar) targetType) {
        case DOUBLE:
          if("tools".equals(record))
            return createMethodCallExpr(new NameExpr(record), "getParamAsDouble",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
          return createMethodCallExpr(new NameExpr(record), "getAsDouble",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));   
        case INTEGER:
          if("tools".equals(record))
            return createMethodCallExpr(new NameExpr(record), "getParamAsInteger",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
          return createMethodCallExpr(new NameExpr(record), "getAsInteger",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));   
        case DATE:
        case DATETIME:
        case TIMEOFDAY:
          // Without the date API, the three date-like cases fall through into DECIMAL and are read
          // as BigDecimal. This matches JavaTypeTranslator, which maps those scalars to
          // BigDecimal.
          if(requiresDateAPI) {
            if("tools".equals(record))
              return createMethodCallExpr(new NameExpr(record), "getParamAsDate",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
            return createMethodCallExpr(new NameExpr(record), "getAsDate",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));  
          }
        case DECIMAL:
        if("tools".equals(record))
          return createMethodCallExpr(new NameExpr(record), "getParamAsBigDecimal",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
        return createMethodCallExpr(new NameExpr(record), "getAsBigDecimal",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));   
        case TRUEFALSE:
          if("tools".equals(record))
            return createMethodCallExpr(new NameExpr(record), "getParamAsBoolean",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
          return createMethodCallExpr(new NameExpr(record), "getAsBoolean",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));   
        // On a named record, text is read with getString and the name alone. On tools it falls
        // through to the generic getParamValue.
        case TEXT:
          if(!("tools".equals(record))) return createMethodCallExpr(new NameExpr(record), "getString", SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
            
        // Reached by scalars without a dedicated getter and by TEXT on tools; neither generic call
        // passes the property info.
        default: //Fallback to generic if doesn't exist.
          if("tools".equals(record))
            return createMethodCallExpr(new NameExpr(record), "getParamValue", SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
          return createMethodCallExpr(new NameExpr(record), "getParameterValue", SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
      }
    }else if (targetType instanceof ILValueType) {
        // Value-typed targets always read from the parameter page, whatever the record resolved
        // to, as tools.getParameterPage().getObject(name).
        MethodCallExpr call = createMethodCallExpr(new NameExpr("tools"), "getParameterPage");
        return createMethodCallExpr(call, "getObject",SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));   
    }else if (PlatformRecords.DATE_RECORD.equals(targetType)) {
      // Platform date record targets also ignore the resolved record and always call
      // tools.getParamAsDate with the property info.
      return createMethodCallExpr(new NameExpr("tools"), "getParamAsDate",SafeJavaParser.createNameExpr(propertyInfo), SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
    }else if (targetType instanceof ILPageRecordType) {
        if(record.equals("tools")) return createMethodCallExpr(new NameExpr(record), "getParamValue", SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
        return createMethodCallExpr(new NameExpr(record), "getParameterValue", SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));
    }else if (targetType instanceof ILListType) {
        // List reads are built only for a named record; a list read from tools skips this branch
        // and reaches the exception below.
        if(!record.equals("tools")) {
          return createMethodCallExpr(new NameExpr(record), "getParameterValue", SafeJavaParser.createStringLiteral((String)((ILConstant) fieldAccess.getName()).getValue()));            
        }
    }
    
    // Reached by list targets read from tools and by any type that matches none of the branches
    // above.
    throw new UnsupportedOperationException("Add support for parameter reads of type: "+targetType);  
  }
  
 
  /**
   * Walks from an expression down to the reference at its root. Conversions pass to their source,
   * field accesses to their record and indexed accesses to their collection, until an ILReference
   * gives the name. Other node kinds are left to ExceptionThrowingNodeVisitor's own visit methods.
   */
  private static String getRecordName(ILExpression expr) {
    return expr.accept(new ExceptionThrowingNodeVisitor<String>(){
      @Override
      public String visit(ILTypeConvert typeConvert) {
        return typeConvert.getSource().accept(this);
      }
      @Override
      public String visit(ILFieldAccess fieldAccess) {
        return fieldAccess.getRecord().accept(this);
      }
      @Override
      public String visit(ILReference namedReference) {
        return namedReference.getResolver().accept(new ExceptionThrowingReferenceResolverVisitor<String>(){
          @Override
          public String visit(LegacyReferenceResolver legacyExpressionReference) {
            // PARAM_PAGE becomes the local name tools, so its parameter reads use the tools
            // getters; any other legacy name is used unchanged as the Java identifier.
            if("PARAM_PAGE".equals(legacyExpressionReference.getName())) {
              return "tools";
            }
            return legacyExpressionReference.getName();
          }
          @Override
          public String visit(KeywordReferenceResolver keywordExpressionReference) {
            // Keyword references compare the enum constant's name() and apply the same
            // PARAM_PAGE-to-tools mapping.
            if("PARAM_PAGE".equals(keywordExpressionReference.getName().name())) {
              return "tools";
            }
            return keywordExpressionReference.getName().name();
          }});
      }

      @Override
      public String visit(ILIndexedAccess ilIndexedAccess) {
        return ilIndexedAccess.getCollection().accept(this);
      }});
  }


  /**
   * Returns the source text of a PropertyInfo constant, which callers wrap in a name expression
   * rather than resolving. treatTextAsIncludedPage affects only TEXT, switching it to
   * TYPE_INCLUDED_PAGE.
   */
  public static String getPropertyInfo(ILType type, boolean treatTextAsIncludedPage) {
    return type.accept(new ExceptionThrowingTypeVisitor<String>(){

      @Override
      public String visit(ILScalar scalar) {
        switch(scalar) {
          case DOUBLE: return "PropertyInfo.TYPE_DOUBLE";
          case INTEGER: return "PropertyInfo.TYPE_INTEGER";
          case DATE: return "PropertyInfo.TYPE_DATE";
          case DATETIME: return "PropertyInfo.TYPE_DATETIME";
          case TIMEOFDAY: return "PropertyInfo.TYPE_TIMEOFDAY";
          case DECIMAL: return "PropertyInfo.TYPE_DECIMAL";
          case TRUEFALSE: return "PropertyInfo.TYPE_TRUEFALSE";
          case TEXT: return treatTextAsIncludedPage ? "PropertyInfo.TYPE_INCLUDED_PAGE" : "PropertyInfo.TYPE_TEXT"; 
          default: throw new UnsupportedTypeException(scalar);
        }
      }

      @Override
      public String visit(ILPlatformRecordType platformRecordType) {
        // Platform records wrapping java.util.Date count as date properties; every other platform
        // record goes to handle, the visitor's fallback.
        if(Date.class.equals(platformRecordType.getPlatformType())) {
          return "PropertyInfo.TYPE_DATE";
        }
        return handle(platformRecordType);
      }
      @Override
      public String visit(ILValueType valueType) {
        return "PropertyInfo.TYPE_JAVAOBJECT";
      }

      @Override
      public String visit(ILPageRecordType pageRecordType) {
        return "PropertyInfo.TYPE_TEXT";
      }

      @Override
      public String visit(ILListType listType) {
        // Nested collections are unwrapped to their innermost value type, so a list of lists of
        // pages still yields MODE_PAGE_LIST; any other innermost type throws.
        ILType valueType = getCollectionValueType(listType);
        if (valueType instanceof ILPageRecordType) {
          return "PropertyInfo.MODE_PAGE_LIST";
        } else throw new UnsupportedOperationException("Currently do not support ILListTypes of " + valueType);
      }
    });
  }

  /**
   * Experimental heuristic - should tag better than inferring
   */
  public static boolean isCellValueAccess(ILExpression expr) {
    // True only for a field access whose name is identifier text "value" on a record typed as a
    // cell record. The same name given as an ILConstant returns false.
    if(expr instanceof ILFieldAccess) {
      ILFieldAccess fa = (ILFieldAccess) expr;
      if(fa.getName() instanceof ILIdentifierText && "value".equals(((ILIdentifierText) fa.getName()).getValue())) {
        return fa.getRecord().getType() instanceof ILCellRecordType; 
      }
    }
    return false;
  }
  
  public static boolean isCollectionAssignment(ILAssignment assignment) {
    ILType left = assignment.getTarget().getType();
    ILType right = assignment.getValue().getType();
    // Both sides must be collection types of the same concrete class, so list-to-group is false. A
    // value that is a conversion of a null literal is excluded even when the classes match.
    if(left instanceof ILCollectionType && right instanceof ILCollectionType && left.getClass() == right.getClass()) {
      if(assignment.getValue() instanceof ILTypeConvert && ((ILTypeConvert)assignment.getValue()).getSource() instanceof ILNullValue) {
        return false;
      } else {
        return true;
      }
    }
    return false;
  }
  
  public static ILExpression applyPlatformAssingnmentOptimizations(ILExpression target, ILExpression value) {
    // Checks run in this order and the first match decides the result; the target is only
    // inspected, never changed. This hint is taken to mark an ILTypeConvert, so the cast fails on
    // any other expression.
    if(value.hasHint(ILExpression.CompilerHints.TYPE_CONVERT_VIA_CODE)) {
      return ((ILTypeConvert)value).getSource();
    } else if(value.hasHint(ILExpression.CompilerHints.EL_WRONG_PLATFORM_DATE_CONVERT)) {
      return new ILTypeConvert(PlatformRecords.DATE_RECORD, value);
    } else if(target.getType() != ILValueType.VALUE && value.hasHint(ILExpression.CompilerHints.UNWRAPPED_TEXT_CONVERT)) {
      return new ILTypeConvert(ILScalar.TEXT, value);
    } else if(target.getType() == ILScalar.DATETIME && value.getType() == ILScalar.DATETIME && value instanceof ILTypeConvert) {
      ILTypeConvert convert = (ILTypeConvert) value;
      // Only text-to-datetime conversions are considered, and program text sources are excluded.
      // Each inner case either keeps the conversion by returning value or removes it.
      if(convert.getSource().getType() == ILScalar.TEXT && !(convert.getSource() instanceof ILProgramText)) {
        if(convert.getSource() instanceof ILFunctionCall) {
          ILFunctionDescriptor descriptor = ((ILFunctionCall)convert.getSource()).getDescriptor();
          if(descriptor instanceof UtilityFunctionDescriptor) {
            return value; // don't mash text->datetime where this got auto-inferred from a function that actually should be returning currentDateTime()
          }
        }
        if(convert.getSource() instanceof ILFieldAccess) { // weird pega parameter text to datetime conversion, should not assign via datetime textvalue
          ILFieldAccess fa = (ILFieldAccess) convert.getSource();
          if(fa.getRecord() instanceof ILReference) {
            return value; // don't mash text->datetime where the text to datetime conversion has to be kept
          }
        }
        if(target instanceof ILFieldAccess) {
          ILFieldAccess lhs = (ILFieldAccess)target;
          // For a page or param record field target, the conversion is dropped around the three
          // current date/time platform functions. For example, page.f =
          // DATETIME(currentDateTime()) becomes page.f = currentDateTime().
          if((lhs.getRecord().getType() instanceof ILPageRecordType || lhs.getRecord().getType() instanceof ILParamRecordType) && convert.getSource() instanceof ILFunctionCall) {
            ILFunctionDescriptor descriptor = ((ILFunctionCall)convert.getSource()).getDescriptor();
            if(descriptor instanceof PlatformFunctionDescriptor) {
              PlatformFunction name = ((PlatformFunctionDescriptor)descriptor).getFunction();
              if(name == PlatformFunction.DATETIME_currentDateTime || name == PlatformFunction.DATETIME_getCurrentTimeOfDayStamp || name == PlatformFunction.DATETIME_getCurrentTimeStamp) {
                return convert.getSource(); // datetime functions can auto-convert to correct target type, remove
              }
            }
          }
        }
      }
    } else if(value instanceof ILTypeConvert && value.getType() != ILScalar.TEXT && value.getType() != ILScalar.DATE && value.getType() != ILScalar.DATETIME && PlatformRecords.DATE_RECORD.equals(((ILTypeConvert)value).getSource().getType())) {  
      return ((ILTypeConvert)value).getSource(); //non-text, non-date types convert via a platform date even though they are not date types
    }
    // Everything else returns the value unchanged, including text-to-datetime conversions that
    // matched none of the inner cases.
    return value;
  }

  public static ILType getCollectionValueType(ILCollectionType collectionType) {
    // Recurses until the value type is not a collection; for example, a list of lists of page
    // records returns the page record type.
    ILType type = collectionType.getValueType();
    if (type instanceof ILCollectionType) {
      return getCollectionValueType((ILCollectionType) type);
    } else {
      return type;
    }
  }

}
