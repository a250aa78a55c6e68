/*
 * Turns a clipboard page into the bytes that a job result can carry.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

/**
 * Helpers of the requestor management jobs.
 */
public final class RequestorManagementUtils {

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Private, so the helpers are used only statically.
   */
  private RequestorManagementUtils() {
  }

  /**
   * The stream form of a page, for a job to carry it back to the asking node; null for no page.
   */
  public static byte[] getByteStreamOfClipboardPage(ClipboardPage aPage) {
    if (aPage == null) {
      return null;
    }
    try {
      // The page must be a ClipboardPageAPI; any other implementation fails the cast.
      return ((ClipboardPageAPI) aPage).getStreamForm();
    } catch (InvalidStreamError e) {
      // InvalidStreamError is wrapped in PRRuntimeException, so callers see an unchecked failure.
      throw new PRRuntimeException(e);
    }
  }
}
