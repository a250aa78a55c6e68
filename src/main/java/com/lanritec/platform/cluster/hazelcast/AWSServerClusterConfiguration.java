/*
 * Holds the AWS region, security group and optional tag key/value for Hazelcast server discovery.
 * Region and security group are required at construction, and the tag is optional.
 */
package com.lanritec.platform.cluster.hazelcast;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.InvalidClusterConfigurationException;

public class AWSServerClusterConfiguration
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String EXCEPTION_MSG = "Incorrect Hazelcast AWS discovery parameters:  Region: %s, SecurityGroup: %s";

  private String region;

  private String securityGroupName;

  private String tagKey;

  private String tagValue;

  public AWSServerClusterConfiguration(String theRegion, String theSecurityGroupName, String theTagKey, String theTagValue)
  {
    // Only region and security group are validated; the tag arguments may be null.
    if (StringUtils.isBlank(theRegion) || StringUtils.isBlank(theSecurityGroupName))
    {
      throw new InvalidClusterConfigurationException(String.format(EXCEPTION_MSG, theRegion, theSecurityGroupName));
    }

    securityGroupName = theSecurityGroupName;
    region = theRegion;
    // The tag is kept only as a complete pair. If the key is "env" and the value is null, both
    // fields stay null, so getTagKey() also returns null.
    if (theTagKey != null && theTagValue != null)
    {
      tagKey = theTagKey;
      tagValue = theTagValue;
    }
  }

  public String getSecurityGroupName()
  {
    return securityGroupName;
  }

  public String getRegion()
  {
    return region;
  }

  public String getTagKey()
  {
    return tagKey;
  }

  public String getTagValue()
  {
    return tagValue;
  }
}
