/*
 * Walks every setting the node's Settings holds, sorted by name, and builds one
 * SystemConfigurationsDTO per setting, tagged with this node's unique id. The source in force
 * comes from the settings-source map, and the per-source values come from getConfigSettingSources
 * for that name.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.management.internal.system.operations.dto.SystemConfigurationsDTO;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.NoInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the configuration settings of the node it runs on, by name: the value in force, the source
 * it comes from (database, file, JNDI, JVM argument) and the value each source gives.
 */
public class ConfigurationManagementJob extends AbstractSystemOperationsJob<NoInput, ArrayList<SystemConfigurationsDTO>> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public ArrayList<SystemConfigurationsDTO> invokeOperation(final NoInput aJobInput) {
    Settings settings = PREngineProvider.getExec().getSettings();
    String nodeId = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getNodeUniqueID();
    Map sources = settings.getConfigSettingsSource();
    ArrayList<SystemConfigurationsDTO> configurations = new ArrayList<>();
    // Copying into a TreeMap sorts the settings by key, so the list comes back in name order. As
    // TreeMap requires, the keys must be mutually comparable.
    for (Object entry : new TreeMap(settings.getAllSettings()).entrySet()) {
      Map.Entry setting = (Map.Entry) entry;
      // String.valueOf turns a null key or value into the text "null" instead of failing.
      String name = String.valueOf(setting.getKey());
      Object source = sources.get(name);
      configurations.add(new SystemConfigurationsDTO(name, String.valueOf(setting.getValue()),
          source == null ? null : source.toString(), settings.getConfigSettingSources(name), nodeId));
    }
    return configurations;
  }
}
