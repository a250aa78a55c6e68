package com.lanritec.platform.executionengine.invokedynamic;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A ClassVisitor implementation that instruments invoke dynamic invocation
 * sites.
 * 
 */
public abstract class IdyClassVisitor
  extends ClassVisitor
{
  private final static String VERSION = ModuleVersion.register("$Id:$");

  private final IdyInstrumentationContext mContext;
  private final IdyMethodVisitorFactory mMethodVisitorFactory;

  protected IdyClassVisitor(
    IdyInstrumentationContext aContext,
    IdyMethodVisitorFactory aMethodVisitorFactory,
    ClassVisitor aDelegate)
  {
    // ASM7 is the API level used here so type annotations and nest attributes are accepted; the
    // delegate receives every event this visitor forwards.
    super(Opcodes.ASM7, aDelegate);

    mContext = aContext;
    mMethodVisitorFactory = aMethodVisitorFactory;
  }

  /**
   * @return The IdyInstrumentationContext used by this instance.
   */
  public IdyInstrumentationContext getInstrumentationContext()
  {
    return mContext;
  }

  /**
   * @return The IdyMethodVisitorFactory used by this instance.
   */
  public IdyMethodVisitorFactory getMethodVisitorFactory()
  {
    return mMethodVisitorFactory;
  }

  // inherit javadoc
  @Override
  public MethodVisitor visitMethod(
          int aAccess,
          String aName,
          String aDesc,
          String aSignature,
          String[] aExceptions)
  {
    // The delegate's visitor is obtained first so the factory's visitor wraps it and forwards
    // whatever it does not replace.
    MethodVisitor baseMethodVisitor = super.visitMethod(aAccess,
                                                        aName,
                                                        aDesc,
                                                        aSignature,
                                                        aExceptions);
    // Every method of the class goes through the factory, so each method body gets its own
    // instrumenting visitor sharing one context.
    return mMethodVisitorFactory.newMethodVisitor(mContext,
                                                  baseMethodVisitor);
  }

  // inherit javadoc
  @Override
  public void visit(
          int aVersion,
          int aAccess,
          String aName,
          String aSignature,
          String aSuperName,
          String[] aInterfaces)
  {
    // always write class version 1.7 so invoke dynamic opcodes can be generated
    int ver = Opcodes.V1_7;
    // The incoming version is discarded, so older class files are rewritten as 1.7 output.
    super.visit(ver, aAccess, aName, aSignature, aSuperName, aInterfaces);
  }
}
