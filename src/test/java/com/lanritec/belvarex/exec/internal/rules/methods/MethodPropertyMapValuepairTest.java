/*
 * Checks the Java that a Property-Map-ValuePair step writes. A recording assembler appends each
 * code fragment to a shared static buffer, and dynamic proxies stand in for pages, properties and
 * generated code.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerStepContext;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * The Java that a Property-Map-ValuePair step generates.
 */
public class MethodPropertyMapValuepairTest
{
  /**
   * Static, so MethodObjRefreshAndLockTest reads the same buffer; tests that use it clear it or
   * only check that it contains text.
   */
  static final StringBuffer CODE = new StringBuffer();

  /** Records the generated code; made without the engine, it stops at the property set that needs it. */
  public static class RecordingAssembler extends Assembler
  {
    /**
     * The constructor passes a null Assembler, and the tests build instances with allocateInstance
     * instead of calling it.
     */
    RecordingAssembler() { super((Assembler) null); }
    @Override public boolean isEditing() { return false; }
    /**
     * Fixed IDs make generated names predictable, so the prefix "map" becomes "map_1" in the
     * expected code.
     */
    @Override public String getUniqueID(String aPrefix) { return aPrefix + "_1"; }
    @Override public StringBuffer addCode(String aCode) { return CODE.append(aCode); }
    @Override public void setUseElOptimizedCode(boolean aUse) { }
    /**
     * Throwing here stops generation where the definition is first needed; the code recorded
     * before that point is what gets checked.
     */
    @Override public ClipboardPage getDefinition() { throw new IllegalStateException("property set"); }
    @Override public GeneratedCode getStringForExpression(String aExpr, ClipboardProperty aProp, boolean aBlank, boolean aLinked)
    {
      // For an expression abc, each method of the returned proxy gives the string with double
      // quotes around it.
      return proxy(GeneratedCode.class, "\"" + aExpr + "\"");
    }
  }

  /**
   * Every method of the proxy returns aResult, whatever its arguments; aType must be an interface,
   * as Proxy requires.
   */
  static <T> T proxy(Class<T> aType, Object aResult)
  {
    return aType.cast(Proxy.newProxyInstance(aType.getClassLoader(), new Class[] {aType}, (p, m, a) -> aResult));
  }

  /** Without a step page and without a page class, the lookup gets a new page rather than null. */
  @Test
  public void aMissingStepPageWithoutAPageClassIsReplacedByANewPage() throws Exception
  {
    Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    Object unsafe = unsafeField.get(null);
    ActivityAssemblerContext context = new ActivityAssemblerContext();
    // Allocates the assembler without running a constructor, so the null super argument is never
    // passed.
    context.mFUA = (Assembler) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, RecordingAssembler.class);
    context.mCurrentStepContext = new ActivityAssemblerStepContext();
    context.mCurrentStepContext.mStepNamedParm = proxy(ClipboardPage.class, proxy(ClipboardProperty.class, "x"));
    try
    {
      // Generation is expected to stop at getDefinition, and the catch below takes that
      // IllegalStateException.
      new MethodPropertyMapValuepair().executeActivityMethod(context);
    }
    catch (IllegalStateException e)
    {
      // the property set needs the engine
    }
    // The step page variable map_1 is null-checked and replaced by a new page created with two
    // empty arguments.
    assertTrue(CODE.toString(), CODE.toString().contains("if (map_1 == null) {\nmap_1 = tools.getThread().createPage(\"\", \"\");\n}"));
  }
}
