package com.lanritec.belvarex.generation.external.assembly.translator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

import java.util.List;

/**
 * Result of translating an expression: the generator plus its Java and Pega result types and any
 * errors collected on the way.
 */
public interface GeneratedCode extends CodeGenerator
{
  static final String VERSION = ModuleVersion.register(
    "$Id: GeneratedCode.java 41775 2012-12-14 22:20:30Z CaseyMorgan $");

  /**
   * The TS prefix on the getters below pairs with these setters; the names differ but they read
   * the same state.
   */
  void setJavaType( TypeCodesJava type );

  TypeCodesJava getTSJavaType();

  /**
   * The list is raw, so its elements are not type-checked here.
   */
  void setErrorMessages( List errors );

  TypeCodesPega getTSPegaType();

  void setPegaType( TypeCodesPega type );

  void addErrorMessage( String error );
  
  /**
   * Returns the value of the ignoredByDeclaratives property of the generated code.
   * 
   * @return Returns the value of the ignoredByDeclaratives property.
   */
    boolean ignoredByDeclaratives();

}
