/*
 * Routes expression and code-block translation requests to the ANTLR3 translator, keeping the
 * assembler's unique-ID counter and step-page-checked flag consistent from one expression to the
 * next. The four translate methods each follow the same order. They save the counter and flag,
 * record the text being parsed on the FUAInstance handle, restore the saved counter and flag, and
 * call the translator. Afterwards they set the counter to the larger of its values before and
 * after translation. The IL expression path also rewrites a top-level page-directory field access
 * through the bridge's page directory record type, and merges the declarative references gathered
 * in its RuleAssemblyContext into the FirstUseAssembler.
 */
package com.lanritec.belvarex.generation.internal.assembly.translator;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.PageDescriptorFactory;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.internal.assembly.ASTToLegacyAdapter;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.Antlr3TranslateExpression;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.ExpressionParserConfig;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRPreprocessor;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.RuleAssemblyContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.ConfigurationParserException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.ILGenerationException;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.types.ILScalar;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.Equator;
import org.apache.commons.collections4.IterableUtils;

public class TranslatorHarness
{
  private static final String VERSION = ModuleVersion.register("$Id: TranslatorHarness.java 159798 2015-10-22 15:59:27Z JaneDoe $");

  private TranslatorHarness()
  {
    // This class is not instantiable
  }

  public static String preprocessDispatch(String aExpression, CodeGenerator aExpectedTypeInfo, List aErrorList,
    PageDescriptorFactory aPageDescriptorFactory)
  {
    // Passes its arguments straight to PRPreprocessor.preProcess, without the counter and flag
    // handling the translate methods do.
    return PRPreprocessor.preProcess(aExpression, aExpectedTypeInfo, aErrorList, aPageDescriptorFactory);
  }

  /**
   * aFUA must be an Assembler, because it is cast unconditionally before any instanceof test; the
   * translation result is returned as produced by Antlr3TranslateExpression.
   */
  public static GeneratedCodeImpl translateExpressionDispatch(String aExpression,
                                                              ClipboardProperty aProp,
                                                              GeneratedCode aExpectedTypeInfo,
                                                              FirstUseAssembler aFUA,
                                                              boolean aProcessBlank,
                                                              ClipboardProperty aAnalysisTarget,
                                                              boolean aSupportLinkedReference,
                                                              boolean aEditOnly)
  {
    GeneratedCodeImpl newGenCode = null;

    //
    // reset uniqueID counter for this rule
    //
    int baseUniqueID = ((Assembler)aFUA).resetUniqueId(-1);
    // Captured before the expression is recorded so the translator later sees the flag exactly as
    // it was on entry.
    boolean baseIsStepPageChecked = aFUA.isMyStepPageChecked();

    //
    // Set the expression being parsed in the Assembler
    //
    if (aFUA instanceof Assembler)
    {
      FUAInstance fua = (FUAInstance) ((Assembler)aFUA).getBug11518Handle();
      // With no handle, the expression text is simply not recorded and translation proceeds.
      if (fua != null)
      {
        fua.setExpressionBeingParsed(aExpression);
      }
    }

    // Putting the saved counter back also returns the value it held at this point, which becomes
    // the lower bound for the counter after translation.
    int origUniqueID = ((Assembler)aFUA).resetUniqueId(baseUniqueID);
    // Restores the flag so that recording the expression cannot change what the translator sees.
    aFUA.setMyStepPageChecked(baseIsStepPageChecked);

    newGenCode = Antlr3TranslateExpression.translateExpression(aExpression, aProp, aExpectedTypeInfo,
      (Assembler)aFUA, aProcessBlank, aAnalysisTarget, aSupportLinkedReference, aEditOnly);

    // fix uniqueID as otherwise the same ID can be used for same variable name
    // inside a different expression.
    //
    int newUniqueID = ((Assembler)aFUA).resetUniqueId(-1);
    ((Assembler)aFUA).resetUniqueId(Math.max(origUniqueID, newUniqueID));

    return newGenCode;
  }

  public static ILNode translateExpressionToILDispatch(String aExpression,
      ClipboardProperty aProp,
      CodeGenerator aExpectedTypeInfo,
      FirstUseAssembler aFUA,
      boolean aProcessBlank,
      boolean aSupportLinkedReference,
      boolean aEditOnly, ExpressionParserConfig aExprParserConfig) throws ConfigurationParserException, ILGenerationException
  {
    // Cast once and reused, so the same requirement holds that aFUA is an Assembler.
    Assembler assembler = (Assembler) aFUA;
    //
    // reset uniqueID counter for this rule
    //
    int baseUniqueID = assembler.resetUniqueId(-1);
    boolean baseIsStepPageChecked = aFUA.isMyStepPageChecked();

    //
    // Set the expression being parsed in the Assembler
    //
    if (aFUA instanceof Assembler)
    {
      FUAInstance fua = (FUAInstance) assembler.getBug11518Handle();
      if (fua != null)
      {
        fua.setExpressionBeingParsed(aExpression);
      }
    }

    int origUniqueID = assembler.resetUniqueId(baseUniqueID);
    aFUA.setMyStepPageChecked(baseIsStepPageChecked);

    // The context is built from the assembler's manager and definition and collects the
    // declarative references found while translating, which are read back below.
    RuleAssemblyContext context = new RuleAssemblyContext(((Assembler) aFUA).getManager(), aFUA.getDefinition(),
        aExpectedTypeInfo, aExpression, assembler);

    context.setIsSupportingLinkedReference(aSupportLinkedReference);

    ILNode ilNode = Antlr3TranslateExpression.translateExpressionIL(context, aExpression, aProp, assembler,
        aProcessBlank, aEditOnly, aExprParserConfig);

    // second pass to resolve the pages and classes references
    if (aFUA instanceof ASTToLegacyAdapter)
    {
      // Only the root node is examined; a matching field access nested deeper in the tree is left
      // as it is.
      ilNode = resolvePagesAndClasses(((ASTToLegacyAdapter)aFUA).getBridge(), ilNode);
    }

    // References are merged only for rules that are declarative or invoked declaratively;
    // otherwise the collected references are ignored.
    if (aFUA.isDeclarativeRule() || aFUA.isDeclarativeInvoked())
    {
      if (aFUA.getWhenChangeDeclarativeReferences() == null)
      {
        // The first expression hands over the context's list itself, which may be null, so a later
        // expression's references are added to that same list.
        aFUA.setWhenChangeDeclarativeReferences(context.getDeclarativeReferences());
      }
      else
      {
        // A null list from the context is treated as empty so the loop simply adds nothing.
        List<DeclarativeReference> declarativeReferences = context.getDeclarativeReferences() == null ? Collections.<DeclarativeReference>emptyList() : context.getDeclarativeReferences();
        for (DeclarativeReference reference : declarativeReferences)
        {
          // Membership is decided by isEqual through the Equator rather than by equals, so a
          // reference equal under isEqual to one already stored is skipped, keeping the list free
          // of such duplicates.
          if (!IterableUtils.contains(aFUA.getWhenChangeDeclarativeReferences(), reference, new Equator<DeclarativeReference>()
          {
            @Override
            public boolean equate(DeclarativeReference ref1, DeclarativeReference ref2)
            {
              return ref1.isEqual(ref2);
            }

            @Override
            public int hash(DeclarativeReference o)
            {
              return o.hashCode();
            }
          }))
          {
            aFUA.getWhenChangeDeclarativeReferences().add(reference);
          }
        }
      }
    }

    // fix uniqueID as otherwise the same ID can be used for same variable name
    // inside a different expression.
    //
    int newUniqueID = assembler.resetUniqueId(-1);
    // The counter ends at the larger value, so IDs never move backwards: with origUniqueID 7 and
    // newUniqueID 12 it stays at 12, with 7 and 3 it is raised back to 7.
    assembler.resetUniqueId(Math.max(origUniqueID, newUniqueID));

    return ilNode;
  }

  /**
   * Replaces a field access that is actually a pages and classes reference
   * with one resolved through the page directory record type.
   */
  private static ILNode resolvePagesAndClasses(ILELBridge bridge, ILNode ilNode)
  {
    // A match is replaced by a new ILFieldAccess whose type is resolved from the constant page
    // name; anything else is returned unchanged.
    if (isInPagesAndClasses(bridge, ilNode))
    {
      // Record, name, checked flag and hints are carried over unchanged, so only the resolved type
      // differs from the original node.
      ILFieldAccess namedPage = new ILFieldAccess(bridge.getPageDirectoryRecordType().resolve((String) ((ILConstant) ((ILFieldAccess) ilNode)
          .getName())
          .getValue()), ((ILFieldAccess) ilNode).getRecord(), ((ILFieldAccess) ilNode).getName(), ((ILFieldAccess) ilNode).isChecked(),
          ((ILFieldAccess) ilNode).getHints());
      // The entry code is not a constructor argument and must be copied separately.
      namedPage.setEntryCode(((ILFieldAccess) ilNode).getEntryCode());
      return namedPage;
    }
    return ilNode;
  }

  private static boolean isInPagesAndClasses(ILELBridge bridge, ILNode ilNode)
  {
    // The checks are ordered so each cast is reached only after its instanceof test passes. The
    // name must be a TEXT constant, which makes the String cast hold. The node must carry the
    // FORCE_LEGACY_FINDPAGE hint, and the page name resolver must return non-null for that name.
    return ilNode instanceof ILFieldAccess
        && ((ILFieldAccess) ilNode).getRecord() instanceof ILPageDirectory
        && ((ILFieldAccess) ilNode).getName() instanceof ILConstant
        && ILScalar.TEXT.equals(((ILFieldAccess) ilNode).getName().getType())
        && ((ILFieldAccess) ilNode).hasHint(ILExpression.CompilerHints.FORCE_LEGACY_FINDPAGE)
        && bridge.getPageDirectoryRecordType().getPageNameResolver().apply((String) ((ILConstant) ((ILFieldAccess) ilNode)
        .getName()).getValue()) != null;
  }

  /**
   * Same save, record, restore and fix-up sequence as the expression path, applied to a code block
   * and producing source text; aErrorList is passed through to the translator.
   */
  public static String translateCodeBlockDispatch(String aCodeBlock, Map<String, ClipboardPage> actionPagesForErrorMessages, FirstUseAssembler aFUA, boolean aSupportLinkedReference, List<String> aErrorList)
  {
    //
    // reset uniqueID counter for this rule
    //
    int baseUniqueID = ((Assembler)aFUA).resetUniqueId(-1);
    boolean baseIsStepPageChecked = aFUA.isMyStepPageChecked();

    //
    // Set the expression being parsed in the Assembler
    //
    if (aFUA instanceof Assembler)
    {
      FUAInstance fua = (FUAInstance) ((Assembler)aFUA).getBug11518Handle();
      if (fua != null)
      {
        fua.setExpressionBeingParsed(aCodeBlock);
      }
    }
    
    int origUniqueID = ((Assembler)aFUA).resetUniqueId(baseUniqueID);
    // Restored after recording the code block so the translator sees the flag as it was on entry.
    aFUA.setMyStepPageChecked(baseIsStepPageChecked);

    // actionPagesForErrorMessages is forwarded untouched to the translator along with the
    // linked-reference setting.
    String theCode = Antlr3TranslateExpression.translateCodeBlock(aCodeBlock, actionPagesForErrorMessages, (Assembler)aFUA, aSupportLinkedReference, aErrorList);

    // fix uniqueID as otherwise the same ID can be used for same variable name
    // inside a different expression.
    //
    int newUniqueID = ((Assembler)aFUA).resetUniqueId(-1);
    ((Assembler)aFUA).resetUniqueId(Math.max(origUniqueID, newUniqueID));

    return theCode;
  }

  /**
   * IL variant of the code-block path; unlike the IL expression path it does no page resolution
   * and no declarative-reference merging.
   */
  public static ILNode translateCodeBlockILDispatch(String aCodeBlock, Map<String, ClipboardPage> actionPagesForErrorMessages, FirstUseAssembler aFUA, boolean aSupportLinkedReference, List<String> aErrorList, ExpressionParserConfig aExprParserConfig) throws ILGenerationException, ConfigurationParserException
  {
    //
    // reset uniqueID counter for this rule
    //
    int baseUniqueID = ((Assembler)aFUA).resetUniqueId(-1);
    boolean baseIsStepPageChecked = aFUA.isMyStepPageChecked();

    //
    // Set the expression being parsed in the Assembler
    //
    if (aFUA instanceof Assembler)
    {
      FUAInstance fua = (FUAInstance) ((Assembler)aFUA).getBug11518Handle();
      if (fua != null)
      {
        fua.setExpressionBeingParsed(aCodeBlock);
      }
    }
    
    int origUniqueID = ((Assembler)aFUA).resetUniqueId(baseUniqueID);
    aFUA.setMyStepPageChecked(baseIsStepPageChecked);

    // The parser configuration is the only input beyond those of the text code-block path.
    ILNode ilNode = Antlr3TranslateExpression.translateCodeBlockIL(aCodeBlock, actionPagesForErrorMessages, (Assembler)aFUA, aSupportLinkedReference, aErrorList, aExprParserConfig);

    // fix uniqueID as otherwise the same ID can be used for same variable name
    // inside a different expression.
    //
    int newUniqueID = ((Assembler)aFUA).resetUniqueId(-1);
    ((Assembler)aFUA).resetUniqueId(Math.max(origUniqueID, newUniqueID));

    // Returned after the counter has been raised to the larger of its values before and after
    // translation.
    return ilNode;
  }
}
