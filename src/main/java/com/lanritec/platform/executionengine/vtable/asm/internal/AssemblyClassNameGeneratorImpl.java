package com.lanritec.platform.executionengine.vtable.asm.internal;

import com.lanritec.belvarex.exec.external.util.PRCryptoUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.ClassNameGenerationResult;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyClassNameGenerator;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs;

import java.io.File;

import javax.inject.Inject;

public class AssemblyClassNameGeneratorImpl implements AssemblyClassNameGenerator {

  /** The current version of this class. */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String tempPathClasses;

  private String tempPathSources;

  private LogHelper mLogHelper;

  private final GeneratedPathProvider pathProvider;

  private final PRCryptoUtils cryptoUtils;

  public AssemblyClassNameGeneratorImpl(LogHelper aLoghelper, GeneratedPathProvider pathProvider, PRCryptoUtils crypter) {
    this.mLogHelper = aLoghelper;
    this.pathProvider = pathProvider;
    // The two paths are read once at construction, so a later change in the provider does not
    // affect an instance that already exists.
    this.tempPathClasses = getGeneratedClassesPath();
    this.tempPathSources = getGeneratedJavaPath();
    this.cryptoUtils = crypter;
  }

  @Inject
  public AssemblyClassNameGeneratorImpl(GeneratedPathProvider pathProvider, PRCryptoUtils crypter) {
    this(new LogHelper(AssemblyClassNameGeneratorImpl.class), pathProvider, crypter);
  }

  public String getGeneratedJavaPath() {
    return pathProvider.getGeneratedJavaPath();
  }

  public String getGeneratedClassesPath() {
    return pathProvider.getGeneratedClassesPath();
  }

  @Override
  public ClassNameGenerationResult computeClassName(ClassNameInputs aInputs) throws FirstUseAssemblerException
  {

    StringBuilder temp = null;
    try
          {
      String qualifiedPackageIdentifier                    = "";

      String packageId                                       = aInputs.getPackagePrefix();
      String packagePath                                 = null;

      String packageQualifierName                         = aInputs.getPackageSuffix();

      // With no package prefix the standard generated package is used, and its path form uses
      // backslashes to match the prefix constant.
      if (StringUtils.isBlank(packageId))
      {
        packageId = PACKAGE_PREFIX_FOR_ASSEMBLED_JAVA;
        packagePath = PACKAGE_PATH_PREFIX_FOR_ASSEMBLED_JAVA;
        qualifiedPackageIdentifier = StringUtils.concat (0,
                                                         "package ",
                                                         PACKAGE_PREFIX_FOR_ASSEMBLED_JAVA,
                                                         packageQualifierName,
                                                         ";\n");
      }
      else
      {
        // The prefix keeps its trailing dot, so the path keeps a trailing backslash, and the
        // qualifier name is appended directly after it.
        packagePath = packageId.replace('.', '\\');
        qualifiedPackageIdentifier = StringUtils.concat (0,
                                                         "package ",
                                                         packageId,             //already has . at the end
                                                         packageQualifierName,
                                                         ";\n");
      }

      // The key always starts with "_" and has every character that is not a Java identifier part
      // replaced. For example, "a-b" becomes "_a_b".
      String classNamePrefix          = constructKeyFromRootJavaClassName(aInputs.getClassNamePrefix());
      String classNameSuffix             = aInputs.getClassNameSuffix();

       /*
       * The class name is the prefix ("ra" or "sh") followed by the lower-cased key
       * and, if present, an underscore and the suffix.
       */
      String className = getJavaClassName(classNamePrefix, classNameSuffix, aInputs.isTransient());

      // perform some OS validation and potential repair of the class name
      className = performOSValidations(className, packagePath,  packageQualifierName);

      // The short class name is kept before it is qualified, because the result object and the
      // source file path both need it.
      String savedClassName = className;

      temp = StringBuilderFactory.acquire(512);
      // Example: the prefix "com.belvarex.generated." with qualifier "x" and class "ra_k" gives
      // "com.belvarex.generated.x.ra_k".
      temp.append(packageId).append(packageQualifierName).append(".").append(className);
      className = StringBuilderFactory.exchangeForString(temp);

      return new ClassNameGenerationResult(qualifiedPackageIdentifier,
                            savedClassName,
                            className,
                            getFullyQualifiedClassName(packageQualifierName, packagePath, savedClassName));
    }
    finally
    {
      if (temp != null)
      {
        StringBuilderFactory.release(temp);
      }
    }
  }

  /**
   * Returns the absolute file path of the generated java source.
   * @param aPackageQualifierName package qualifier name
   * @param packagePath package path
   * @param savedClassName class name
   * @return path to the generated java source file
   */
  private String getFullyQualifiedClassName(String aPackageQualifierName, String packagePath, String savedClassName) {
    // The path pieces are concatenated without separators except before the class name, so
    // packagePath must already end in a separator.
    return StringUtils.concat(0, tempPathSources, packagePath, aPackageQualifierName, File.separator, savedClassName, ".java");
  }

  /**
   * This method performs operating system validations and does any neccesary repair operation.
   * Method accepts 3 OS specific file parts of the class file and returns a potentially fixed class name.
   *
   * On Windows, if the full path of the class file exceeds 255 characters, the class name is truncated
   * and a digest of the original class name is appended. If the path without the class name exceeds
   * 205 characters, an error is thrown.
   *
   * @param aClassName class name
   * @param aPackagePath package path
   * @param aPackageQualifierName  package qualifier
   * @return potentially shrinked class name
   * @throws FirstUseAssemblerException when the length of path exceeds maximum size
   */
  private String performOSValidations(String aClassName,
                                      String aPackagePath,
                                      String aPackageQualifierName) throws FirstUseAssemblerException {

    String className = aClassName;

    // The length checks apply only where the os.name property starts with "Windows"; on other
    // systems the name is returned unchanged.
    if (isOSWindowsFlavour()) {
      // the classes path will have '.class' appended, plus one character for the path separator
      // between the package and the class name
      int lenWithoutClassname = tempPathClasses.length() + aPackagePath.length() +
                                aPackageQualifierName.length() + 1 + ".class".length();
      int classNameLen = aClassName.length();

      // The limit is 255 characters for the whole path. For example, a fixed part of 180 and a
      // class name of 90 gives 270, so the name is truncated.
      if ( lenWithoutClassname + classNameLen > 255 )   // if it's OK with a full class, nevermind.
      {
        // Above 205 characters there would be fewer than 50 left for the name, so the code throws
        // instead of truncating.
        if (lenWithoutClassname > 205)
        {
          throw new FirstUseAssemblerException("Filename length of generated class file would exceed filesystem limits:\n" +
            tempPathClasses + aPackagePath + aPackageQualifierName + File.separator + aClassName + ".class");
        }

        // Truncate the class name, leaving room for an underscore and the digest
        int allowedClassNameLen = 255 - lenWithoutClassname - 33;
        // The 33 reserved characters cover the underscore plus a 32-character digest. For example,
        // a fixed part of 180 keeps 42 characters of the name, giving a full path of 255. If the
        // digest is not 32 characters long, the result no longer fits this limit.
        StringBuilder temp = new StringBuilder(120);
        temp.append(aClassName.substring(0, allowedClassNameLen))
            .append("_")
            .append(shrinkClassName(aClassName));

        className = temp.toString();

        if (mLogHelper.isDebugEnabled()) {
          mLogHelper.debug("Truncated generated class name from " + aClassName + " to " + className + " to fit filesystem limits");
        }
      }
    }
    return className;
  }

  /**
   * Shrink the generated class name, in worst-case scenario with Windows paths
   * that can be longer than 255 chars.
   *
   * @param aClassName
   * @return digest of the class name
   */
  protected String shrinkClassName(String aClassName)
  {
   return cryptoUtils.digestString(aClassName);
  }

  /**
   * @return String name of the operating system
   */
  protected String getOSName()
  {
    return System.getProperty("os.name");
  }

  /**
   * Returns true if it is windows server, false otherwise.
   *
   * @return returns true if it is windows server, false otherwise.
   */
  public boolean isOSWindowsFlavour()
  {
    // Reads the system property directly rather than through getOSName(), so overriding
    // getOSName() does not change this check.
    String osName = System.getProperty("os.name");
    if ( osName != null && osName.startsWith("Windows") )
    {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * Builds the java class name from the given prefix: puts a prefix based on
   * transient status, lower-cases the key and replaces '|' and tabs with underscores.
   * aSuffix is appended after an underscore.
   *
   * @param aClassNamePrefix
   * @param aSuffix
   * @param aIsTransient
   *
   * @return the class name, or null if aClassNamePrefix is null
   */
  private String getJavaClassName(String aClassNamePrefix, String aSuffix, boolean aIsTransient)
  {
    if (aClassNamePrefix == null)
    {
      return null;
    }

    // Transient artifacts get the "sh" prefix and all others get "ra", so the two never share a
    // class name.
    final String prefix = aIsTransient ? "sh" : "ra";

    StringBuilder buf = null;
    try
    {
      buf = StringBuilderFactory.acquire(256);
      // Tabs and '|' become '_' before lower-casing, so the parts of the key stay separated in the
      // class name.
      buf.append(prefix).append(StringUtils.toLowerCase(null, aClassNamePrefix.replace('|', '_').replace('\t', '_')));

      /*
       * Some class names need a suffix, for example for HTML controls, where the class
       * name has to vary based on parameters and local lists.
       */

      if (!StringUtils.isBlank(aSuffix))
      {
        buf.append("_").append(aSuffix);
      }

      return StringBuilderFactory.exchangeForString(buf);
    }
    finally
    {
      if (buf != null)
      {
        StringBuilderFactory.release(buf);
      }
    }
  }

  /**
   * Given a RootJavaClassName, converts the RootJavaClassName into
   * the key for the class.
   *
   * @param aRootJavaClassName
   * @return the key, prefixed with "_" and with all non java identifier characters replaced by "_"
   */
  private String constructKeyFromRootJavaClassName(String aRootJavaClassName)
  {
    /*
     * The class name might include a tab character, so it is changed to "|"
     * to separate the parts of the key.
     */

    StringBuilder key = null;
    try
    {
      // A tab is turned into '|' first, and the loop below then turns it into '_' because '|' is
      // not a Java identifier character.
      String keyString = aRootJavaClassName.replace('\t', '|');
      // Any capacity is enough, since the key only grows by the leading "_".
      key = StringBuilderFactory.acquire(keyString.length()+300);
      key.append("_").append(keyString);
      for (int idx = 0; idx < key.length(); idx++)
      {
        if (!Character.isJavaIdentifierPart(key.charAt(idx)))
        {
          key.setCharAt(idx, '_');
        }
      }

      return key.toString();
    }
    finally
    {
      if (key != null)
      {
        StringBuilderFactory.release(key);
      }
    }
  }


}
