/*
 * Bundles four strings describing one generated class name: package identifier, class name, name
 * with package and fully qualified name. The constructor sets them and the getters only read them.
 * The fields are package-private and not final, so code in this package can still change them.
 */
package com.lanritec.platform.codegeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds the results of a generated class name.
 */
@Deprecated
public class ClassNameGenerationResult
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  String mPackageIdentifier;

  String mClassName;

  String mClassNameWithPackage;

  String mFullyQualifiedClassName;

  /**
   * Arguments are stored exactly as given, with no checks, so a null or mismatched value comes
   * back unchanged from its getter.
   */
  public ClassNameGenerationResult(String aPackageIdentifier, String aClassName, String aClassNameWithPackage,
      String aFullyQualifiedClassName)
  {
    mPackageIdentifier = aPackageIdentifier;
    mClassName = aClassName;
    mClassNameWithPackage = aClassNameWithPackage;
    mFullyQualifiedClassName = aFullyQualifiedClassName;
  }

  public String getClassName()
  {
    return mClassName;
  }

  public String getClassNameWithPackage()
  {
    return mClassNameWithPackage;
  }

  public String getFullyQualifiedClassName()
  {
    return mFullyQualifiedClassName;
  }

  public String getPackageIdentifier()
  {
    return mPackageIdentifier;
  }
}
