package com.lanritec.platform.executionengine.vtable.asm.internal;

import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class HTMLControlClassNameInputs implements ClassNameInputs
{
  /** The current version of this class. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String mInsName;
  private String mChecksum;
  private String mHash;
  private String mAspect;
  private boolean mIsTransient;
  private String mPackageQualifierName;

  private final PRGenProviderForModules genProviderForModule;

  /**
   * Constructs the ClassNameInputs reflecting incoming arguments for HTML rules
   *
   * @param genProviderForModule Rules Generation provider used to fix namespace characters
   * @param aInstanceName   Name of the java instance that class is derived from
   * @param aChecksum       Checksum value used to compare the java instances
   * @param aHashFromAssembler Hash produced by assembler specific to IFormatter assembly
   * @param aAspect         Javascript vs HTML type generation
   * @param aPackageQualifierName  Package identifier suffix used during assembly
   * @param aIstransient    {@code true} if the java code is to be treated as a transient (non-DB) artifact, or {@code false otherwise}
   *
   */
  public HTMLControlClassNameInputs(final PRGenProviderForModules genProviderForModule, final String aInstanceName,
                      final int aChecksum,
                      final String aHashFromAssembler,
                      final String aAspect,
                      final String aPackageQualifierName,
                      final boolean aIstransient) {
    this.genProviderForModule = genProviderForModule;
    mInsName = aInstanceName;
    // The checksum is made non-negative so that no minus sign ends up in the class name.
    // Math.abs(Integer.MIN_VALUE) stays negative, though.
    mChecksum = String.valueOf(Math.abs(aChecksum));
    mHash = aHashFromAssembler;
    mAspect = aAspect;
    mPackageQualifierName = aPackageQualifierName;
    mIsTransient = aIstransient;
  }

  public String toString()
  {
    return new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE)
    .append(this.mInsName)
    .append(this.mChecksum)
    .append(this.mHash)
    .append(mPackageQualifierName)
    .toString();
  }

  // @see com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs#getClassNamePrefix()
  public String getClassNamePrefix()
  {
    // The aspect and the instance name are joined with a tab, which key construction later turns
    // into a separator.
    return mAspect + "\t" + mInsName;
  }

  // @see com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs#getClassNameSuffix()
  public String getClassNameSuffix()
  {
    StringBuilder suffix =  StringBuilderFactory.acquire();

    suffix.append(mChecksum).append("_").append(mHash);

    // Transient names also get a timestamp, so each transient build produces a different class
    // name.
    if ( mIsTransient )
    {
      suffix.append(getCurrentTimeStampWithSeperator());
    }

    return StringBuilderFactory.exchangeForString(suffix);
  }

  public String getCurrentTimeStampWithSeperator()
  {
    return genProviderForModule.fixNamespaceCharacters("_" + PRDateFormat.formatIDT(System.currentTimeMillis()));
  }

  // @see com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs#getPackagePrefix()
  public String getPackagePrefix()
  {
    // Null makes the class name generator fall back to the standard generated package prefix.
    return null;  //package prefix will be determined by assembler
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
