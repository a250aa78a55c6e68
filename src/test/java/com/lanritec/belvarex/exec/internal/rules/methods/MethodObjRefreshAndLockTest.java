/*
 * Checks the Java that an Obj-Refresh-And-Lock step writes. It reuses the recording assembler,
 * proxy helper and shared code buffer from MethodPropertyMapValuepairTest.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerStepContext;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * The Java that an Obj-Refresh-And-Lock step generates.
 */
public class MethodObjRefreshAndLockTest
{
  /** A fresher copy from the database is copied into the step page, which keeps its identity. */
  @Test
  public void aFresherCopyIsCopiedIntoTheStepPage() throws Exception
  {
    // allocateInstance builds the recording assembler without running any constructor of it or of
    // Assembler.
    Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    Object unsafe = unsafeField.get(null);
    ActivityAssemblerContext context = new ActivityAssemblerContext();
    context.mFUA = (Assembler) unsafe.getClass().getMethod("allocateInstance", Class.class)
        .invoke(unsafe, MethodPropertyMapValuepairTest.RecordingAssembler.class);
    context.mCurrentStepContext = new ActivityAssemblerStepContext();
    context.mCurrentStepContext.mStepNamedParm = MethodPropertyMapValuepairTest.proxy(ClipboardPage.class,
        MethodPropertyMapValuepairTest.proxy(ClipboardProperty.class, "x"));
    // CODE is static and shared with the other test class, so it is emptied before the step runs.
    MethodPropertyMapValuepairTest.CODE.setLength(0);
    new MethodObjRefreshAndLock().executeActivityMethod(context);
    String code = MethodPropertyMapValuepairTest.CODE.toString();
    // The expected text matches whitespace exactly, tabs and newline included, so any change in
    // the generated layout fails this check.
    assertTrue(code, code.contains("if (cpOpenResult != myStepPage) {\t\t\tmyStepPage.replace(cpOpenResult);\n\t\t}"));
  }
}
