package com.lanritec.belvarex.priv.runtime.synchronization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.Writer;

/**
 * Interface used for providing implementations for streaming raw data for synchronization i.e any data that is needed to be directly streamed
 * to the response rather than having to go through a HTTP response formatting mechanism.
 */
public interface ISynchronizationResponseStreamer
{
   /**
    * Constant string, not read by any method declared here.
    */
   public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";

   /**
    * Computed once, when the interface is first initialized.
    */
   public static final String VERSION = ModuleVersion.register("$Id: ISynchronizationResponseStreamer.java 0 2019-10-10 14:59:49Z - $");


   /**
    * 
    * @param ctx
    * @param clipboardPage
    * @param writer
    */
   public void stream(IDataSyncContext ctx, ClipboardPage clipboardPage, Writer writer);
}
