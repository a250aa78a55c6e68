package com.lanritec.platform.integrationcore.client.http.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.http.HttpClient;
import com.lanritec.platform.integrationcore.config.ProxyConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Base HttpClient implementation holding the per-protocol proxy configurations.
 *
 */
public abstract class HttpClientImpl implements HttpClient {

  /**
   * Square Peg class version.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Our logger.
   */
  static final LogHelper oLog = new LogHelper(HttpClientImpl.class);
  
  /**
   * Default initial buffer size when reading input stream with unknown content length.
   */
  static final int DEFAULT_BUFFER_SIZE = 4096;

  /**
   * Maximum size of buffer.
   */
  static final int MAX_BUFFER_SIZE = (Integer.MAX_VALUE - 8);

  /**
   * Maximum number of attempts to skip before throwing an exception.
   */
  static final int MAX_SKIP_ATTEMPTS = 10; 
  
  /**
   * Map of proxy configurations to protocols.
   */
  private final Map<PROTOCOL, ProxyConfiguration> mProxyConfigMap = new HashMap<PROTOCOL, ProxyConfiguration>();

  @Override
  public void setProxy(final ProxyConfiguration aProxyConfig) {
    // A null config clears every protocol's proxy; otherwise one config is shared by all
    // protocols.
    if (aProxyConfig == null) {
      this.mProxyConfigMap.clear();
    }
    else {
      for (final PROTOCOL p : PROTOCOL.values()) {
        this.mProxyConfigMap.put(p, aProxyConfig);
      }
    }
  }

  @Override
  public void setProxy(final PROTOCOL aProtocol, final ProxyConfiguration aProxyConfig) {
    // A null protocol is ignored silently; a null config removes only that protocol's entry.
    if (aProtocol == null) {
      return;
    }

    if (aProxyConfig == null) {
      this.mProxyConfigMap.remove(aProtocol);
      return;
    }

    this.mProxyConfigMap.put(aProtocol, aProxyConfig);
  }

  /**
   * Get the proxy configuration for the given protocol.
   *
   * @param aProtocol The protocol.
   *
   * @return The proxy configuration or <tt>null</tt> if one does not exist or if the protocol is not one of
   * {@link PROTOCOL#HTTP} or {@link PROTOCOL#HTTPS}.
   */
  protected ProxyConfiguration getProxy(final PROTOCOL aProtocol) {
    return this.mProxyConfigMap.get(aProtocol);
  }

  /**
   * Skip the requested number of bytes within the given input stream.
   *
   * @param aOffset The offset to skip to.
   * @param aInput The stream.
   *
   * @throws IOException When an error occurs while attempting to skip.
   * @throws EOFException When not enough content exists to skip.
   */
  static void skipToOffset(final long aOffset, final InputStream aInput) throws IOException {
    // if no input, don't even bother
    if (aInput == null) {
      return;
    }

    // A zero or negative offset skips nothing; zero passes, but a negative value never equals
    // totalSkipped and ends in EOFException.
    oLog.debug("Attempting to skip offset of %d bytes", aOffset);

    long totalSkipped = 0;
    long skippedThisTime = 0;

    int attempts = 0;

    try {
      // At most MAX_SKIP_ATTEMPTS skip calls, since skip may return fewer bytes than asked. For
      // example, an offset of 100 with 40 bytes per call takes three calls, skipping 40, 40 and
      // 20.
      for (long off = aOffset; attempts < MAX_SKIP_ATTEMPTS && off > 0; off -= skippedThisTime) {
        ++attempts;

        skippedThisTime = aInput.skip(off);
        // A return of zero or less means no progress, so the loop stops rather than spin.
        if (skippedThisTime < 1) {
          break;
        }

        totalSkipped += skippedThisTime;
      }
    }
    catch (final Exception e) {
      // catch here, otherwise the Exception will propagate and be miss-identified .....
      oLog.error("Caught Exception while attempting to skip bytes", e);
    }

    // TODO: What about a large negative offset value??

    // DID WE COME UP SHORT?
    if (totalSkipped != aOffset) {
      // Also reached after an exception was swallowed above, so any skip failure surfaces as
      // EOFException with the count reached.
      throw new EOFException("HTTP Client was unable to skip the requested offset of " + aOffset
          + " byte(s). Total skipped: " + totalSkipped + " byte(s).");
    }
  }

  /**
   * Read the given input stream for unknown content length. This method stops when the given maximum number of bytes have been
   * read or if the end of the input stream has been reached.
   *
   * @param aInput The input stream.
   * @param aMaxBytes The maximum number of bytes.
   * @param aBufferSize The buffer size.
   *
   * @return The contents of the input stream as a byte array.
   *
   * @throws IOException When an error occurs during reading.
   */
  static byte[] readStreamUnkownLength(final InputStream aInput, final long aMaxBytes, final int aBufferSize)
      throws IOException {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream(aBufferSize);

    long bytesWritten = 0;

    while (bytesWritten < aMaxBytes) {
      // Stops at about 1 GiB, half of MAX_BUFFER_SIZE, because the byte array can double its
      // capacity when it grows. An empty array is returned instead of throwing, so callers cannot
      // tell this from empty content.
      if (bytesWritten > MAX_BUFFER_SIZE / 2) {
        oLog.error("Content is too large (%d bytes) to be stored in memory . Aborting.", bytesWritten);
        return new byte[0];
      }

      try {
        // Reads one byte at a time; aBufferSize only sizes the initial buffer.
        final int b = aInput.read();
        if (b >= 0) {
          baos.write(b);

          ++bytesWritten;
        }
        else {
          break;
        }
      }
      catch (final EOFException eof) {
        // EOFException is treated as a normal end of stream, and the bytes read so far are
        // returned.
        if (oLog.isDebugEnabled()) {
          oLog.debug("Caught EOFException while reading input", eof);
        }
        break;
      }
    }

    return baos.toByteArray();
  }
}
