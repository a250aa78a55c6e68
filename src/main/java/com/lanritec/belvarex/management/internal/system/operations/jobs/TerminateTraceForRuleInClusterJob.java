/*
 * Builds a LocalNodeCommandFactory directly, instead of the listener factory for the current node
 * id, and asks it for the terminate-trace command for the input's pzInsKey. It runs the command
 * and returns the page serialized with getStreamForm.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.management.internal.system.operations.ListenerCommand;
import com.lanritec.belvarex.management.internal.system.operations.factory.CommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.factory.LocalNodeCommandFactory;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.TerminateTraceJobInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

/**
 * Ends, on the node it runs on, the tracing of a rule that is being ended in the whole cluster. The result is the stream form of the command's page, whose messages tell of the
 * listeners the operation failed on.
 */
public class TerminateTraceForRuleInClusterJob extends AbstractSystemOperationsJob<TerminateTraceJobInput, byte[]> {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public byte[] invokeOperation(final TerminateTraceJobInput aJobInput) {
    // The local factory: each node ends its own part of the cluster-wide termination.
    final CommandFactory commandFactory = new LocalNodeCommandFactory();
    // The rule is identified by its pzInsKey alone, which is passed on unchecked.
    final ListenerCommand listenerCommand = commandFactory.getTerminateTraceForRuleInClusterCommand(aJobInput.getPzInsKey());

    try {
      // An InvalidStreamError during serialization is rethrown as a PRRuntimeException, as in the
      // listener jobs.
      return ((ClipboardPageAPI) listenerCommand.executeCommand()).getStreamForm();
    } catch (InvalidStreamError e) {
      throw new PRRuntimeException(e);
    }
  }
}
