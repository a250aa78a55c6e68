/*
 * Answers the listener command on the local node by delegating to an
 * AvailableListenersOnLocalNodeCommand built with true and returning its page.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class EnabledListenersOnLocalNodeCommand implements ListenerCommand {

    public static final String VERSION = ModuleVersion.register("$Id$");

    @Override
    public ClipboardPage executeCommand() {

        // A new delegate is made on each call, so nothing is kept between calls.
        AvailableListenersOnLocalNodeCommand cmd = new AvailableListenersOnLocalNodeCommand(true);
        return cmd.executeCommand();

    }

}
