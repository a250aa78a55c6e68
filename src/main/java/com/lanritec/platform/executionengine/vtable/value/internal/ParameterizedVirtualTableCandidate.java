/*
 * Caches one rule container per hash of the assembly control parameters for a single rule
 * candidate, so the same rule can be run with different thread-specific parameters.
 * getExecutableContainerFor looks up the variants map by that hash, using "default" when no
 * parameters are given. On a miss it asks the AssemblyHandler to load a container from class name
 * inputs built from the instance name, checksum, hash and aspect, stamps the container with the
 * rule handle and checksum, and stores it. The instance name is computed once, in the constructor.
 * Counting, class-name collection, size estimation, debug text and removal all read or change the
 * same map.
 */
package com.lanritec.platform.executionengine.vtable.value.internal;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.general.internal.stream.controls.AssemblyParametersInternal;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameGeneratorFactory;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameInputs;
import com.lanritec.platform.executionengine.vtable.containers.ExecutableRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Contains a list of variants of aspects for the specified instance classes, keyed by the hash
 * of the control parameters.
 *
 * These variants can then be invoked using different thread specific control parameters.
 *
 */
public class ParameterizedVirtualTableCandidate extends VirtualTableCandidate {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Keyed by the control-parameter hash, or "default" when no parameters are given; the concurrent
   * map lets lookups and inserts from different threads proceed without external locking.
   */
  private ConcurrentMap<String, VirtualRuleContainer> variants = new ConcurrentHashMap<>();
  private String insName;
  private final ClassNameGeneratorFactory classNameGeneratorFactory;
  private final InstanceNameAPI instanceNameProvider;

  /**
   * Constructor
   *
   * @param aThread
   * @param aConfig
   * @param aFactory             - Used to instantiate the appropriate VirtualRuleContainer subclass.
   * @param aForceAssembly
   * @param insId
   * @param aRulesetName
   * @param aRulesetVersion
   * @param aInstanceClass
   * @param aObjectClass
   * @param aHandle
   * @param aAvailability
   * @param aStartDate
   * @param aEndDate
   * @param aCircumstanceType
   * @param aCircumstanceProperty
   * @param aCircumstanceVal
   * @param aCircumstanceDateProperty
   * @param aCircumstanceDateVal
   * @param aHidesCircumstancedRules
   * @param aBaseDateCircumstanceSort
   * @param aTenantId
   * @param aChecksum
   * @param classNameGeneratorFactory
   * @param genProvider
   * @param classMap
   * @param instanceNameProvider
   * @throws BadRulesetException
   * @throws BadClassDefinitionException
   */
  public ParameterizedVirtualTableCandidate(IPRThread aThread, VirtualTableConfig aConfig, RuleContainerFactory aFactory, boolean aForceAssembly, String insId, String aRulesetName, String aRulesetVersion, String aInstanceClass, String aObjectClass, String aHandle, String aAvailability, String aStartDate, String aEndDate, String aCircumstanceType, String aCircumstanceProperty, String aCircumstanceVal, String aCircumstanceDateProperty, String aCircumstanceDateVal, String aHidesCircumstancedRules, String aBaseDateCircumstanceSort, String aTenantId, int aChecksum, ClassNameGeneratorFactory classNameGeneratorFactory, PRGenProviderForModules genProvider, ClassMap classMap, InstanceNameAPI instanceNameProvider) throws BadRulesetException, BadClassDefinitionException {
    super(aThread, aConfig, aFactory, aForceAssembly, insId, aRulesetName, aRulesetVersion, aInstanceClass, aObjectClass, aHandle, aAvailability, aStartDate, aEndDate, aCircumstanceType, aCircumstanceProperty, aCircumstanceVal, aCircumstanceDateProperty, aCircumstanceDateVal, aHidesCircumstancedRules, aBaseDateCircumstanceSort, aTenantId, aChecksum, genProvider, classMap);
    this.classNameGeneratorFactory = classNameGeneratorFactory;
    this.instanceNameProvider = instanceNameProvider;
    // Must run after super and after instanceNameProvider is assigned, because calculateInsName
    // reads both the provider and the inherited instance class and handle.
    this.insName = calculateInsName();
  }

  @Override
  public VirtualRuleContainer getExecutableContainerFor(String aAspect, IPRThread aOnThread, AssemblyHandler aUsingHandler, AssemblyParameters aControlParams) throws FirstUseAssemblerException {
    String hashFromParam = aControlParams != null ? aControlParams.getHash() : "default";

    // Lookup and store are separate steps, so two threads that miss on the same hash can each load
    // a container, and the later put replaces the earlier one in the map.
    VirtualRuleContainer container = variants.get(hashFromParam);
    if (container == null) {
      ClassNameInputs inputs = getClassNameInputs(this, aAspect, hashFromParam);
      // The casts below require the handler to return an ExecutableRuleContainer; any other
      // container type fails with ClassCastException before anything is cached.
      container = aUsingHandler.loadForAspect(aOnThread, this, aAspect, inputs, aControlParams);

      // Add info about the rule
      ((ExecutableRuleContainer) container).setRuleHandle(getHandle());
      ((ExecutableRuleContainer) container).setRuleChecksum(getChecksum());

      // The put comes after the handle and checksum are set, so any container found in the map
      // already carries the rule information.
      variants.put(hashFromParam, container);
    }

    return container;
  }

  /**
   * Passes false for the argument marked pVTableAssembly, and uses the candidate's instance name
   * and checksum together with the variant hash and aspect.
   */
  private ClassNameInputs getClassNameInputs(ParameterizedVirtualTableCandidate aCandidate, String aAspect, String aHash) {

    String packageQualifierName = getPackageQualifierName(aCandidate.getInstanceClass());
    return classNameGeneratorFactory.createInputsForHTML(aCandidate.getInsName(), aCandidate.getChecksum(), aHash, aAspect, packageQualifierName, false  /*pVTableAssembly*/);
  }

  /**
   * Protected, so a subclass may supply a different package qualifier for the instance class.
   */
  protected String getPackageQualifierName(ClassDefinition aClassDef) {
    return StringUtils.getPackageQualifier(aClassDef);
  }

  /**
   * @return instance name
   */
  protected String calculateInsName() {
    return instanceNameProvider.getInsNameFromHandle(getInstanceClass(), getHandle());
  }

  public String getInsName() {
    return insName;
  }

  @Override
  public ClipboardPage getPage(EngineDatabase aDatabase, AssemblyParameters aControlParams) {
    ClipboardPage page = null;
    // With parameters, the candidate's base page is merged with them on the database's thread;
    // this requires the parameters to be an AssemblyParametersInternal. With null parameters, the
    // plain page is returned.
    if (aControlParams != null) {
      AssemblyParametersInternal controlParams = (AssemblyParametersInternal) aControlParams;
      page = controlParams.getMergedPage(getPage(aDatabase), aDatabase.getThread());
    } else {
      page = getPage(aDatabase);
    }
    return page;
  }

  @Override
  public boolean updateContainer(String aAspect, VirtualRuleContainer aContainer) {
    // Always reports no update; containers enter the map only through getExecutableContainerFor.
    return false;
  }

  @Override
  public void collectClassNames(Set<String> aResult) {
    // Containers whose instance class name is null are skipped, so the result may hold fewer names
    // than there are variants.
    for (VirtualRuleContainer container : variants.values()) {
      String name = container.getInstanceClassName();
      if (name != null) {
        aResult.add(name);
      }
    }
  }

  @Override
  public Map<String, String> aspectInfo() {
    // Returns a new empty map on each call, since per-aspect information is not kept here.
    return new HashMap<>();
  }

  @Override
  public int estimateDataSize() {
    // Example: insName "Abc" adds 4+3=7; five variants whose first container estimates 100 add
    // 5*(32+100)=660.
    int estimatedSize = super.estimateDataSize();
    // insName
    estimatedSize += 4 + insName.length();
    int variantsSize = variants.size();
    // The guard avoids calling next() on an empty map; the first container's size stands in for
    // all of them.
    if (variantsSize > 0) {
      // Use a single element as estimation of the map entry size.
      int containerSize = variants.values().iterator().next().getEstimatedSize();
      int entrySize = 32 + containerSize;
      estimatedSize += variantsSize * entrySize;
    }

    return estimatedSize;
  }

  @Override
  public int getContainerCount() {
    return variants.size();
  }

  @Override
  public String toDebugString() {
    String superDebugText = super.toDebugString();
    // The initial capacity is twice the parent's text length, which leaves room for the checksum,
    // tenant and count suffix.
    StringBuilder keyBuilder = StringBuilderFactory.acquire(2*superDebugText.length());
    keyBuilder.append(superDebugText);
    keyBuilder.append('\t').append(getChecksum()).append('\t').append(getTenantId());
    keyBuilder.append('\t').append("Stream");
    keyBuilder.append(":Count of classes(").append(variants.size()).append(")");
    return StringBuilderFactory.exchangeForString(keyBuilder);
  }

  @Override
  public VirtualRuleContainer removeContainer(String aAsmHashCode) {
    // The key must be the same hash used when the container was stored ("default" for null
    // parameters); returns the removed container, or null if there was none.
    return variants.remove(aAsmHashCode);
  }
}
