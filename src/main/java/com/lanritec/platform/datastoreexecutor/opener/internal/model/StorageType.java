package com.lanritec.platform.datastoreexecutor.opener.internal.model;

/**
 * Where the files of archived instances are kept.
 */
public enum StorageType {
  /** an S3-compatible object store */
  S3
}
