package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.dictionary.RuleFileConclusion;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

/*
 * RuleFileBinaryConclusion caches Rule-File-Binary instances, named "fileName.fileType".
 */
public class RuleFileBinaryConclusion extends RuleFileConclusionBase {

  /**
   * "Subversion" version control string
   */
  private static final String VERSION = ModuleVersion.register("$Id: RuleFileBinaryConclusion.java 151016 2015-08-28 08:46:16Z jdoe $"); //$NON-NLS-1$
  private static final LogHelper oLog = new LogHelper(RuleFileBinaryConclusion.class);

  /**
   * serial version identifier
   */
  private static final long serialVersionUID = 3208573459760000010L;

  static final String sVersion = "28"; //$NON-NLS-1$

  /** Field: sType is the type name */
  public static final String sType = "RuleFileBinary"; //$NON-NLS-1$

  /** Field: sTypeID is the type ID */
  final static int sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType(new RuleFileBinaryConclusion());

  // the class name of conclusion being representing
  /**
   * Conclusion ClassName
   */
  public static final String sClassName = "Rule-File-Binary"; //$NON-NLS-1$

  @Override
  public boolean mustCheckPropertyInfoLookupEnabled() {
    return false;
  }





  ////////////////////////////////
  // Methods overridden from Conclusion base class
  ////////////////////////////////
  @Override
  public Conclusion newInstance() {
    return new RuleFileBinaryConclusion();
  }

  @Override
  public void initialize(String aName, TenantIdentifier tenant) {
    initialize(sClassName, aName, null, tenant);
  }

  @Override
  public void initialize(String aName, Map aInitParams, TenantIdentifier tenant) {
    initialize(sClassName, aName, aInitParams, tenant);
  }

  /**
   * Returns the conclusion type, which is in this case {@value #sType}
   * 
   */
  @Override
  public String getTypeName() {
    return sType;
  }

  /**
   * @return the type id of this conclusion
   */
  @Override
  public int getTypeID() {
    return sTypeID;
  }

  @Override
  public String getVersion() {
    return sVersion;
  }

  @Override
  public int getAbsoluteMinSize() {
    // Fixed minimum cache size for this type, which MRUConclusionCache also uses to derive its
    // limit.
    return 3600;
  }

  @Override
  public String getClassName() {
    return sClassName;
  }

  public static RuleFileConclusion getConclusion(TenantIdentifier aForTenant, String aFileName) {
    // The tenant argument is not passed on; lookup is by type ID, file name and sVersion only.
    return (RuleFileConclusion) PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID, aFileName, sVersion);
  }

  @Override
  public String getNameFromDependency(StringMap aPotentialDependencyKeys) {

    // Only Rule-File-Binary keys produce a name; it takes the "fileName.fileType" form, e.g.
    // pyFileName "logo" and pyFileType "png" give "logo.png".
    if (aPotentialDependencyKeys.getString("pxObjClass").equals(sClassName)) {
      StringBuilder buf = StringBuilderFactory.acquire(128);
      // We have a conclusion of interest.
      buf.append(aPotentialDependencyKeys.getString("pyFileName")).append('.').append(aPotentialDependencyKeys.getString("pyFileType"));

      return StringBuilderFactory.exchangeForString(buf);
    }
    return null;
  }
  
  @Override
  public boolean checkIfDependentRule(final String aClassName){
    return aClassName.equals(sClassName);
  }
  
  @Override
  public boolean canResolveKeyFromDependentRule(){
    return true;
  }

}
