/*
 * Picks a version-specific BlobReader for a raw byte blob. getBlobReader first inflates the input
 * when isCompressed recognizes its header, then reads the storage stream version character.
 * Version '6' is wrapped in a DirectStream and version '7' in a DirectStreamV7, both built with
 * the factory's environment adapter. Any other version is rejected with
 * StacklessUnsupportedOperationException, and format errors from either step surface as
 * PRRuntimeException. One factory is shared through getInstance.
 */
package com.lanritec.belvarex.data.internal.clipboard.blobreader;

import com.lanritec.belvarex.data.external.clipboard.BlobReader;
import com.lanritec.belvarex.data.external.clipboard.BlobReaderFactory;
import com.lanritec.belvarex.data.external.clipboard.StacklessUnsupportedOperationException;
import com.lanritec.belvarex.data.internal.access.CompressImpl;
import com.lanritec.belvarex.data.internal.clipboard.StorageStreamVersionInfo;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamEnvironmentAdapter;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamV7;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

public class BlobReaderFactoryImpl implements BlobReaderFactory {
  private static final String VERSION=
    ModuleVersion.register("$Id:$");

  public static final String UNSUPPORTED_STORAGE_STREAM_VERSION_ERROR = "Storage stream version other than version 6 and version 7 is not supported by redux";

  private BlobReaderFactoryImpl(DirectStreamEnvironmentAdapter environmentAdapter){
    this.environmentAdapter = environmentAdapter;
  }

  private static BlobReaderFactory instance = null;

  /**
   * The factory is created on the first call; later calls return that same factory and ignore the
   * adapter they pass, so every reader uses the first caller's adapter.
   */
  public static BlobReaderFactory getInstance(final DirectStreamEnvironmentAdapter envAdapter) {
    if (instance == null) {
      instance = new BlobReaderFactoryImpl(envAdapter);
    }
    return instance;
  }

  /**
   * Handed to every DirectStream and DirectStreamV7 this factory builds.
   */
  private DirectStreamEnvironmentAdapter environmentAdapter;

  @Override
  public BlobReader getBlobReader(byte[] aSource) {
    //Check if stream is compressed.
    try {
      byte[] bytes = aSource;
      // Compressed input is replaced by its inflated bytes, so the version check and both stream
      // types always see the uncompressed form.
      if (isCompressed(bytes)) {
        bytes = CompressImpl.getInstance().inflate(aSource, false, null);
      }

      char version = StorageStreamVersionInfo.getStreamVersion(bytes);
      // The whole length of the possibly inflated array is given to the stream. A '6' blob becomes
      // a V6BlobReaderImpl and a '7' blob a V7BlobReaderImpl, and the readers do not check the
      // version again.
      switch (version) {
        case '6':
          DirectStream directStream = new DirectStream(bytes, bytes.length, environmentAdapter);
          return new V6BlobReaderImpl(directStream);
        case '7':
          DirectStreamV7 directStreamV7 = new DirectStreamV7(bytes, bytes.length, environmentAdapter);
          return new V7BlobReaderImpl(directStreamV7);
        default:
          throw new StacklessUnsupportedOperationException(UNSUPPORTED_STORAGE_STREAM_VERSION_ERROR, "");
      }
    } catch (InvalidStreamError ex) {
      throw new PRRuntimeException("Invalid stream", ex);
    } catch (BadStreamDataException ex) {
      throw new PRRuntimeException("Bad stream received", ex);
    }
  }

  /**
   * Treats the blob as compressed when its first three bytes equal those of DirectStream.sig6 and
   * its fourth byte equals the fourth byte of either sig6 or sig7; a null array is reported as not
   * compressed.
   */
  public boolean isCompressed(byte[] in) {
    if (in == null) {
      return false;
    }

    if (in[0] != DirectStream.sig6[0]) {
      return false;
    }
    if (in[1] != DirectStream.sig6[1]) {
      return false;
    }
    if (in[2] != DirectStream.sig6[2]) {
      return false;
    }
    if ((in[3] != DirectStream.sig6[3]) && (in[3] != DirectStream.sig7[3])) {
      return false;
    }
    return true;
  }
}
