/*
 * Declares the delete-by-keys dataset operation, which yields no records: subclasses implement
 * deleteByKeys for one key set, and deleteByMultipleKeys issues one such call per key set and
 * combines them.
 */
package com.lanritec.dsm.dnode.api.dataset.operation;

import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.dataset.operation.features.Feature;
import com.lanritec.dsm.dnode.api.dataset.operation.features.PresentationFeature;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.belvarex.exec.internal.rules.methods.MethodGenerationUtils;
import com.lanritec.belvarex.generation.external.assembly.Assembler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Delete records identified by their keys.
 *
 * 
 */
public abstract class DeleteByKeysOperation extends OperationWithKeys<Void> {

  public static final String NAME = "DeleteByKeysOperation";
  public static final String PARAM_CLASS = "Embed-DataSet-Operation-DeleteByKeys";
  protected static final String DESCRIPTION = "Delete by keys";
  
  public DeleteByKeysOperation(List<String> keyProperties) {
    super(NAME, keyProperties);
    // The false flag marks that this operation returns no result, replacing the presentation
    // feature added by the superclass constructors.
    addFeature(new PresentationFeature(DESCRIPTION, PARAM_CLASS, false));
  }

  @Override
  @Deprecated
  public DataObservable<Void> browse() {
    // Deletion has no browse form, so callers must use deleteByKeys or deleteByMultipleKeys.
    throw new UnsupportedOperationException("You cannot use browse operation with DeleteByKeys");
  }
  
  public abstract DataObservable<Void> deleteByKeys(LookupKeys keys);
  
  public DataObservable<Void> deleteByMultipleKeys(Collection<LookupKeys> keys){
    // For three key sets this makes three deleteByKeys calls up front and returns
    // DataObservables.all over them; an empty collection yields all over an empty list.
    List<DataObservable<Void>> observables = new ArrayList<>(keys.size());
    for (LookupKeys key : keys){
      observables.add(deleteByKeys(key));
    }
    return DataObservables.all(observables);
  }
  
  @Override
  public DeleteByKeysOperation withFeatures(Feature... features) {
    return (DeleteByKeysOperation)super.withFeatures(features);
  }
  
  public boolean isBatchSupported(){
    return true;
  }

  @Override
  public boolean canGenerateActivityMethodCode() {
    return true;
  }

  @Override
  public void generateActivityMethodCode(ActivityMethodGenerationParameters params) {
    Assembler fua = params.getFua();
    MethodGenerationUtils utils = new MethodGenerationUtils(fua);
    utils.generateCodeForOperation(DeleteByKeysOperation.class.getName(), NAME);
    utils.generateCodeForLookupKeysBuilder(params);
    // Unlike the browse variant, the emitted call waits with tools rather than an optimized tools
    // variable and stores no result.
    fua.addCode("op." + "deleteByKeys(keysBuilder.build()).await(tools);\n");
  }
}
