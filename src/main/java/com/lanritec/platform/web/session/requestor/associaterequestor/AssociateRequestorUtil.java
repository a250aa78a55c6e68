package com.lanritec.platform.web.session.requestor.associaterequestor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.associaterequestor.ConfigData;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * Utilities for Associate Requestor
 *
 */
public interface AssociateRequestorUtil
{
  /**
   * Registered when the interface is loaded; implementations add no state of their own here.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Apply {@link ConfigData} information to the {@link IPRRequestor}
   *
   * @param aRequestor {@link IPRRequestor} to configure
   * @param aConfigData Config data
   * @param aInitParams request specific parameters
   */
  void applyConfigData(IPRRequestor aRequestor, ConfigData aConfigData, Map<String, String> aInitParams);

  /**
   * Extract {@link ConfigData} from an {@link IPRRequestor}
   *
   * @param aRequestor source {@link IPRRequestor}
   * @return extracted {@link ConfigData}
   */
  ConfigData generateConfigData(IPRRequestor aRequestor);

  /**
   * @param aParamName Request parameter string representing the atomic property name
   * @return atomic property name
   */
  String getAtomicPropertyName(String aParamName);
}
