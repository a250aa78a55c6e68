/*
 * Evaluates a rule expression at runtime by turning it into Java, compiling it and running the
 * result. The constructor obtains an Assembler configured from the top-level rule page. evaluate
 * calls translateExpression, which translates the expression inside pushed step-page context and
 * wraps the Java in a class template through embedInClass. It then calls compileJava, which
 * recompiles and reloads the class under a class-wide lock. Finally it invokes the class's static
 * evaluate method with the given pages pushed as stack frames. Every call compiles to the same
 * class name, replacing the previously loaded class.
 */
package com.lanritec.decision.expr;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/**
 * Pega Rules expression evaluator
 */
public class PegaExpressionEvaluator {
  public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register( "$Id: PegaExpressionEvaluator.java 0 2019-10-10 14:59:40Z - $"  );

  private final static LogHelper oLog = new LogHelper( PegaExpressionEvaluator.class );
  
  /**
   * The package and class name must match the package and class declarations in the template;
   * together they form com.belvarex.generated.custom.PegaExpression.
   */
  private final static String CLASS_NAME = "PegaExpression";  
  private final static String PACKAGE_NAME = "com.belvarex.generated.custom";
  private final static String DOT = ".";
  
  private static final String PAGE_NOT_SUPPORTED_MSG =
      "Cannot evaluate the expression: ClipboardPage or ClipboardProperty return type is not supported.";
  
  private final PegaAPI pega;
  private final Assembler assembler;

  /**
   * Built lazily by embedInClass and shared by all instances. It holds two %s slots: one for
   * statements and one for the returned expression.
   */
  private static String JAVA_SOURCE_CODE_TEMPLATE = null;

  /**
   * Set only when translation reports errors; the text is then logged.
   */
  private StringBuffer errs;
  
  /**
   * Builds a scratch page of the rule's class that carries the rule's parameters,
   * pages-and-classes, ruleset and ruleset version. The Assembler then resolves names in the
   * expression as that rule would.
   */
  private PegaExpressionEvaluator( PublicAPI tools ) {
    this.pega = (PegaAPI)tools;
    ClipboardPage rule = tools.getPrimaryPage().getTopLevelPage();

    ClipboardPage myStepPage = tools.createPage( rule.getClassName(), "" );
    myStepPage.getProperty( "pyParameters" ).setValue( rule.getIfPresent( "pyParameters" ));
    myStepPage.getProperty( "pyPagesAndClasses" ).setValue( rule.getIfPresent( "pyPagesAndClasses" ));

    myStepPage.putString( ".pyRuleSet", rule.getString( "pyRuleSet" ));
    myStepPage.putString( ".pyRuleSetVersion", rule.getString( "pyRuleSetVersion" ));
    myStepPage.putString( ".isRuntime", "true" );

    // Only Rule-Obj-Activity maps to the Action aspect; any other class name, including null,
    // yields null.
    Function<String,String> suggestAspect = (String aspectName) -> {
      if (aspectName == null) {
        return null;
      }
      
      switch (aspectName) {
      case "Rule-Obj-Activity":
        return Aspect.Action.name();

      default:
        return null;
      }
    };
    
    // The returned page holds the assembler in .pyFUAInstance. If it is absent, the page's
    // messages are included in the exception.
    ClipboardPage assemblerPage = pega.getExpressionFUA( myStepPage, suggestAspect.apply( rule.getClassName() ), true );
    this.assembler = (Assembler) assemblerPage.getObject( ".pyFUAInstance" );
    if ( this.assembler == null ) {
      throw new IllegalArgumentException(
        "Failed to get Assembler for class: " + rule.getClassName() + ". Details: " + assemblerPage.getMessagesAll());
    }
  }

  /**
   * Creates a new evaluator, and so a new Assembler, on every call; nothing is cached.
   */
  public static PegaExpressionEvaluator getInstance( PublicAPI tools ) {
    return new PegaExpressionEvaluator( tools );
  }

  private Class<?> compileJava(String className, String javaClassSource) {
    IPRNode node = (IPRNode)PREngineProvider.getSession().getNodeContainer();
    PRClassLoader loader = (PRClassLoader)node.getClassLoader();
    // Every evaluation compiles to the same class name, so invalidation, compilation and loading
    // are serialized across all threads and instances.
    synchronized (PegaExpressionEvaluator.class) {
    // Invalidating first makes the following load return the newly compiled class rather than a
    // previously loaded one.
    loader.invalidate(className); // invalidate the old class (if present)

    try {
      JavaCompilationResults compileClass = this.assembler.compileClass(className, javaClassSource);
      // Any result other than SUCCESS fails with the generated source and the compiler messages
      // attached.
      if ( !compileClass.is("SUCCESS") )
        throw new PRRuntimeException( "Compilation failed for " + className + "\nJava source:\n" + javaClassSource + "\nDetails: \n" + compileClass.getMessages() );
      return PREngineProvider.getExec().getPRClassLoaderUtils().loadClass( className );
    } catch (ClassNotFoundException e) {
      throw new PRRuntimeException( e );
    }
    }
  }

  private String translateExpression(String pegaExpression, String primaryPageClass, String stepPageClass) {
    String ret = null;

    // The primary page is always pushed; the step page is pushed only when its class name is
    // non-blank.
    boolean hasStepPage = !StringUtils.isBlank( stepPageClass );

    // prepare context
    assembler.pushStepPage("", primaryPageClass, true, true);
    if (hasStepPage) {
      assembler.pushStepPage("", stepPageClass, true, false);
    }

    // Both stay null when the translator returns no code.
    String thePrimary = null;
    String theTertiary = null;

    try {
      CodeGenerator theCode = assembler.translateExpression(pegaExpression, null, null, false, true);
      if (theCode != null) {
        // ClipboardPage and ClipboardProperty results are not supported
        if ( "ClipboardPage".equals( theCode.getJavaType() ) || "ClipboardProperty".equals( theCode.getJavaType() )) {
          // Page and property results are rejected before any Java is generated.
          throw new PRRuntimeException( PAGE_NOT_SUPPORTED_MSG );
        } else {
          thePrimary = theCode.getPrimary();
          theTertiary = theCode.getTertiary();
          if (oLog.isDebugEnabled() && !StringUtils.isBlank( thePrimary )) {
            oLog.debug( "Generated expression for " + pegaExpression + ": " + thePrimary );
          }

          // Error messages do not stop the process. They are joined one per line and logged, and
          // the code is still wrapped and compiled.
          List errMsgs = theCode.getErrorMessages();
          if (errMsgs != null && !errMsgs.isEmpty()) {
            errs = new StringBuffer(" Details: ");
            for ( Iterator itr = errMsgs.iterator(); itr.hasNext(); ) {
              errs.append( itr.next() );
              errs.append( "\n" );
            }
            oLog.error(errs.toString());
          }
        }
      }
    } finally {
      assembler.popStepPage();
      if (hasStepPage) {
        assembler.popStepPage();
      }
    }

    ret = embedInClass(thePrimary, theTertiary);
    return ret;
  }

  public Object evaluate(String pegaExpr, ClipboardPage primaryPage, ClipboardPage stepPage) {
    // A null step page becomes an empty class name, so translation pushes only the primary page.
    String stepPageClass = "";
    if (stepPage != null) {
      stepPageClass = stepPage.getClassName();
    }

    final String javaExpr = translateExpression(pegaExpr, primaryPage.getClassName(), stepPageClass);
    final String className = PACKAGE_NAME + DOT + CLASS_NAME;
    final Class<?> pegaExpression = compileJava( className, javaExpr );

    // Frames are pushed only after a successful compile, and are popped in reverse order in the
    // finally block.
    PRStackFrame primaryStackFrame = null;
    if (primaryPage != null) {
      primaryStackFrame = pega.pushStackFrame(null, primaryPage, true, true, PRStackFrame.Type.DEFAULT, "");
    }
    PRStackFrame stepStackFrame = null;
    if (stepPage != null) {
      stepStackFrame = pega.pushStackFrame(null, stepPage, false, true, PRStackFrame.Type.DEFAULT, "");
    }

    try {
      // Matches the signature in the template. The method is static, so it is invoked with a null
      // target and the step page is passed as myStepPage.
      Method evaluate = pegaExpression.getDeclaredMethod("evaluate",  PublicAPI.class, ClipboardPage.class );
      return evaluate.invoke(null, pega, stepPage);
    } catch (SecurityException e) {
      throw new PRRuntimeException("Cannot validate the expression: " + pegaExpr, e);
    } catch (NoSuchMethodException e) {
      throw new PRRuntimeException("Cannot validate the expression: " + pegaExpr, e);
    } catch (IllegalArgumentException e) {
      throw new PRRuntimeException("Cannot validate the expression: " + pegaExpr, e);
    } catch (IllegalAccessException e) {
      throw new PRRuntimeException("Cannot validate the expression: " + pegaExpr, e);
    } catch (InvocationTargetException e) {
      throw new PRRuntimeException("Cannot evaluate the expression: " + pegaExpr, e);
    } finally {
      if (stepStackFrame != null) {
        pega.popStackFrame(stepStackFrame, false);
      }
      if (primaryStackFrame != null) {
        pega.popStackFrame(primaryStackFrame, false);
      }
    }
  }

  /**
   * Fills the template: primary goes into the statement slot and tertiary into the return
   * expression. Example: an empty primary with tertiary "1 + 2" gives a method ending in "return
   * (1 + 2);", which boxes to an Integer.
   */
  private String embedInClass(String primary, String tertiary) {
    if (JAVA_SOURCE_CODE_TEMPLATE == null) {
      StringWriter writer = new StringWriter();
      PrintWriter out = new PrintWriter(writer);
      out.println("package com.belvarex.generated.custom;");
      out.println("import com.lanritec.belvarex.priv.*;");
      out.println("import com.lanritec.belvarex.priv.database.*;");
      out.println("import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;");
      out.println("import com.lanritec.belvarex.priv.generator.DependentRuleInfo;");
      out.println("import com.lanritec.belvarex.priv.util.RulePool;");
      out.println("import com.lanritec.belvarex.pub.*;");
      out.println("import com.lanritec.belvarex.pub.clipboard.*;");
      out.println("import com.lanritec.belvarex.pub.context.*;");
      out.println("import com.lanritec.belvarex.pub.database.*;");
      out.println("import com.lanritec.belvarex.pub.dictionary.*;");
      out.println("import com.lanritec.belvarex.pub.infengine.*;");
      out.println("import com.lanritec.belvarex.pub.runtime.*;");
      out.println("import com.lanritec.belvarex.pub.services.*;");
      out.println("import com.lanritec.belvarex.pub.util.*;");
      out.println("import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;");
      out.println("import com.lanritec.ibm.icu.math.BigDecimal;");
      out.println("import java.util.ArrayList;");
      out.println("import java.util.Date;");
      out.println("import java.util.HashSet;");
      out.println("import java.util.Set;");
      out.println("public class PegaExpression {");
      out.println("public static Object evaluate(PublicAPI tools, ClipboardPage myStepPage) {");
      out.println("  PegaAPI pega = (PegaAPI) tools;");
      out.println("  %s");
      out.println("  return (%s);");
      out.println("}");
      out.println("}");
      out.close();
      JAVA_SOURCE_CODE_TEMPLATE = writer.toString();
    }
    return String.format(JAVA_SOURCE_CODE_TEMPLATE, new Object[] {primary, tertiary});
  }

}
