package com.lanritec.decision.dsm;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

/**
 * The individual parameter block in a DSM Java FUA paramter block
 */
public class FUAParameter implements FUAParameterBuilder
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: FUAParameter.java 0 2019-10-10 14:59:39Z - $");
  
  private FirstUseAssembler fua;
  private String value;
  private String defaultValue;
  /**
   * Plain values are wrapped in double quotes at build time unless doNotQuote() was called or an
   * expression was set.
   */
  private boolean quote = true;
  /**
   * Once true, build() never adds quotes, because the value is already Java source text.
   */
  private boolean expression = false;
  
  FUAParameter(FirstUseAssembler fua)
  {
    this.fua = fua;    
  }
  
  /**
   * Set the parameter value. It will be quoted in the DSM
   * @param value The value that will be quoted in the DSM 
   * 	Java FUA time
   * @return itself to allow chaining
   */
  public FUAParameter value(String value)
  {
    return this.value(value, null);
  }
  
  
  /**
   * Set the parameter value
   * @param value The value that will not be quoted in the DSM Java FUA time
   * @return itself to allow chaining
   */
  public FUAParameter value(boolean value)
  {
    // A boolean becomes the literal true or false in the generated code, so it must stay unquoted.
    doNotQuote();
    return this.value(Boolean.toString(value), null);
  }
  
  
  /**
   * Set the parameter value, and have the System fall back to the
   * defaultValue when the value is blank at build time
   * @param value The value that will be quoted in the DSM Java FUA time
   * @param defaultValue The default value that we will fall back to
   * @return itself to allow chaining
   */
  public FUAParameter value(String value, String defaultValue)
  {
    // Only the value is stored here; the fallback to defaultValue happens later, in build(), when
    // the value is blank.
    this.value = value;
    this.defaultValue = defaultValue;
    return this;
  }
  
  
  /**
   * do not quote the parameter 
   * @return itself to allow chaining
   */
  public FUAParameter doNotQuote()
  {
    this.quote = false;
    return this;
  }
  
  
  /**
   * Gets the {@link CodeGenerator} for a embed java expression
   * @param expressionProperty The expression property to be embedded 
   * @param defaultValue The default value of the expression
   * @param expectedJavaType The expected java type of the expression
   * @return The {@link CodeGenerator} for the expression
   */
  public CodeGenerator expressionCodeGen(ClipboardProperty expressionProperty, String defaultValue, String expectedJavaType)
  {
    return this.expressionCodeGen(expressionProperty, defaultValue, expectedJavaType, null);
  }
  
  
  /**
   * Gets the {@link CodeGenerator} for a embed java expression
   * @param expressionProperty The expression property to be embedded 
   * @param defaultValue The default value of the expression
   * @param expectedJavaType The expected java type of the expression
   * @param stepPageClazz the step page class for the expression
   * @return The {@link CodeGenerator} for the expression
   */
  public CodeGenerator expressionCodeGen(ClipboardProperty expressionProperty, String defaultValue, String expectedJavaType, String stepPageClazz)
  {
    boolean hasStepPage = !StringUtils.isBlank(stepPageClazz);
    // With an empty expression and a non-null default, the default text itself is translated as
    // the expression.
    if 
    (
      expressionProperty.isEmpty() &&
      defaultValue != null
    )
    {
      // use a temporary property holding the default value as the expression
      expressionProperty = this.fua.getThread().createPage("@baseclass", "").getProperty("pyTemp");
      expressionProperty.setValue(defaultValue);
    }  
    
    // An empty expression, or one that is exactly two double quotes, gets a type-appropriate
    // literal and no code generator; callers must handle the null return.
    if 
    (
      expressionProperty.isEmpty() ||
      expressionProperty.getStringValue().equals("\"\"")
    )
    {
      value = defaultExpressionValue(expectedJavaType);
      this.expression = true;
      return null;
    }

    CodeGenerator expectedType = this.fua.getCodeGenerator();
    expectedType.setJavaType(expectedJavaType);
    expectedType.setMustHaveVariable(true);
    // The generator must produce an assignment to a variable; the branches below take the
    // right-hand side from that assignment.
    expectedType.setGeneratedType(4);
    
    // The push and the pop must stay paired so the assembler's step-page stack is left as it was
    // found.
    if (hasStepPage) 
      this.fua.pushStepPage("", stepPageClazz, true, false);

    CodeGenerator codeGenerator = this.fua.translateExpression(expressionProperty.getStringValue(), expressionProperty, expectedType, true, true);

    if (hasStepPage)
      fua.popStepPage();

    List<?> messages = codeGenerator.getErrorMessages();
    
    // On translation errors the default literal is kept, followed by a block that throws an
    // unresolved-assembly error when the generated code runs.
    if (messages != null && !messages.isEmpty())
    {
      value = defaultExpressionValue(expectedJavaType);
      value += 
        "\n" +
        "{com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"" +
        codeGenerator.getErrorMessagesAsString(true, true) +
        "\");}";
    }
    else
    {
      String expression = codeGenerator.getPrimary().trim();

      // Multi-line output with a tertiary part is kept whole, and "=" plus the tertiary text is
      // appended.
      if 
      (
        expression.indexOf('\n') != -1 &&
        !StringUtils.isBlank(codeGenerator.getTertiary())
      )
      {
        expression += "\n=" + codeGenerator.getTertiary();
      }
      else
      {
        // For single-line output such as "x = a + b;", only the text after the first '=' is kept,
        // giving " a + b".
        int idx = expression.indexOf('=');

        if (idx < 0)
          throw new PRRuntimeException("Generated expression does not contain assignment");
        expression = expression.substring(idx + 1);

        if (expression.endsWith(";"))
          expression = expression.substring(0, expression.length() - 1);
      }

      value = expression;
    }
    this.expression = true;
    return codeGenerator;
}
  
  /**
   * Maps the expected Java type to a literal of that type. For example, "double" gives 0d, and an
   * unrecognised type gives an empty string literal.
   */
  private String defaultExpressionValue(String expectedJavaType)
  {
    String value;
    if ("String".equals(expectedJavaType))
      value = "\"\"";
    else if ("clipboardpage".equals(expectedJavaType) || "property".equals(expectedJavaType))
      value = "null";
    else if ("double".equals(expectedJavaType))
      value = "0d";
    else if ("int".equals(expectedJavaType))
      value = "0";
    else if ("boolean".equals(expectedJavaType))
      value = "false";
    else
      value = "\"\"";
    return value;
  }
  
  /**
   * Embed a java expression into DSM Java FUA 
   * @param expressionProperty The expression property to be embedded 
   * @param defaultValue The default value of the expression
   * @param expectedJavaType The expected java type of the expression
   * @return itself to allow chaining
   * 
   * @see #expressionCodeGen(ClipboardProperty, String, String, String)
   */
  public FUAParameter expression(ClipboardProperty expressionProperty, String defaultValue, String expectedJavaType)
  {
    this.expressionCodeGen(expressionProperty, defaultValue, expectedJavaType); 
    return this;
  }
  	
  /**
   * Embed a java expression into DSM Java FUA 
   * 
   * @param expressionProperty The expression property to be embedded 
   * @param expectedJavaType The expected java type of the expression
   * @return itself to allow chaining
   * 
   * @see #expression(ClipboardProperty, String, String)
   */
  public FUAParameter expression(ClipboardProperty expressionProperty, String expectedJavaType)
  {
    expression(expressionProperty, null, expectedJavaType); 
    return this;
  }
  
  /**
   * Embed a java expression into DSM Java FUA, same as
   * {@link #expression(ClipboardProperty, String)}
   *
   * @param expressionProperty The expression property to be embedded
   * @param expectedJavaType The resulting java type of the expression
   * @return itself to allow chaining
   * 
   * @see #expression(ClipboardProperty, String)
   */
  public FUAParameter expressionReturn(ClipboardProperty expressionProperty, String expectedJavaType)
  {
		expression(expressionProperty, null, expectedJavaType); 
		return this;
  }
  
  /**
   * Build the FUA Parameter
   * @return the resulting string
   */
  @Override
  public Object build()
  {
  	String value = this.value;
    // A blank value falls back to defaultValue; if both are null the result is the empty string,
    // quoted as "" unless quoting is off.
    if (StringUtils.isBlank(value))
      value = defaultValue;
    if (value == null)
      value = "";
  	if (quote && !expression)
  		value = "\"" + value + "\"";
		
    return value;
  }
}
