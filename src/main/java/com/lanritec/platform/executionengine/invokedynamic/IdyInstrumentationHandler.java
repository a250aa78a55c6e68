package com.lanritec.platform.executionengine.invokedynamic;

import org.objectweb.asm.MethodVisitor;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An abstraction for delegating instrumentation of method invocation and field
 * access instructions.
 * 
 */
public interface IdyInstrumentationHandler
{
  /** Version */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Replaces(if possible) the target method invocation instruction of a
   * method's byte code with an invocation of an Invoke Dynamic.
   *
   * @param aMethodVisitor The MethodVisitor to which the invoke_dynamic calls
   * are generating bytecode.
   * @param aOpcode An opcode that represents the type of call: invokevirtual,
   * invokeinterface, invokespecial, invokestatic.
   * @param aClassName The name of the class that declares the method
   * the opcode is acting upon.
   * @param aMethodName The invoked method's name.
   * @param aMethodDescriptor A method signature as a single string (arguments then the return descriptor).
   * @return true if this handler has instrumented the target instruction.
   */
  boolean attemptMethodInstrumentation(
    MethodVisitor aMethodVisitor,
    int aOpcode,
    String aClassName,
    String aMethodName,
    String aMethodDescriptor);

  /**
   * Replaces(if possible) the target field access instruction of a method's
   * byte code with an invocation of an Invoke Dynamic.
   *
   * @param aMethodVisitor The MethodVisitor to which the invoke_dynamic calls
   * are generating bytecode.
   * @param aOpcode An opcode that represents the type of field access.
   * @param aClassName The name of the class that declares the field
   * the opcode is acting upon.
   * @param aOriginalName The name of the field.
   * @param aTypeDescriptor The Java Type of the field as a descriptor string.
   * @return true if this handler has instrumented the target instruction.
   */
  boolean attemptFieldInstrumentation(
          MethodVisitor aMethodVisitor,
          int aOpcode,
          String aClassName,
          String aOriginalName,
          String aTypeDescriptor);
  
  /**
   * Sets the IdyManager that this IdyInstrumentationHandler uses.
   * 
   * @param aManager the IdyManager to set
   */
  void setManager(IdyManager aManager);
  
  /**
   * @return the IdyManager that this IdyInstrumentationHandler uses.
   */
  IdyManager getManager();
}
