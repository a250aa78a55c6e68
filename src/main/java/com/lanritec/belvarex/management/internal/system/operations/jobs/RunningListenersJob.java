/*
 * Lists the listeners running on this node and returns them as a serialized clipboard page. It
 * gets a listener command factory for the current node, asks it for the running-listeners command,
 * runs it and converts the resulting page to its byte-array stream form. The job input is never
 * read.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.management.internal.system.operations.ListenerCommand;
import com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.factory.ListenerCommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.ListenerJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

/**
 * Job to list running listeners on the current node
 */
public class RunningListenersJob extends AbstractSystemOperationsJob<ListenerJobInput, byte[]> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public byte[] invokeOperation(final ListenerJobInput aJobInput) {
    final CommandFactory commandFactory = ListenerCommandFactory.getFactory(ListenerCommand.CURRENT_NODE_ID);
    final ListenerCommand listenerCommand = commandFactory.getRunningListenersCommand();

    try {
      // The cast requires this command to return a clipboard page, and getStreamForm then gives
      // the bytes the job returns.
      return ((ClipboardPageAPI) listenerCommand.executeCommand()).getStreamForm();
    } catch (InvalidStreamError e) {
      // An error while producing the stream form is rethrown as PRRuntimeException, with the
      // original error passed in, so invokeOperation declares no checked exception.
      throw new PRRuntimeException(e);
    }
  }
}
