/*
 * Holds the AWS region and discovery function name for Hazelcast client discovery. Both are
 * checked once at construction, and with no setters the getters always return the validated
 * values.
 */
package com.lanritec.platform.cluster.hazelcast;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.InvalidClusterConfigurationException;

public class AWSClientConfiguration
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String EXCEPTION_MSG = "Incorrect Hazelcast AWS discovery parameters:  Region: %s, DiscoveryFunctionName: %s";

  private String region;

  private String hzDiscoveryFunctionName;

  public AWSClientConfiguration(String theRegion, String theDiscoveryFunctionName)
  {
    // If either argument is blank, construction fails with InvalidClusterConfigurationException,
    // and the message shows both raw values.
    if (StringUtils.isBlank(theRegion) || StringUtils.isBlank(theDiscoveryFunctionName))
    {
      throw new InvalidClusterConfigurationException(String.format(EXCEPTION_MSG, theRegion, theDiscoveryFunctionName));
    }

    hzDiscoveryFunctionName = theDiscoveryFunctionName;
    region = theRegion;
  }

  public String getHzDiscoveryFunctionName()
  {
    return hzDiscoveryFunctionName;
  }

  public String getRegion()
  {
    return region;
  }
}
