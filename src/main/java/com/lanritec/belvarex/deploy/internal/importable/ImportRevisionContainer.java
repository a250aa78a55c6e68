/*
 * Holds the import revision data as a serializable pair: a collection of skipped DADN names and a
 * map of DadtRenameResult values keyed by string. Both start empty. The setters store the passed
 * references as they are, so callers that read them through the getters share the same objects.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class ImportRevisionContainer implements Serializable {
  private static final long serialVersionUID = 1L;
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private Collection<String> skippedDADNs;
  private Map<String, DadtRenameResult> renamedDADTs;

  public ImportRevisionContainer() {
    skippedDADNs = new ArrayList<String>();
    renamedDADTs = new HashMap<String, DadtRenameResult>();
  }

  public void setSkippedDADNs(Collection<String> skippedDADNs) {
    this.skippedDADNs = skippedDADNs;
  }

  public Collection<String> getSkippedDADNs() {
    return skippedDADNs;
  }

  public void setRenamedDADTs(Map<String, DadtRenameResult> renamedDADTs) {
    this.renamedDADTs = renamedDADTs;
  }

  public Map<String, DadtRenameResult> getRenamedDADTs() {
    return renamedDADTs;
  }
}
