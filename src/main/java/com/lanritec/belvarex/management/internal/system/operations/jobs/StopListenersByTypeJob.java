/*
 * Asks the current node's listener command factory for a stop command chosen by listener type
 * alone, runs it and returns its page as bytes from getStreamForm.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.management.internal.system.operations.ListenerCommand;
import com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.factory.ListenerCommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.StopListenersByTypeJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

/**
 * Stops the listeners of one type on the node it runs on. The result is the stream form of the command's page, whose messages tell of the
 * listeners the operation failed on.
 */
public class StopListenersByTypeJob extends AbstractSystemOperationsJob<StopListenersByTypeJobInput, byte[]> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public byte[] invokeOperation(final StopListenersByTypeJobInput aJobInput) {
    final CommandFactory commandFactory = ListenerCommandFactory.getFactory(ListenerCommand.CURRENT_NODE_ID);
    // Unlike RestartListenersByTypeJob, only the type is passed here, not a listener class.
    final ListenerCommand listenerCommand = commandFactory.getStopListenersByTypeCommand(aJobInput.getListenerType());

    try {
      // An InvalidStreamError while streaming the page is wrapped in a PRRuntimeException and
      // thrown.
      return ((ClipboardPageAPI) listenerCommand.executeCommand()).getStreamForm();
    } catch (InvalidStreamError e) {
      throw new PRRuntimeException(e);
    }
  }
}
