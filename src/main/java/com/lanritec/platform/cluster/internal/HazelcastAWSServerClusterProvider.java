/*
 * Overrides only the join step of the server provider. The group, port, encryption, thread counts
 * and node name attribute are set as for any server member.
 */
package com.lanritec.platform.cluster.internal;

import com.hazelcast.config.AwsConfig;
import com.hazelcast.config.JoinConfig;
import com.lanritec.platform.cluster.hazelcast.AWSServerClusterConfiguration;
import com.lanritec.platform.diagnostic.Diagnostic;

import javax.inject.Inject;

/**
 * A Hazelcast member on AWS: the members find each other through Hazelcast's AWS discovery, in the
 * configured region and security group (and with the tag, when one is configured), instead of at
 * configured addresses.
 */
public class HazelcastAWSServerClusterProvider extends HazelcastServerClusterProvider
{
  @Inject
  public HazelcastAWSServerClusterProvider(Diagnostic aDiagnostic, ClusterAlertEvent aClusterAlertEvent)
  {
    super(aDiagnostic, aClusterAlertEvent);
  }

  @Override
  protected void configureJoin(JoinConfig join)
  {
    AWSServerClusterConfiguration aws = clusterConfig.getAWSServerClusterConfiguration();
    // Multicast and TCP/IP are both switched off, so AWS discovery is the only way to join and any
    // configured member addresses are ignored.
    join.getMulticastConfig().setEnabled(false);
    join.getTcpIpConfig().setEnabled(false);
    AwsConfig awsConfig = join.getAwsConfig();
    awsConfig.setEnabled(true);
    awsConfig.setProperty("region", aws.getRegion());
    awsConfig.setProperty("security-group-name", aws.getSecurityGroupName());
    // A tag filter is added only when a key is set; the value is then passed as configured, even
    // if it is null.
    if (aws.getTagKey() != null)
    {
      awsConfig.setProperty("tag-key", aws.getTagKey());
      awsConfig.setProperty("tag-value", aws.getTagValue());
    }
  }
}
