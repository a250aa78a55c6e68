/*
 * Creates a BlobReader over a given byte array.
 */
package com.lanritec.belvarex.data.external.clipboard;

public abstract interface BlobReaderFactory
{
  public abstract BlobReader getBlobReader(byte[] aData);
}
