package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannelConfiguration;

/**
 * Context object used during the processing of a data sync request; it holds the data
 * about the request and its protocol.
 */
public interface IDataSyncContext
{
  /**
   * The version of the data sync protocol that the server adheres to.
   */
  public static final Integer SERVER_DATASYNC_PROTOCOL_VERSION = 5;

  /**
   * The incoming data sync request.
   */
  public IDataSyncRequest getRequest();

  public int getResponseStorageType();

  /**
   * @return the installationID of the installation making this request.
   */
  public String getInstallationId();

  /**
   * Synchronization state supplied by the client.
   */
  public String getSynchronizationId();
  public String getSynchronizationTimestamp();
  public boolean isActionsOnly();
  public boolean isAfterBundle();
  public String getContentEncoding();
  public String getNodeId();
  /**
   * Node the action processing was handed over to; see isActionProcessingHandedOver.
   */
  public String getActionProcessingHandedOverNodeId();
  public String getChannelId();
  /**
   * Protocol version from the client, compared with SERVER_DATASYNC_PROTOCOL_VERSION.
   */
  public Integer getClientProtocolVersion();
  public IPackageConfig getPackageConfig();
  public boolean isLegacy();
  /**
   * True when a full sync is forced rather than an incremental one.
   */
  public boolean isForcedFullSync();
  public IMobileChannelConfiguration getMobileChannelConfiguration();
  public boolean isActionProcessingHandedOver();
}
