package com.lanritec.platform.coreassemblers;

import java.math.BigDecimal;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.ast.ParserException;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTAssignment;
import com.lanritec.platform.codegeneration.ast.nodes.ASTConstant;
import com.lanritec.platform.codegeneration.ast.nodes.ASTExpression;
import com.lanritec.platform.codegeneration.ast.nodes.ASTPageAccess;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.ast.nodes.ASTTranslatableExpression;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTAssignmentBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTConstantBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTGroupTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTListTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPageTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPlatformFunctionCallBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTReferenceBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTScalarTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTTranslatableExpressionBuilder;
import com.lanritec.platform.codegeneration.ast.types.ASTPageType;
import com.lanritec.platform.codegeneration.ast.types.ASTScalarType;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILIdentifierText;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.Sink;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.UnsupportedTypeException;
import com.lanritec.platform.codegeneration.il.types.functions.PlatformFunction;
import com.lanritec.platform.codegeneration.il.types.records.ILCellRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.codegeneration.il.types.records.ILParamRecordType;
import com.lanritec.platform.coreassemblers.datatransform.DataTransformSchema;
import com.lanritec.platform.coreassemblers.decisiontable.DecisionTableSchema;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.inject.Inject;

/**
 * Resolves an expression to AST nodes
 *
 */
public class ExpressionTypeResolver {

  /**
   * The module version is registered once, when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private PRDateTimeUtils dateTimeUtils;

  @Inject
  public ExpressionTypeResolver(PRDateTimeUtils dateTimeUtils) {
    this.dateTimeUtils = dateTimeUtils;

  }

  /**
   * Returns an AST node with column type (e.g. text) determined from the type of the column.
   *
   * Returns a function that maps an IL expression to an AST expression. The type of the input IL
   * type is either a column (represented by a scalar) or a cell. A column property can be obtained
   * from a cell.
   *
   * @param originalExpression input AST expression.
   * @return an AST expression with type that is determined from the type of the IL expression.
   */
  public Function<ILExpression, ASTExpression> calculateColumnType(final ASTTranslatableExpression originalExpression) {
    return (ilExpr) -> {

      // This helper records the derived type name on the column page as "pyColumnDataType" and
      // returns the column's property location. It is a side effect on the decision table schema,
      // not only on the AST.
      BiFunction<ValueLocation<DecisionTableSchema.Column>, String, ValueLocation<String>> f = (c, t) -> {
        if (c == null) {
          return null;
        }
        ((Page) (c.prop())).putScalarValue("pyColumnDataType", t);
        return c.value().getProperty();
      };

      ILType type = ilExpr.getType();
      ASTScalarType columnType;
      ILScalar scalar;
      // Find the type of the property from the first row
      if (type instanceof ILCellRecordType) {
        scalar = (ILScalar) ((ILCellRecordType) ilExpr.getType()).resolve("value");
      // Find the type of the column (a scalar) itself
      } else if (type instanceof ILScalar) {
        scalar = (ILScalar) type;
      // Do not know how to derive the column type of the input expression
      } else {
        String msg = String.format("Expected ILType to be either ILCellRecordType or ILScalar but getting %s", type);
        // On failure the column's data type is set to an empty string before the error is
        // registered on its property. This assumes the expression has a value location; with a
        // null location, f returns null and this call throws NullPointerException.
        f.apply(originalExpression.getValueLocation(), "").registerError("", msg);
        throw new ParserException(msg);
      }
      columnType = ASTScalarTypeBuilder.scalarType(scalar);
      return ASTTranslatableExpressionBuilder.translatableExpression(
          f.apply(originalExpression.getValueLocation(), scalar.name().toLowerCase()),
          originalExpression.getExpression(), columnType);
    };
  }

  /**
   * Returns an AST node with type guessed from the IL type of the input IL reference.
   *
   * <p>For example, if the cell is of type date-time, it will convert the original input to the
   * corresponding decimal representation. i.e. a date string is converted to the number of days
   * that has passed since some specific date called a 'calculation' date.
   *
   * For other data type, this method does no type conversion.
   *
   * @param originalExpression input AST expression
   * @return a AST expression node with resolve the type of the IL reference.
   */
  public Function<ILExpression, ASTExpression> guessCellType(final ASTTranslatableExpression originalExpression) {
    return (ilReferenceToCell) -> {

      ILType typeOfRef = ilReferenceToCell.getType();
      if(!(typeOfRef instanceof ILScalar)) {
        String msg = String.format("Expect column type to be ILScalar. typeOfRef = %s", typeOfRef);
        originalExpression.getValueLocation().registerError("", msg);
        throw new ParserException(msg);
      }

      // Non-literal expressions keep their original form and type. Only literals are converted to
      // typed constants.
      if (!StringUtils.isLiteral(originalExpression.getExpression())) {
        return originalExpression;
      }

      try {
        switch ((ILScalar)typeOfRef) {
          case DATE:
            BigDecimal value = dateTimeUtils.dateStringToBigDecimal(originalExpression.getExpression(),
                DateTimeUtils.DateTypes.Date);
            // Dates become the whole number of days from the date utilities' reference date, so an
            // integer constant is used. Datetimes and times of day carry a fraction, so they
            // become doubles.
            return ASTConstantBuilder.astConstant(value.toString(), ILScalar.INTEGER);

          case DATETIME:
            value = dateTimeUtils.dateStringToBigDecimal(originalExpression.getExpression(),
                DateTimeUtils.DateTypes.DateTime);
            return ASTConstantBuilder.astConstant(value.toString(), ILScalar.DOUBLE);

          case TEXT:
            // Text is re-quoted so that the constant stays a string literal in the generated
            // expression.
            return ASTConstantBuilder.astConstant(StringUtils.quote(originalExpression.getExpression()), ILScalar.TEXT);

          case TIMEOFDAY:
            value = dateTimeUtils.dateStringToBigDecimal(originalExpression.getExpression(),
                DateTimeUtils.DateTypes.TimeOfDay);
            return ASTConstantBuilder.astConstant(value.toString(), ILScalar.DOUBLE);

          default:
            // Any other scalar keeps the literal exactly as written, quotes included, and it is
            // typed as text.
            return ASTConstantBuilder.astConstant(originalExpression.getExpression(), ILScalar.TEXT);

        }
      } catch (InvalidValueException e) {
        String msg = String.format("'%s' is not a valid date string.", originalExpression.getExpression());
        originalExpression.getValueLocation().registerError("", msg);
        throw new ParserException(msg);
      }
    };
  }

  /**
   * Preprocess the expression, then validate it.
   * @param originalExpression expression to preprocess
   * @return function from the bridge to the validating function
   */
  public Function<ILELBridge, Function<ILExpression, Function<ILExpression, ASTStatement>>> preProcessing(final ASTTranslatableExpression originalExpression) {
    return (ilelBridge) -> {
      // Preprocessing happens before validation, so validateRHS judges the preprocessed text
      // rather than what the user wrote.
      String preProcessed = ilelBridge.preprocessExpression(originalExpression.getExpression());
      return validateRHS(ilelBridge, ASTTranslatableExpressionBuilder.translatableExpression(originalExpression.getValueLocation(),
          preProcessed, originalExpression.getExpectedType()));
    };
  }

  /**
   * Preprocess the expression and return it.
   * @param originalExpression expression to preprocess
   * @return function returning the preprocessed expression
   */
  public BiFunction<ILELBridge, ILExpression, ASTExpression> preProcessingOnly(final ASTTranslatableExpression originalExpression) {
    return (ilelBridge, ilExpression) -> {
      String preProcessed = ilelBridge.preprocessExpression(originalExpression.getExpression());
      return ASTTranslatableExpressionBuilder.translatableExpression(originalExpression.getValueLocation(),
          preProcessed, originalExpression.getExpectedType());
    };
  }

  /**
   * Returns the model name as a text expression, whether it is a param reference, a name whose
   * class starts with "$", or anything else.
   * @return function returning the model name as a text expression
   */
  public BiFunction<ILELBridge, ILExpression, ASTExpression> isValidModel(ValueLocation<DataTransformSchema.Properties> action, String modelName, String className) {
    return (ilelBridge, ilExpression) -> {
      // The check is case-insensitive, so both "Param." and "param." count as a parameter
      // reference.
      if(modelName.toLowerCase().startsWith("param.")) {
        // Parameter reference
        return ASTTranslatableExpressionBuilder.translatableExpression(action, modelName,
            ASTTypeName.typeOf(ILScalar.TEXT.name()));
      }
      else if(!StringUtils.isBlank(className) && className.startsWith("$")) {
        // Class name starting with "$"
        return ASTTranslatableExpressionBuilder.translatableExpression(action, modelName,
            ASTTypeName.typeOf(ILScalar.TEXT.name()));
      }
      else {
        // All three branches build the same text expression. The split only documents which cases
        // are expected.
        return ASTTranslatableExpressionBuilder.translatableExpression(action, modelName,
            ASTTypeName.typeOf(ILScalar.TEXT.name()));
      }
    };
  }

  /**
   * Preprocess the RHS expression.
   * Form complete expression with preprocessed RHS and return the expression
   * @param expression location of the expression
   * @param lhs left hand side
   * @param operator operator between both sides
   * @param rhs right hand side, preprocessed
   * @return function returning the complete boolean expression
   */
  public BiFunction<ILELBridge, ILExpression, ASTExpression> preProcessingRHSAndFormCompleteExpressionWithLHS(final ValueLocation<String> expression,
      String lhs, String operator, String rhs) {
    return (ilelBridge, ilExpression) -> {
      String rhsPreProcessed = ilelBridge.preprocessExpression(rhs);
      // The parts are joined with no added spacing, so the operator must carry any spaces it
      // needs, for example " == ".
      String completeExpression = lhs+operator+rhsPreProcessed;
      return ASTTranslatableExpressionBuilder.translatableExpression(expression,
          completeExpression, ASTTypeName.typeOf("BOOLEAN"));
    };
  }

  /**
   * Pre-process the LHS and RHS expressions and then return the expression
   * @param expression location of the expression
   * @param lhs left hand side, preprocessed
   * @param operator operator between both sides
   * @param rhs right hand side, preprocessed
   * @return function returning the complete boolean expression
   */
  public BiFunction<ILELBridge, ILExpression, ASTExpression> preProcessingLHSAndRHSAndFormCompleteExpression(final ValueLocation<String> expression,
      String lhs, String operator, String rhs) {
    return (ilelBridge, ilExpression) -> {
      // Both sides are preprocessed independently before joining. Any preprocessing that spans the
      // operator is not applied.
      String lhsPreProcessed = ilelBridge.preprocessExpression(lhs);
      String rhsPreProcessed = ilelBridge.preprocessExpression(rhs);
      String completeExpression = lhsPreProcessed+operator+rhsPreProcessed;
      return ASTTranslatableExpressionBuilder.translatableExpression(expression,
          completeExpression, ASTTypeName.typeOf("BOOLEAN"));
    };
  }

  /**
   * If a literal RHS cannot be converted to the type of the LHS, a ParserException is thrown.
   * @param bridge : To access the IL nodes
   * @param originalExpression : Original Expression in AST
   * @return function from LHS expression in IL to the transformed RHS expression in AST
   */
  public Function<ILExpression, Function<ILExpression, ASTStatement>> validateRHS(ILELBridge bridge, final ASTTranslatableExpression originalExpression) {
    return (ilReferenceToLHS) -> {
      ILType typeOfRef = ilReferenceToLHS.getType();

      if(typeOfRef instanceof ILCellRecordType) {
        // A cell is reduced to the scalar type of its "value" property. The cast fails for cells
        // holding pages or lists.
        typeOfRef = (ILScalar) ((ILCellRecordType) typeOfRef).resolve("value");
      }

      // Only literals are converted and checked. Any other expression is returned untouched, and
      // its RHS argument is ignored.
      if (!StringUtils.isLiteral(originalExpression.getExpression())) {
        return (expression) -> {
          return originalExpression;
        };

      }

      try {
        String unquotedExpression = StringUtils.unquote(originalExpression.getExpression());
        BigDecimal value;
        BigDecimal dateTimeVal;
        ASTExpression returnExpression;
        boolean doDictionaryValidation = true;
        switch ((ILScalar)typeOfRef) {
          case DATE:
            value = dateTimeUtils.dateStringToBigDecimal(unquotedExpression,
                DateTimeUtils.DateTypes.Date);
            returnExpression = ASTConstantBuilder.astConstant(value.toString(), ILScalar.INTEGER);
            // Date and datetime literals become numeric constants, so comparing them with a
            // dictionary entry that expects a date string would fail. Validation is therefore
            // switched off for them.
            doDictionaryValidation = false;
            break;

          case DATETIME:
            dateTimeVal = dateTimeUtils.dateStringToBigDecimal(unquotedExpression,
                DateTimeUtils.DateTypes.DateTime);
            returnExpression = ASTConstantBuilder.astConstant(dateTimeVal.toString(), ILScalar.DOUBLE);
            doDictionaryValidation = false;
            break;

          case INTEGER:
            // The result is discarded; only the NumberFormatException matters. It is caught below
            // and reported as a type mismatch. Values outside the int range, such as "3000000000",
            // are rejected here too.
            Integer.parseInt(unquotedExpression); // throws if the value is not a number
            returnExpression = ASTConstantBuilder.astConstant(unquotedExpression, ILScalar.INTEGER);
            break;

          case DOUBLE:
            Double.parseDouble(unquotedExpression); // throws if the value is not a number
            returnExpression = ASTConstantBuilder.astConstant(unquotedExpression, ILScalar.DOUBLE);
            break;
          case DECIMAL:
            FUAUtil.parseBigDecimal(unquotedExpression); // throws if the value is not a number
            // The decimal is kept as a TEXT constant even though it parsed as a number, so its
            // digits and scale reach the generated code unchanged.
            returnExpression = ASTConstantBuilder.astConstant(unquotedExpression, ILScalar.TEXT);
            break;
          default:
            returnExpression = ASTConstantBuilder.astConstant(unquotedExpression, ILScalar.TEXT);
            break;
        }

        return dictionaryValidation(bridge, returnExpression, doDictionaryValidation);

      } catch (Exception e) {
        String msg = String.format("'%s' is not a valid expected type. Expected Type is %s",
            originalExpression.getExpression(), ((ILScalar)typeOfRef).toString());
        originalExpression.getValueLocation().registerError("", msg);
        throw new ParserException(msg);
      }
    };

  }

  /**
   * Validate the value against the model dictionary.
   * @param bridge gives access to the dictionary
   * @param expression constant value to validate
   * @param doValidation whether to validate at all
   * @return Return the expression
   */
  public Function<ILExpression, ASTStatement> dictionaryValidation(ILELBridge bridge, ASTExpression expression, boolean doValidation) {
    return (resolvedDefaultPropertyExpression) -> {
          // resolve default value
          if(doValidation && resolvedDefaultPropertyExpression!=null) {
            // Both casts assume the resolved expression is a field address wrapping a field access
            // whose name is a constant string. Any other shape throws ClassCastException. Callers
            // pass null to skip this block entirely.
            String propName = (String) ((ILConstant) ((ILFieldAccess)((ILFieldAddress) resolvedDefaultPropertyExpression).getValue()).getName()).getValue();
            String className = ((ILPageRecordType)((ILFieldAccess)((ILFieldAddress) resolvedDefaultPropertyExpression).getValue()).getRecord().getType()).getPageClass().getClassName();

          // validate default value
          String errorMessage = bridge.getDictionary().validate(className, propName,((ASTConstant) expression).getValue());
          if (!StringUtils.isBlank(errorMessage)) {
            throw new ParserException(errorMessage);
          }
        }
        return expression;
    };

  }

  /**
   * Adapts the Function to a BiFunction
   * @param function curried function to adapt
   * @param validate whether the expression is passed for dictionary validation
   * @return the adapted function
   */
  public BiFunction<ILELBridge, ILExpression, ASTStatement> adoptToBiFunction(Function<ILELBridge, Function<ILExpression, Function<ILExpression,ASTStatement>>> function, boolean validate) {
    return (bridge, expression) -> {
      Function<ILExpression, Function<ILExpression,ASTStatement>> validatorFunction = function.apply(bridge);//Now we have a function that requires a rhs value
      // The same IL expression serves as the LHS, to pick the conversion type, and, when validate
      // is true, as the source that dictionaryValidation inspects.
      Function<ILExpression, ASTStatement> dictionaryValidation = validatorFunction.apply(expression);//Now we have a function, that when applied, will return the final result(this is doing dictionary validation)
      // Passing null makes dictionaryValidation return the expression without consulting the
      // dictionary, even for non-date literals.
      if(validate)
        return dictionaryValidation.apply(expression);//Now we can apply this function with source expression or null.
      else
        return dictionaryValidation.apply(null);
    };
  }


  /**
   * Returns an AST assignment node with target types and source expression type determined from
   * the type of the input IL expression.
   * If the source is a literal that fails dictionary validation, a ParserException is thrown.
   *
   * @param assignment input AST assignment node
   * @return an AST assignment node with type of the target and source expression that are determined from the type of the IL expression.
   */
  public BiFunction<ILELBridge, ILExpression, ASTStatement> validateForAssignment(final ASTAssignment assignment) {
    return (bridge, expression)-> {
      ILExpression targetILExpression = expression;

      ASTTranslatableExpression sourceExpression = (ASTTranslatableExpression) assignment.getSource();

      // The check uses the preprocessed text, so a literal produced by preprocessing is validated
      // too. The assignment passed on below still carries the source as it was written.
      String preProcessedSourceExpression = bridge.preprocessExpression(sourceExpression.getExpression());

      // Literal values are dictionary-validated against the target property. Param targets are
      // skipped because they have no page class to look up.
      if(StringUtils.isLiteral(preProcessedSourceExpression) && !isParamRecordTypeILExpression(targetILExpression)) {
        ILFieldAccess field = getFieldAccess(targetILExpression);

        String propName = (String) ((ILConstant) field.getName()).getValue();
        String className = ((ILPageRecordType) field.getRecord().getType()).getPageClass().getClassName();

        // Do dictionary validation
        String errorMessage = bridge.getDictionary().validate(className, propName, StringUtils.unquote(preProcessedSourceExpression));
        if (!StringUtils.isBlank(errorMessage)) {
          throw new ParserException(errorMessage);
        }
      }

      Function<ILExpression, ASTStatement> targetTypeFunction = calculateTargetType(assignment);
      ASTStatement transformedAssignment = targetTypeFunction.apply(targetILExpression);

      return transformedAssignment;
    };
  }

  ILFieldAccess getFieldAccess(ILExpression expression)
  {
    // The target is expected to be a field address. A subscripted target such as ".List(1)" is an
    // indexed access, so its collection field is used for the property name.
    Sink fieldSink = (Sink) ((ILFieldAddress) expression).getValue();
    if (fieldSink instanceof ILIndexedAccess) {
      return (ILFieldAccess) ((ILIndexedAccess) fieldSink).getCollection();
    }
    return (ILFieldAccess) fieldSink;
  }

  private boolean isParamRecordTypeILExpression(ILExpression targetILExpression)
  {
    return targetILExpression instanceof ILFieldAccess &&
        ((ILFieldAccess) targetILExpression).getRecord().getType() instanceof ILParamRecordType;
  }

  /**
   * Returns an AST node with input type (e.g. text) determined from the type of the column.
   *
   * Returns a function that maps an IL expression to an AST expression. The type of the input IL
   * type is either a column (represented by a scalar) or a cell. A column property can be obtained
   * from a cell.
   *
   * @param originalExpression input AST expression.
   * @return an AST expression with type that is determined from the type of the IL expression.
   */
  public Function<ILExpression, ASTExpression> guessDecisionTreeInputType(final ASTTranslatableExpression originalExpression) {
    return (ilExpr) -> {
      ILType type = ilExpr.getType();
      ASTScalarType columnType;
      ASTExpression dateTimeExpression;
      ILScalar scalar;
      // Find the type of the property from the first row
      if (type instanceof ILCellRecordType) {
        // A cell takes its type from its "value" property. Date and datetime inputs are wrapped in
        // a parse call so the comparison is made on the numeric form.
        scalar = (ILScalar) ((ILCellRecordType) ilExpr.getType()).resolve("value");

        columnType = ASTScalarTypeBuilder
            .scalarType(scalar);
        // While evaluating DT inputs, if the standard say the input is of type date, we have don the conversion
        // Otherwise, we have left it as it is.
        switch (scalar) {
          case DATE:
            dateTimeExpression = ASTPlatformFunctionCallBuilder
                .astPlatformFunctionCallBuilder(PlatformFunction.FUAUTIL_parseStringAsDate_decimal,
                    Arrays.asList(ASTReferenceBuilder.reference("pega"), ASTTranslatableExpressionBuilder
                        .translatableExpression(null, originalExpression.getExpression(), ASTTypeName.typeOf("TEXT"))));
            return dateTimeExpression;
          case DATETIME:
            dateTimeExpression = ASTPlatformFunctionCallBuilder
                .astPlatformFunctionCallBuilder(PlatformFunction.FUAUTIL_parseStringAsDateTime_decimal,
                    Arrays.asList(ASTReferenceBuilder.reference("pega"), ASTTranslatableExpressionBuilder
                        .translatableExpression(null, originalExpression.getExpression(), ASTTypeName.typeOf("TEXT"))));
            return dateTimeExpression;
          default:
            // Other types are typed as the column itself, keeping the original location.
            return new ASTTranslatableExpression(originalExpression.getValueLocation(),
                originalExpression.getExpression(), columnType);
        }
      }

      // Find the type of the column  itself (a real scalar)
      if (type instanceof ILScalar) {
        scalar = (ILScalar) type;
        columnType = ASTScalarTypeBuilder.scalarType(scalar);
        // While evaluating DT inputs, if the standard say the input is of type date, we have don the conversion
        // Otherwise, we have left it as it is.
        switch (scalar) {
          case DATE:
            dateTimeExpression = ASTPlatformFunctionCallBuilder
                .astPlatformFunctionCallBuilder(PlatformFunction.FUAUTIL_parseStringAsDate_decimal,
                    Arrays.asList(ASTReferenceBuilder.reference("pega"),
                        ASTTranslatableExpressionBuilder
                            .translatableExpression(null, "param.DecisionTreeInput",
                                ASTTypeName.typeOf("TEXT"))));
            return dateTimeExpression;
          case DATETIME:
            dateTimeExpression = ASTPlatformFunctionCallBuilder
                .astPlatformFunctionCallBuilder(PlatformFunction.FUAUTIL_parseStringAsDateTime_decimal,
                    Arrays.asList(ASTReferenceBuilder.reference("pega"),
                        ASTTranslatableExpressionBuilder
                            .translatableExpression(null, "param.DecisionTreeInput",
                                ASTTypeName.typeOf("TEXT"))));
            return dateTimeExpression;
          default:
            return new ASTTranslatableExpression(originalExpression.getValueLocation(),
                originalExpression.getExpression(), columnType);
        }
      }

      // Do not know how to derive the column type of the input expression
      String msg = String.format("Expected ILType to be either ILCellRecordType or ILScalar but getting %s",
          type);
      // Neither a cell nor a scalar can supply a type. The error is registered at the source
      // before parsing stops.
      originalExpression.getValueLocation().registerError("", msg);
      throw new ParserException(msg);
    };
  }

    /**
     * Returns an AST assignment node with target types and source expression type determined from
     * the type of the input IL expression.
     *
     * @param originalAssignment input AST statement.
     * @return an AST assignment node with type of the target and source expression that are
     * determined from the type of the IL expression.
     */
    public Function<ILExpression, ASTStatement> calculateTargetType(final ASTAssignment originalAssignment)  {
      return (ilExpr) -> {
        ILType type = ilExpr.getType();
        ASTTypeName astTypeName = type.accept(
            new ExceptionThrowingTypeVisitor<ASTTypeName>() {
              @Override
              public ASTTypeName visit(ILCellRecordType cellRecordType) {
                // For a cell, the type of its "value" property decides the AST type. Types with no
                // override here, including a bare page record type, make the outer visitor throw.
                return cellRecordType.resolve("value")
                    .accept(new ExceptionThrowingTypeVisitor<ASTTypeName>() {
                      @Override
                      public ASTTypeName visit(ILScalar scalar) {
                        return ASTScalarTypeBuilder.scalarType(scalar);
                      }

                      @Override
                      public ASTTypeName visit(ILPageRecordType pageRecordType) {
                        return ASTPageTypeBuilder.pageType(pageRecordType.getPageClass().getClassName());
                      }

                      @Override
                      public ASTTypeName visit(ILListType listRecordType) {
                        ASTTypeName type;
                        if (listRecordType.getValueType() instanceof ILPageRecordType) {
                          ILPageRecordType pageType = (ILPageRecordType) listRecordType.getValueType();
                          type = ASTPageTypeBuilder.pageType(pageType.getPageClass().getClassName());
                          return ASTListTypeBuilder.listType(type);
                        }
                        else if (listRecordType.getValueType() instanceof ILScalar) {
                          ILScalar scalar = (ILScalar) listRecordType.getValueType();
                          type = ASTScalarTypeBuilder.scalarType(scalar);
                          return ASTListTypeBuilder.listType(type);
                        }
                        else {
                          throw new UnsupportedTypeException(listRecordType.getValueType());
                        }
                      }

                      /**
                       * Handles a group record by resolving the type of its values.
                       */
                      @Override
                      public ASTTypeName visit(ILGroupType groupRecordType) {
                        ASTTypeName valueType;
                        if (groupRecordType.getValueType() instanceof ILPageRecordType
                            || groupRecordType.getValueType() instanceof ILScalar) {
                          // The group's value type is dispatched back through this same visitor,
                          // so pages and scalars get the same mapping as a cell value. Nested
                          // lists and groups are rejected above.
                          valueType = groupRecordType.getValueType().accept(this);
                        }
                        else {
                          throw new UnsupportedTypeException(groupRecordType.getValueType());
                        }
                        return ASTGroupTypeBuilder.groupType(valueType);
                      }
                    });
              }

              @Override
              public ASTTypeName visit(ILScalar scalar) {
                return ASTScalarTypeBuilder.scalarType(scalar);
              }
            });

        ASTTranslatableExpression target = (ASTTranslatableExpression) originalAssignment.getTarget();

        // Rebuild the target with the resolved type.
        target = ASTTranslatableExpressionBuilder.translatableExpression(
            target.getValueLocation(), target.getExpression(),
            astTypeName, true);

        ASTExpression source = originalAssignment.getSource();

        if (source instanceof ASTTranslatableExpression) {
          ASTTranslatableExpression tmp = (ASTTranslatableExpression)source;
          // only do the target to source expression type propagation if source has
          // unknown fall back type
          if (tmp.getExpectedType() == ASTTypeName.UNKNOWN) {
            if(astTypeName instanceof ASTPageType && StringUtils.isLiteral(tmp.getExpression())){
              //Lets fall back if its a Page to Literal String assignment
              throw new UnsupportedOperationException("Falling back for Page to Literal String Assignment");
            }
            else if(astTypeName instanceof ASTScalarType && ((ASTScalarType) astTypeName).getType().equals(ILScalar.DATE)){
              throw new UnsupportedOperationException("Falling back when lhs is date but RHS is unknown type ");
            }
            source = ASTTranslatableExpressionBuilder.translatableExpression(
                tmp.getValueLocation(), tmp.getExpression(),
                astTypeName);
          }
        }

        return ASTAssignmentBuilder.assignment(
            originalAssignment.getValueLocation(), target, source, originalAssignment.isChecked());
      };
    }

  /**
   * Returns a function that when called determines the type of the Page from the input IL type,
   * and returns an AST expression with Page type (including the Page Class name).
   *
   * @param originalExpression contains the expression whose type should be guessed.
   * @return an expression whose type is guessed
   */
  public BiFunction<ILELBridge, ILExpression, ASTExpression> calculatePageType(final ASTTranslatableExpression originalExpression) {
    return (bridge, ilExpr) -> {
      ILType type = ilExpr.getType();
      ILPageRecordType pageRecordType = null;
      // We know that ilExpr is a cell record e.g. ".TODO(<int>0</int>)". We need to resolve the "value"
      // property. In case of page-list types we will find Page as a list of pages (e.g. a value is an
      // array of pages). In case of a scoped-page the value is the Page itself.
      if (type instanceof ILCellRecordType) {
        // For cells, the "value" property holds the page, page list, or page group. Unwrapping it
        // first lets the list, group, and page branches below handle both cells and direct
        // references.
        type = ((ILCellRecordType) ilExpr.getType()).resolve("value");
      }

      if (type instanceof ILListType) {
        // These casts assume lists and groups reached here hold pages. A scalar list throws
        // ClassCastException.
        pageRecordType = (ILPageRecordType) ((ILListType) type).getValueType();
        return ASTTranslatableExpressionBuilder.translatableExpression(originalExpression.getValueLocation(),
            originalExpression.getExpression(),
            ASTListTypeBuilder.listType(
                ASTPageTypeBuilder.pageType(pageRecordType.getPageClass().getClassName())));
      }
      else if (type instanceof ILGroupType) {
        pageRecordType = (ILPageRecordType) ((ILGroupType) type).getValueType();
        return ASTTranslatableExpressionBuilder.translatableExpression(originalExpression.getValueLocation(),
            originalExpression.getExpression(),
            ASTGroupTypeBuilder.groupType(
                ASTPageTypeBuilder.pageType(pageRecordType.getPageClass().getClassName())));
      }
      else if (type instanceof ILPageRecordType) {
        pageRecordType = (ILPageRecordType) type;
        return ASTTranslatableExpressionBuilder.translatableExpression(originalExpression.getValueLocation(),
            originalExpression.getExpression(),
            ASTPageTypeBuilder.pageType(pageRecordType.getPageClass().getClassName()));
      }else if (ilExpr instanceof ILConstant  && ILScalar.TEXT.equals(type)) {
          String namedPage = originalExpression.getExpression();

          // "Primary", matched in any case, refers to the current page and needs no class lookup
          // in the page directory.
          if (namedPage.equalsIgnoreCase("Primary")) {
            return new ASTPageAccess(namedPage);
          }

          // When referencing a named-page we resolve ILConstant{TEXT} and can grab a type associated with this page
          // via named-page directory type info.
          pageRecordType = (ILPageRecordType) bridge.getPageDirectoryRecordType().resolve(namedPage);
          return ASTTranslatableExpressionBuilder.translatableExpression(originalExpression.getValueLocation(),
              namedPage,
              ASTPageTypeBuilder.pageType(pageRecordType.getPageClass().getClassName()));
      }
      else if(ILScalar.TEXT.equals(type) && originalExpression.getExpression().toLowerCase().startsWith("param.")) //Most probably its param page
      {
        if(ilExpr instanceof ILFieldAccess)
        {
          // The field's name, rather than the full "param." text, is the key looked up in the page
          // directory.
          String paramPage = ((ILIdentifierText) ((ILFieldAccess)ilExpr).getName()).getValue();
          pageRecordType = (ILPageRecordType) bridge.getPageDirectoryRecordType().resolve(paramPage);
          return ASTTranslatableExpressionBuilder.translatableExpression(originalExpression.getValueLocation(),
              originalExpression.getExpression(),
              ASTPageTypeBuilder.pageType(pageRecordType.getPageClass().getClassName()));
        }
        throw new ParserException("Expected IlExpression to be Field Acces when we are dealing with param expexpression with upadte page"+ ilExpr);

      }
      else {
        String msg = String.format("Expected ILType to be either ILCellRecordType, ILPageRecordType, or ILScalar.TEXT reference to Page in Pages & Classes but getting %s", type);
        originalExpression.getValueLocation().registerError("", msg);
        throw new ParserException(msg);
      }
    };
  }

  /**
   * Calculates the Page type used for adding Page to an existing array of Pages.
   * Ex:Target.AddToList(Page<MyPage>)
   * Page Type proxy is required here, as after AddToList method is called, target needs to be updated with Page type
   * @param originalExpression expression referring to the target page list
   * @return function returning the expression typed as a list of pages
   */
  public BiFunction<ILELBridge, ILExpression, ASTExpression> calculateTargetListType(final ASTTranslatableExpression originalExpression) {
    return (bridge, ilExpr) -> {
      // The target must be a field address over an indexed access, as in ".List(<append>)". Any
      // other shape throws ClassCastException before the checks below run.
      ILType type = (((ILIndexedAccess) ((ILFieldAddress)ilExpr).getValue()).getCollection().getType());
      ILPageRecordType pageRecordType = null;

      if (type instanceof ILListType) {
        pageRecordType = (ILPageRecordType) ((ILListType) type).getValueType();
        String className = pageRecordType.getPageClass().getClassName();
        String propName = originalExpression.getValueLocation().value().toString();

        // Lightweight lists are refused as AddToList targets. The propName null check comes after
        // toString(), which cannot return null for a well-behaved value.
        if(propName != null && className != null && ((EngineDictionary.I) bridge.getDictionary()).isLightweight(className, propName))
        {
          String msg = "Target cannot be a Light Weight List";
          throw new ParserException(msg);
        }

        // A trailing ")" means the user wrote a subscript. An AddToList target must name the whole
        // list.
        if (propName.endsWith(")"))
        {
          String msg = "Target Property must not use Subscript";
          throw new ParserException(msg);
        }

        return ASTTranslatableExpressionBuilder.translatableExpression(originalExpression.getValueLocation(),
            originalExpression.getExpression(),
            ASTListTypeBuilder.listType(
                ASTPageTypeBuilder.pageType(pageRecordType.getPageClass().getClassName())));
      }

      // Reached when the collection is not a list, for example a page group or a scalar.
      String msg = "Target should be a PageList Property";
      throw new ParserException(msg);

    };
  }
}
