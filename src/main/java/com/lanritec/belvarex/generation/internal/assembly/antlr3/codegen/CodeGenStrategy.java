package com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRAssignmentNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRBlockNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRErrorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRPageNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRSuffixNodeInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Abstract class for handling the variety of code rendering strategies for
 * collaboration with the ANTLR3 generated parsers.
 */
public abstract class CodeGenStrategy
  implements ICodeGenStrategy
{
  private static final String VERSION = ModuleVersion.register( "$Id: CodeGenStrategy.java 46179 2013-02-12 15:02:28Z RRoe $" );

  /**
   * Logger
   */
  protected static final LogHelper    oLog = new LogHelper( CodeGenStrategy.class );

  public static ICodeGenStrategy getCodeGenerator( String           aClass,
                                                   AssemblyContext  aContext )
  {
    ICodeGenStrategy generator = null;
    try
    {
      Class<?> generatorClass = null;
      // The "A4" suffix sends the name to the antlr4 package; every other name is looked up in
      // this antlr3 package. The class name must be a simple name within that package.
      if (aClass.endsWith( "A4" ))
      {
        generatorClass = Class.forName( "com.lanritec.belvarex.generation.internal.assembly.antlr4.codegen." + aClass );
      }
      else
      {
        generatorClass = Class.forName( "com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen." + aClass );
      }

        // Every strategy class needs a public constructor taking exactly one AssemblyContext, or
        // NoSuchMethodException is raised here.
        Constructor<?> constructor = generatorClass.getConstructor( AssemblyContext.class );
        // A failure inside the strategy's constructor arrives as InvocationTargetException; it is
        // logged and rethrown wrapped in a RuntimeException.
        generator = (ICodeGenStrategy)constructor.newInstance( aContext );
      return generator;
    }
    catch( InstantiationException e )
    {
      // Every reflection failure is logged and then rethrown unchecked, so callers never get a
      // null generator back.
      oLog.error( "Problem retrieving code generator instance", e );
      throw new RuntimeException( e );
    }
    catch( IllegalAccessException e )
    {
      oLog.error( "Problem retrieving code generator instance", e );
      throw new RuntimeException( e );
    }
    catch( ClassNotFoundException e )
    {
      oLog.error( "Problem retrieving code generator instance", e );
      throw new RuntimeException( e );
    }
    catch( SecurityException e )
    {
      oLog.error( "Problem retrieving code generator instance", e );
      throw new RuntimeException( e );
    }
    catch( NoSuchMethodException e )
    {
      oLog.error( "Problem retrieving code generator instance", e );
      throw new RuntimeException( e );
    }
    catch( IllegalArgumentException e )
    {
      oLog.error( "Problem retrieving code generator instance", e );
      throw new RuntimeException( e );
    }
    catch( InvocationTargetException e )
    {
      oLog.error( "Problem retrieving code generator instance", e );
      throw new RuntimeException( e );
    }
  }

  /**
   * Render generated code for a general node (expression). This is a visitor
   * pattern to route to its correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  abstract protected void processNode( CodeBufferManager     aCode,
                                       PRConstantNodeInfo    aNode,
                                       int                   aLevel );

  /**
   * Render generated code for a general node (expression). This is a visitor
   * pattern to route to its correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  abstract protected void processNode( CodeBufferManager      aCode,
                                       PRExpressionNodeInfo   aNode,
                                       int                    aLevel );

  /**
   * Render generated code for a general node (expression). This is a visitor
   * pattern to route to its correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  abstract protected void processNode( CodeBufferManager     aCode,
                                       PRFunctionNodeInfo     aNode,
                                       int                   aLevel );

  /**
   * Render generated code for a general node (expression). This is a visitor
   * pattern to route to its correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  abstract protected void processNode( CodeBufferManager     aCode,
                                       PROperatorNodeInfo     aNode,
                                       int                   aLevel );

  /**
   * Render generated code for a general node (expression). This is a visitor
   * pattern to route to its correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  abstract protected void processNode( CodeBufferManager     aCode,
                                       PRReferenceNodeInfo   aNode,
                                       int                   aLevel );

  /**
   * Render generated code for a general node (expression). This is a visitor
   * pattern to route to its correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  abstract protected void processNode( CodeBufferManager    aCode,
                                       PRSuffixNodeInfo     aNode,
                                       int                  aLevel );

  /**
   * Render generated code for an error node. This is a visitor pattern to route
   * to its correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  abstract protected void processNode( CodeBufferManager    aCode,
                                       PRErrorNodeInfo      aNode,
                                       int                  aLevel );

  /**
   * Render generated code for block nodes. This is a visitor
   * pattern to route to its correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  abstract protected void processNode( CodeBufferManager     aCode,
                                       PRBlockNodeInfo      aNode,
                                       int                  aLevel );

  /**
   * Render generated code for assignment nodes. This is a visitor pattern to
   * route to its correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  abstract protected void processNode( CodeBufferManager     aCode,
                                       PRAssignmentNodeInfo aNode,
                                       int                  aLevel );

  /**
   * Render generated code for PR Page references. This is a visitor pattern to
   * route to its correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  abstract protected void processNode( CodeBufferManager  aCode,
                                       PRPageNodeInfo     aNode,
                                       int                aLevel );

  /**
   * Render generated code for node. This is a visitor pattern to route to its
   * correct handle processNode() method.
   * 
   * @param aCode
   * @param aNode
   * @param aLevel
   */
  public void processNode( CodeBufferManager aCode,
                           PRNodeInfo        aNode,
                           int               aLevel )
  {
    // The order of these checks matters if node classes extend one another: the first matching
    // instanceof wins, so a subclass must be tested before its superclass. A node that matches
    // none of them produces no output and no error.
    if ( aNode instanceof PRConstantNodeInfo )
    {
      processNode( aCode, (PRConstantNodeInfo)aNode, aLevel );
    }
    else if ( aNode instanceof PRExpressionNodeInfo )
    {
      processNode( aCode, (PRExpressionNodeInfo)aNode, aLevel );
    }
    else if ( aNode instanceof PRFunctionNodeInfo )
    {
      processNode( aCode, (PRFunctionNodeInfo)aNode, aLevel );
    }
    else if ( aNode instanceof PROperatorNodeInfo )
    {
      processNode( aCode, (PROperatorNodeInfo)aNode, aLevel );
    }
    else if ( aNode instanceof PRReferenceNodeInfo )
    {
      processNode( aCode, (PRReferenceNodeInfo)aNode, aLevel );
    }
    else if ( aNode instanceof PRSuffixNodeInfo )
    {
      processNode( aCode, (PRSuffixNodeInfo)aNode, aLevel );
    }
    else if ( aNode instanceof PRPageNodeInfo )
    {
      processNode( aCode, (PRPageNodeInfo)aNode, aLevel );
    }
    else if ( aNode instanceof PRAssignmentNodeInfo )
    {
      processNode( aCode, (PRAssignmentNodeInfo)aNode, aLevel );
    }
    else if ( aNode instanceof PRBlockNodeInfo )
    {
      processNode( aCode, (PRBlockNodeInfo)aNode, aLevel );
    }
    else if ( aNode instanceof PRErrorNodeInfo )
    {
      processNode( aCode, (PRErrorNodeInfo)aNode, aLevel );
    }
    
    // We should NOT hit this

  }

  /**
   * Walks the tree of the top-level expression and generates a Java expression
   * for the assembly of PRL/Script.
   * 
   */
  @Override
  public void renderExpression( CodeBufferManager aCode,
                                PRNodeInfo     aNode,
                                int              aLevel )
  {

    // Every node goes through the runtime-type dispatch in processNode; aLevel is passed along
    // unchanged.
    processNode( aCode, aNode, aLevel );
  }
}
