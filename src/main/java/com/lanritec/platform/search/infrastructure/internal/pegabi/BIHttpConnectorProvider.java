/*
 * Picks the BIHttpConnector to hand out on each get() call. The constructor sorts the injected
 * connectors by ascending id once and freezes the list. When the settings enforce a connector, the
 * first one with a matching id is returned; otherwise the first one whose isActive() is true is
 * returned. If nothing matches, a new BISimpleHttpConnector is built from the settings on every
 * such call.
 */
package com.lanritec.platform.search.infrastructure.internal.pegabi;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.bi.BIHttpConnector;
import com.lanritec.platform.search.infrastructure.pegabi.PegaBIConnectionSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

public class BIHttpConnectorProvider implements Provider<BIHttpConnector>
{
  private static final String VERSION = ModuleVersion.register("$Id:" + "$");

  private final List<BIHttpConnector> connectors;

  private final PegaBIConnectionSettings connectionSettings;

  @Inject
  public BIHttpConnectorProvider(Set<BIHttpConnector> unsortedConnectors, PegaBIConnectionSettings connectionSettings) {
    super();

    List<BIHttpConnector> mutableList = new ArrayList<>(unsortedConnectors);
    // Set iteration order is unspecified, so sorting makes selection deterministic; connectors
    // with equal ids keep their set order because List.sort is stable.
    mutableList.sort(Comparator.comparingInt(BIHttpConnector::id));
    this.connectors = ImmutableList.copyOf(mutableList);

    this.connectionSettings = Objects.requireNonNull(connectionSettings);
  }

  @Override
  public BIHttpConnector get() {
    // For example, enforced id 1 with only the dummy (id 0) injected finds no match and falls back
    // to a fresh BISimpleHttpConnector.
    return connectionSettings.isConnectorEnforced()
           ? findEnforcedConnector(connectionSettings.getEnforcedConnectorId())
           : findActiveConnector();
  }

  private BIHttpConnector findActiveConnector() {
    // isActive() is re-evaluated in id order on every get(), so a lower-id active connector always
    // wins.
    for (BIHttpConnector connector : connectors) {
      if (connector.isActive())
        return connector;
    }

    return createDefaultConnector();
  }

  private BIHttpConnector findEnforcedConnector(int enforcedConnectorId) {
    for (BIHttpConnector connector : connectors) {
      if (connector.id() == enforcedConnectorId)
        return connector;
    }

    return createDefaultConnector();
  }

  private BIHttpConnector createDefaultConnector() {
    // Each fallback builds a separate instance with its own default HTTP client.
    return new BISimpleHttpConnector(connectionSettings);
  }
}
