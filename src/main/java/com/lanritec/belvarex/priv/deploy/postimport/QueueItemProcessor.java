/*
 * Single entry point for handling one post-import queue item, given as its clipboard page; the
 * waiting base class defers work until the import finishes.
 */
package com.lanritec.belvarex.priv.deploy.postimport;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Processes a post-import queue item.
 */
public interface QueueItemProcessor
{
  public static final String COPYRIGHT = "Copyright (c) 2018  Example Software Co.";
  public static final String VERSION = ModuleVersion.register( "$Id: QueueItemProcessor.java 0 2019-10-10 14:59:43Z - $" );
  
  void process(ClipboardPage queuePage);
}
