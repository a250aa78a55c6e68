/*
 * Declares the read-by-keys dataset operation: subclasses supply readByKeys for one LookupKeys
 * value, and the base class fans several key sets out to it. Keys reach browse through withKeys,
 * which returns a configured copy, while execute takes keys from a parameter page.
 */
package com.lanritec.dsm.dnode.api.dataset.operation;

import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.data.LookupKeysDefinition;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PresentationFeature;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.belvarex.exec.internal.rules.methods.MethodGenerationUtils;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Reads records stored in a DataSet by their keys.
 *
 * 
 */
public abstract class BrowseByKeysOperation extends OperationWithKeys<ClipboardPage>{
  public static final String NAME = "BrowseByKeysOperation";
  public static final String PARAM_CLASS = "Embed-DataSet-Operation-ReadByKeys";
  public static final String PROJECTION_PROPERTIES = "pyProjectionProperties";
  protected static final String DESCRIPTION = "Browse by keys";
  /**
   * Empty until withKeys supplies a collection; with no keys, browse takes the multiple-key path
   * with an empty collection.
   */
  protected Collection<LookupKeys> keys = Collections.emptyList();

  /**
   * Constructor
   * @param keyProperties Key properties, used for identifing record in {@link DataSet}
   */
  public BrowseByKeysOperation(List<String> keyProperties) {
    super(NAME, keyProperties);
    // addFeature keys the feature map on featureClass(), so this entry replaces any earlier
    // feature under that key, such as the one the superclass constructors added.
    addFeature(new PresentationFeature(DESCRIPTION, PARAM_CLASS, true));
  }
  

  /**
   * Retrieve data keys
   * 
   * @param keys keys that identifing records stored in {@link DataSet}, fetched by application from user parameters passed for a batch or realvised from message.
   */
  public abstract DataObservable<ClipboardPage> readByKeys(LookupKeys keys);

  /**
   * Adding projection to {@link BrowseByKeysOperation}.
   * 
   * Current state is that might have an effect depending on implementation.
   * @param propertiesToSelect
   */
  public BrowseByKeysOperation withProjections(String ... propertiesToSelect){
    return this;
  }
  
  public BrowseByKeysOperation withParameters(ClipboardPage parameters){
    return this;
  }

  @Override
  public DataObservable<ClipboardPage> browse() {
    // A single key set is read directly; zero or several go through readByMultipleKeys. For
    // example, two key sets give two readByKeys calls combined by DataObservables.all.
    if (keys.size() == 1){
      return readByKeys(keys.iterator().next());
    } else {
      return readByMultipleKeys(keys);
    }
  }
  
  public BrowseByKeysOperation withKeys(Collection<LookupKeys> keys){
    // withFeatures with no arguments clones this operation with its own feature map, so setting
    // keys on the copy leaves this instance unchanged; a null collection throws
    // NullPointerException with the given message.
    BrowseByKeysOperation copy = (BrowseByKeysOperation) withFeatures();
    copy.keys = Preconditions.checkNotNull(keys, "Keys cannot be null");
    return copy;
  }
  
  public DataObservable<ClipboardPage> readByMultipleKeys(Collection<LookupKeys> multipleKeys) {
    List<DataObservable<ClipboardPage>> observables = new ArrayList<>(multipleKeys.size());
    for (LookupKeys key : multipleKeys) {
      observables.add(readByKeys(key));
    }
    return DataObservables.all(observables);
  }

  public boolean isOptimiziedForMultipleKeys(){
    return false;
  }
  
  public boolean canBeParallelized() {
    return false;
  }

  @Override
  public boolean canGenerateActivityMethodCode() {
    return true;
  }

  @Override
  public void generateActivityMethodCode(ActivityMethodGenerationParameters params) {
    Assembler fua = params.getFua();
    MethodGenerationUtils utils = new MethodGenerationUtils(fua);
    utils.generateCodeForOperation(BrowseByKeysOperation.class.getName(), NAME);
    utils.generateCodeForLookupKeysBuilder(params);
    utils.generateCodeForOptmizedTools("optimizedTools");
    // The added statement uses the names op, keysBuilder and optimizedTools, the last being the
    // name passed to generateCodeForOptmizedTools just above, and it is emitted before the code
    // that stores the result.
    fua.addCode("List<ClipboardPage> results = " +
                "op." + "readByKeys(keysBuilder.build()).await(optimizedTools);\n");
    utils.generateCodeForPutResultToProperty(params);
  }

  @Override
  public DataObservable<ClipboardPage> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    // Rejects with IllegalArgumentException any parameter page whose class is not PARAM_CLASS; the
    // keys then come from its pyKeys property, not from the keys field used by browse.
    Preconditions.checkArgument(PARAM_CLASS.equals(param.getClassName()));
    return readByKeys(LookupKeysDefinition.extractKeys(param.getProperty("pyKeys"), false));
  }
  

}
