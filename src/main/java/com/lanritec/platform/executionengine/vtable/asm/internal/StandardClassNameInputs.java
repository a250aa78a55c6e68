package com.lanritec.platform.executionengine.vtable.asm.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class StandardClassNameInputs implements ClassNameInputs
{
  /** The current version of this class. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private StringBuffer mCodeBuffer;
  private String mRootJavaClassName;
  private String mRulesetListHash;
  private boolean mIsTransient;
  private String mPackageQualifierName;

  /**
   * Constructs the ClassNameInputs reflecting incoming arguments
   *
   * @param aCodeBufferBuffer   Java code buffer of generated class
   * @param aRootJavaClassName  Java class name of rule that code corresponds to
   * @param aRuleSetListHash    Ruleset hash used during assembly
   * @param aIstransient        {@code true} if the java code is to be treated as a transient (non-DB) artifact, or {@code false otherwise}
   * @param aPackageQualifierName  Package identifier suffix used during assembly
   *
   */
  public StandardClassNameInputs(final StringBuffer aCodeBufferBuffer, final String aRootJavaClassName, final String aRuleSetListHash,
                      final String aPackageQualifierName,
                      final boolean aIstransient)
  {
    mCodeBuffer = aCodeBufferBuffer;
    mRootJavaClassName = aRootJavaClassName;
    mRulesetListHash = aRuleSetListHash;
    mPackageQualifierName = aPackageQualifierName;
    mIsTransient = aIstransient;
  }

  public String toString()
  {
    return new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE)
    .append(mRootJavaClassName)
    .append(mRulesetListHash)
    .append(mPackageQualifierName)
    .toString();
  }

  // @see com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs#getClassNamePrefix()
  public String getClassNamePrefix()
  {
    return mRootJavaClassName;
  }

  // @see com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs#getClassNameSuffix()
  public String getClassNameSuffix()
  {
    return mRulesetListHash;
  }

  @Override
  public String getPackagePrefix()
  {
    if (mCodeBuffer == null)
    {
      return null;
    }

    // Assumes the buffer holds at least 8 characters; a shorter one throws instead of returning
    // null.
    String packageId      = mCodeBuffer.substring(0, 8);
    int end;

    if (packageId.equals("package "))
    {
      end = 8;
      // The scan for ';' stops at index 100, so a longer package declaration is cut off there. A
      // buffer that ends before the ';' throws.
      while (end < 100 && mCodeBuffer.charAt(end) != ';')
      {
        end++;
      }
      // For example, "package com.a.b;" gives "com.a." after keeping everything up to the last
      // dot. A package name with no dot gives an empty string.
      packageId  = mCodeBuffer.substring(8, end);
      // keep everything up to and including the last dot of the package name
      packageId = packageId.substring(0, packageId.lastIndexOf('.') + 1);
      return packageId;
    }
    else
    {
      return null;
    }
  }

  // @see com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs#getPackageSuffix()
  public String getPackageSuffix()
  {
    return mPackageQualifierName;
  }

  // @see com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs#isTransient()
  public boolean isTransient()
  {
    return mIsTransient;
  }
}
