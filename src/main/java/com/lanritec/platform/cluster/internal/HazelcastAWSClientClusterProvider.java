/*
 * Replaces the client's address-based server discovery with Hazelcast AWS discovery. The rest of
 * the client setup (group name, SSL and membership) comes unchanged from the client provider.
 */
package com.lanritec.platform.cluster.internal;

import com.hazelcast.client.config.ClientAwsConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.lanritec.platform.cluster.hazelcast.AWSClientConfiguration;
import com.lanritec.platform.diagnostic.Diagnostic;

import javax.inject.Inject;

/**
 * A Hazelcast client on AWS: it finds the cluster's servers through Hazelcast's AWS discovery in
 * the configured region, among the instances tagged with the cluster's discovery function name
 * (tag "hz-discovery-function").
 */
public class HazelcastAWSClientClusterProvider extends HazelcastClientClusterProvider
{
  static final String DISCOVERY_FUNCTION_TAG = "hz-discovery-function";

  @Inject
  public HazelcastAWSClientClusterProvider(Diagnostic aDiagnostic, ClusterAlertEvent aClusterAlertEvent)
  {
    super(aDiagnostic, aClusterAlertEvent);
  }

  @Override
  protected void configureServerDiscovery(ClientNetworkConfig network)
  {
    // Read fresh from the settings each time the client configuration is built.
    AWSClientConfiguration aws = clusterConfig.getAWSClientConfiguration();
    ClientAwsConfig awsConfig = network.getAwsConfig();
    awsConfig.setEnabled(true);
    awsConfig.setProperty("region", aws.getRegion());
    // The tag key is fixed and only its value comes from the settings, so the servers' instances
    // must carry this tag with the configured function name.
    awsConfig.setProperty("tag-key", DISCOVERY_FUNCTION_TAG);
    awsConfig.setProperty("tag-value", aws.getHzDiscoveryFunctionName());
  }
}
