/*
 * Turns property reference IL into its reference name expression rather than into code that reads
 * the value. The constructor builds a JavaCodeGenerator on the same bridge and instance id
 * calculator and wraps it in a PropertyRefNameGenerator. Field addresses, field accesses and
 * indexed accesses all go to that wrapper, and type conversions are unwrapped before visiting.
 * Function calls are generated as ordinary Java by the inner delegate.
 */
package com.lanritec.platform.codegeneration.il.internal.generator.refname;

import com.github.javaparser.ast.Node;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILELBridge;
import com.lanritec.platform.codegeneration.il.internal.generator.AbstractJavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.internal.generator.java.JavaCodeGenerator;
import com.lanritec.platform.codegeneration.il.internal.generator.java.interconnect.InstanceIdCalculator;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILFunctionCall;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;

/**
 * IL Generator that generates property ref name String from property reference.
 */
public class RefNameILGenerator extends AbstractJavaCodeGenerator{

  /**
   * Registering the version with the revision number
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PropertyRefNameGenerator refNameGenerator;
  private final JavaCodeGenerator delegate;

  public RefNameILGenerator(ILELBridge bridge, InstanceIdCalculator instanceIdCalculator) {
    super(bridge);
    // The delegate must exist before refNameGenerator is built, because that generator takes it in
    // its constructor.
    this.delegate = new JavaCodeGenerator(bridge, instanceIdCalculator);
    this.refNameGenerator = new PropertyRefNameGenerator(delegate);
  }

  /**
   * Simply redelegate to {@link PropertyRefNameGenerator} to handle all property access.
   */
  @Override
  public Node visit(ILFieldAddress fieldAddress) {
    return this.refNameGenerator.generateRead(fieldAddress);
  }

  @Override
  public Node visit(ILTypeConvert typeConvert) {
    // The conversion itself is dropped, because a reference name does not depend on the converted
    // type.
    return typeConvert.getSource().accept(this);
  }

  @Override
  public Node visit(ILFieldAccess fieldAccess) {
    return this.refNameGenerator.generateRead(fieldAccess);
  }

  @Override
  public Node visit(ILIndexedAccess indexedAccess) {
    return this.refNameGenerator.generateRead(indexedAccess);
  }

  @Override
  public Node visit(ILFunctionCall functionCall) {
    // Function calls are emitted as normal code by the delegate, not turned into names, so they
    // bypass refNameGenerator.
    return functionCall.accept(this.delegate);
  }


  @Override
  protected String getQualifiedClassName() {
    return null;
  }
}
