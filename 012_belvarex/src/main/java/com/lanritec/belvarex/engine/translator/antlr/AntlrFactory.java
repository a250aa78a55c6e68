package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.antlr.InputBuffer;
import com.lanritec.antlr.LexerSharedInputState;
import com.lanritec.antlr.ParserSharedInputState;
import com.lanritec.antlr.TokenBuffer;
import com.lanritec.antlr.collections.AST;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.PRAbstractSyntaxTree;
import com.lanritec.belvarex.engine.translator.PRConstantNodeInfo;
import com.lanritec.belvarex.engine.translator.PRExpressionNodeInfo;
import com.lanritec.belvarex.engine.translator.PRFunctionNodeInfo;
import com.lanritec.belvarex.engine.translator.PRNodeInfo;
import com.lanritec.belvarex.engine.translator.PROperatorNodeInfo;
import com.lanritec.belvarex.engine.translator.PRReferenceNodeInfo;
import com.lanritec.belvarex.engine.translator.PegaELCodeGenerator;
import com.lanritec.belvarex.engine.translator.PegaLexer;
import com.lanritec.belvarex.engine.translator.PegaParser;
import com.lanritec.belvarex.engine.translator.SemanticAnalyzer;
import com.lanritec.belvarex.engine.translator.TranslatorContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * This is a static utility class.  Its only purpose is to encapsulate knowledge
 * about how Objects necessary for working with ANTLR tools are instantiated and
 * pooled.  It hands out and takes back pooled instances of, among others:
 * <ul>
 * <li><code>PegaLexer</code></li>
 * <li><code>PegaParser</code></li>
 * <li><code>SemanticAnalyzer</code></li>
 * <li><code>PegaELCodeGenerator</code></li>
 * </ul>
 */

public class AntlrFactory      {

  public static final String      COPYRIGHT                 = "Copyright (c) 2005 Example Corp.";
  public static final String      VERSION                   = ModuleVersion.register("$Id: AntlrFactory.java,v 1.10 2006/04/26 21:10:44 builder Exp $");
  static Class class$com$pega$belvarex$engine$translator$antlr$AntlrFactory      = null;
  private static final LogHelper oLog                 = new LogHelper( class$com$pega$belvarex$engine$translator$antlr$AntlrFactory==null?(class$com$pega$belvarex$engine$translator$antlr$AntlrFactory=class$("com.lanritec.belvarex.engine.translator.antlr.AntlrFactory")):class$com$pega$belvarex$engine$translator$antlr$AntlrFactory );

    /** routine to convert String name to Class */
    static Class class$(String aClassName)
    {
        try {
             return Class.forName(aClassName);
        } catch( ClassNotFoundException e )
        {
             throw new NoClassDefFoundError(e.getMessage());
        }
    }

   private AntlrFactory(){}

  /**
   * Return a PegaLexer instance which has been pooled.
   */

  public static PegaLexer getLexer( String aParseInput )           {
    // A pooled lexer is reused only if its input state and buffer are the Pega types that can be
    // reset with new text. Otherwise it is dropped, not returned to the pool, and a fresh one is
    // built below.
    PegaLexer theLexer                                       = (PegaLexer)PegaLexerFactory.acquire();
    if( theLexer != null )                                          {
      LexerSharedInputState sis                         = theLexer.getInputState();
      if( sis != null && sis instanceof PegaLexerSharedInputState ) {
        InputBuffer            ib                       = ((PegaLexerSharedInputState)sis).getInputBuffer();
        if( ib != null && ib instanceof PegaInputBuffer )              {
          ((PegaInputBuffer)ib).reset( aParseInput );
        }
        else theLexer                                   = null;
      }
      else theLexer                                   = null;
    }
    // Covers an empty pool as well as a rejected pooled instance. The new lexer is a wrapper, so
    // freeLexer will later accept it into the pool.
    if( theLexer == null )                                          {
      PegaInputBuffer           ib                        = new PegaInputBuffer( aParseInput );
      PegaLexerSharedInputState sis                       = new PegaLexerSharedInputState( ib );
      theLexer                                    = new PegaLexerWrapper( sis );
    }
    return theLexer;
  }

/**
 * Release the specified PegaLexer back to a pool for future use.
 */    public static void freeLexer( PegaLexer    aLexer     ) {
  // Only wrappers are reset and pooled. Anything else, including null, is simply dropped and
  // logged at debug level.
  if(  aLexer              != null
    && aLexer instanceof PegaLexerWrapper )    {
    ((PegaLexerWrapper)aLexer).reset();
    PegaLexerFactory.release( aLexer );
  }
  else if( oLog.isDebugEnabled() ) {
    oLog.debug( "Discarding a PegaLexer instance: not a PegaLexerWrapper neede by the Factory!" );
  }
}

/**
 * Return a <code>PegaParser</code> which was pooled by the <code>PegaParserFactory</code>.
 */    public static PegaParser getParser( PegaLexer aLexer )            {
  // The parser is reset before being rebound to the new lexer, so no tokens from an earlier parse
  // remain in its buffer.
  PegaParser theParser                                   = (PegaParser)PegaParserFactory.acquire();
  if( theParser       != null
    && theParser instanceof PegaParserWrapper )  {
    ((PegaParserWrapper)theParser).reset();
    ParserSharedInputState sis                     = theParser.getInputState();
    if( sis != null && sis instanceof PegaParserSharedInputState ) {
      TokenBuffer           ib                     = ((PegaParserSharedInputState)sis).getInputBuffer();
      if( ib  != null && ib instanceof PegaTokenBuffer ) {
        ((PegaTokenBuffer)ib).setInput( aLexer );
      }
      else theParser                               = null;
    }
    else theParser                                 = null;
  }
  else theParser                                   = null;
  if( theParser       == null )                                                    {
    // Used for an empty pool or a pooled parser whose input state cannot be rebound.
    theParser                                            = PegaParserWrapper.getInstance( aLexer );
  }
  return theParser;
}

/**
 * Release the specified <code>PegaParser</code> back into a Pool for further use.
 */    public static void freeParser( PegaParser aParser ) {
  if(  aParser              != null
    && aParser instanceof PegaParserWrapper )  {
    ((PegaParserWrapper)aParser).reset();
    PegaParserFactory.release( aParser );
  }
  else if( oLog.isDebugEnabled() ) {
    oLog.debug( "Discarding a PegaParser instance: not a PegaParserWrapper neede by the Factory!" );
  }
}

/**
 * Return a SemanticAnalyzer which was pooled.
 */    public static SemanticAnalyzer getAnalyzer()                {
  // Non-wrapper objects from the pool are discarded, so every analyzer handed out can later be
  // reset and released.
  SemanticAnalyzer theAnalyzer       = (SemanticAnalyzer)SemanticAnalyzerFactory.acquire();
  if( theAnalyzer == null
    || !( theAnalyzer instanceof SemanticAnalyzerWrapper ) ) {
    theAnalyzer                          = null;
  }
  if( theAnalyzer == null ) {
    theAnalyzer                          = new SemanticAnalyzerWrapper();
  }
  return theAnalyzer;
}

/**
 * Release the given <code>SemanticAnalyzer</code> back into the Pool of re-usable Objects
 */    public static void    freeAnalyzer( SemanticAnalyzer aAnalyzer ) {
  if(  aAnalyzer              != null
    && aAnalyzer instanceof SemanticAnalyzerWrapper ) {
    ((SemanticAnalyzerWrapper)aAnalyzer).reset();
    SemanticAnalyzerFactory.release( aAnalyzer );
  }
  else if( oLog.isDebugEnabled() ) {
    oLog.debug( "Discarding a SemanticAnalyzer instance: not a SemanticAnalyzerWrapper neede by the Factory!" );
  }
}

/**
 * Get the next available <code>PegaELCodeGenerator</code> from the Factory.
 */    public static PegaELCodeGenerator getCodeGenerator()                       {
  // Same rule as for analyzers: only wrappers are handed out, so freeCodeGenerator can always pool
  // them again.
  PegaELCodeGenerator theCodeGenerator    = (PegaELCodeGenerator)PegaELCodeGeneratorFactory.acquire();
  if(  theCodeGenerator                       == null
    || !( theCodeGenerator instanceof PegaELCodeGeneratorWrapper ) ) {
    theCodeGenerator                           = null;
  }
  if(  theCodeGenerator                       == null ) {
    theCodeGenerator                           = new PegaELCodeGeneratorWrapper();
  }
  return theCodeGenerator;
}

/**
 * Return a PegaELCodeGenerator which was checked out by a previous
 * call "getCodeGenerator"
 */    public static void                freeCodeGenerator( PegaELCodeGenerator aCodeGenerator ) {
  if(  aCodeGenerator                        != null
    && aCodeGenerator instanceof PegaELCodeGeneratorWrapper ) {
    ((PegaELCodeGeneratorWrapper)aCodeGenerator).reset();
    PegaELCodeGeneratorFactory.release( aCodeGenerator );
  }
  else if( oLog.isDebugEnabled() ) {
    oLog.debug( "Discarding a PegaELCodeGenerator instance: not a PegaELCodeGeneratorWrapper neede by the Factory!" );
  }
}

  /**
   * Get a TranslatorContext (new or pooled)
   * from the TranslatorContextFactory
   */    public static TranslatorContext  getTranslatorContext( FirstUseAssembler aFUA, GeneratedCode aExpectedType, String aExpression )   {
    // An empty pool yields null, so a new context is built. A pooled one is reinit'ed with the
    // same arguments, leaving callers unable to tell the two apart.
    TranslatorContext         theTranslatorContext        = (TranslatorContext)TranslatorContextFactory.acquire();
    if( theTranslatorContext == null )                                                                   {
      theTranslatorContext                                    = new TranslatorContext( aFUA, aExpectedType, aExpression );
    }
    else theTranslatorContext.reinit( aFUA, aExpectedType, aExpression );
    return theTranslatorContext;
  }

  /**
   * Release the given TranslatorContext back into the pool
   */    public static void               freeTranslatorContext( TranslatorContext aTranslatorContext )                                                     {
    // No null check: passing null throws NullPointerException. The context must not be used after
    // release, since another caller may check it out.
    aTranslatorContext.reset();                                    // clean it out and prepare it for next check out
    TranslatorContextFactory.release( aTranslatorContext );    // add it to the pool
  }

  /**
   * Retrieve a <code>PRAbstractSyntaxTree</code> from the
   * factory's pool.
   */    public static PRAbstractSyntaxTree getAST()            {
    // PRAbstractSyntaxTreeFactory.newProduct returns null, so callers must be prepared for a null
    // tree here.
    PRAbstractSyntaxTree  ast  = (PRAbstractSyntaxTree)PRAbstractSyntaxTreeFactory.acquire();
    return ast;
  }

  /**
   * Re-initialize - and return to the PRAbstractSyntaxTreeFactory -
   * the given PRAbstractSyntaxTree
   */    public static void freeAST( PRAbstractSyntaxTree ast )        {
    // Initialized before release, so pooled trees carry no children, siblings or node info into
    // the next use.
    ast.initialize();
    PRAbstractSyntaxTreeFactory.release( ast );     // Factory will keep a pool...
  }

  /**
   * Retrieve a PRConstantNodeInfo from the
   * factory's pool.
   */    public static PRConstantNodeInfo getPRConstantNodeInfo()                        {
    PRConstantNodeInfo   ni = (PRConstantNodeInfo)PRConstantNodeInfoFactory.acquire();
    return ni;
  }

  /**
   * Retrieve a PRExpressionNodeInfo from the
   * factory's pool.
   */    public static PRExpressionNodeInfo getPRExpressionNodeInfo()                        {
    PRExpressionNodeInfo   ni = (PRExpressionNodeInfo)PRExpressionNodeInfoFactory.acquire();
    return ni;
  }

  /**
   * Retrieve a PRFunctionNodeInfo from the
   * factory's pool.
   */    public static PRFunctionNodeInfo getPRFunctionNodeInfo()                        {
    PRFunctionNodeInfo   ni = (PRFunctionNodeInfo)PRFunctionNodeInfoFactory.acquire();
    return ni;
  }

  /**
   * Retrieve a PROperatorNodeInfo from the
   * factory's pool.
   */    public static PROperatorNodeInfo getPROperatorNodeInfo()                        {
    PROperatorNodeInfo   ni = (PROperatorNodeInfo)PROperatorNodeInfoFactory.acquire();
    return ni;
  }

  /**
   * Retrieve a PRReferenceNodeInfo from the
   * factory's pool.
   */    public static PRReferenceNodeInfo getPRReferenceNodeInfo()                        {
    PRReferenceNodeInfo   ni = (PRReferenceNodeInfo)PRReferenceNodeInfoFactory.acquire();
    return ni;
  }

  /**
   * Return the given PRNodeInfo instance to its proper pool
   */    public static void freeNodeInfo( PRNodeInfo ni )      {
    // A node info of any other type is neither initialized nor pooled; it is left as it is.
    if( ni instanceof PRConstantNodeInfo ) {
      ni.initialize();
      PRConstantNodeInfoFactory.release( ni );
    }
    else if( ni instanceof PRExpressionNodeInfo ) {
      ni.initialize();
      PRExpressionNodeInfoFactory.release( ni );
    }
    else if( ni instanceof PRFunctionNodeInfo ) {
      ni.initialize();
      PRFunctionNodeInfoFactory.release( ni );
    }
    else if( ni instanceof PROperatorNodeInfo ) {
      ni.initialize();
      PROperatorNodeInfoFactory.release( ni );
    }
    else if( ni instanceof PRReferenceNodeInfo ) 
    {
      ni.initialize();
      PRReferenceNodeInfoFactory.release( ni );
    }
  }

  /**
   * Release the given PRAbstractSyntaxTree's - and
   * all it's children back into their respective
   * object pools.
   */    public static void scavangeAST( AST ast )    {
    // Frees the whole tree rooted at ast, plus every following sibling of ast. Node info is freed
    // first, then children and siblings, and the node itself last.
    if( ast != null ) {
      PRAbstractSyntaxTree prAST = null;
      if( ast instanceof PRAbstractSyntaxTree ) {
        prAST                          = (PRAbstractSyntaxTree)ast;
        PRNodeInfo ni                  = prAST.getPRNodeInfo();
        if( ni != null ) {
          freeNodeInfo( ni );
        }
      }
      // Both links are read before any freeAST call, because initialize() on a released tree may
      // clear them.
      AST down  = ast.getFirstChild();
      AST right = ast.getNextSibling();
      if( down != null ) {
        scavangeAST( down );
      }
      if( right != null ) {
        // Siblings are handled by recursion too, so stack depth grows with both tree depth and
        // sibling-list length.
        scavangeAST( right );
      }
      if( prAST != null ) {
        // Plain AST nodes are walked but not pooled; only PRAbstractSyntaxTree instances go back
        // to their factory.
        freeAST( prAST );
      }
    }
  }

}
