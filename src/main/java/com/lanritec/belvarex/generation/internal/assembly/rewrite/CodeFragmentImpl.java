/*
 * Holds a generated code string together with the package imports and the variable-name-to-type
 * map that go with it; all three references are fixed once the object is built.
 */
package com.lanritec.belvarex.generation.internal.assembly.rewrite;

import com.lanritec.belvarex.generation.external.assembly.rewrite.CodeFragment;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.Set;

/**
 * A piece of generated Java with the package imports it needs and the types of the variables it
 * declares, as the code rewriting hands it on.
 */
public class CodeFragmentImpl implements CodeFragment
{
  static final String VERSION = ModuleVersion.register("$Id: CodeFragmentImpl.java $");

  private final String mCode;
  private final Set<String> mPackageImports;
  private final Map<String, String> mVariableNameTypeMap;

  /**
   * The set and the map are kept as passed, not copied, so later changes made by the caller show
   * through the getters.
   */
  public CodeFragmentImpl(String aCode, Set<String> aPackageImports, Map<String, String> aVariableNameTypeMap)
  {
    mCode = aCode;
    mPackageImports = aPackageImports;
    mVariableNameTypeMap = aVariableNameTypeMap;
  }

  public String getCode()
  {
    return mCode;
  }

  public Set<String> getPackageImports()
  {
    return mPackageImports;
  }

  public Map<String, String> getVariableNameTypeMap()
  {
    return mVariableNameTypeMap;
  }

  @Override
  public String toString()
  {
    // Returns only the code, so the fragment concatenates as its Java text.
    return mCode;
  }
}
