package com.lanritec.belvarex.priv.session.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Internal services for publishing a clipboard page update to the CBP feed.
 */
public interface PushService {
	
  /**
   * Registers this interface's version string when it is loaded.
   */
  String VERSION = ModuleVersion.register("$Id: PushService.java 189554 2016-04-27 09:26:25Z SamReed $");

  /**
   * Publish this page so that it appears on the CBP feed
   * @param page Clipboard page
   * @throws PushServiceException
   */
  void publish(ClipboardPage page) throws PushServiceException;
}
