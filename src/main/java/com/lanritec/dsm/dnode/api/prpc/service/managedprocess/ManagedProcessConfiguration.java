package com.lanritec.dsm.dnode.api.prpc.service.managedprocess;

import java.io.File;

public interface ManagedProcessConfiguration
{
    /**
     * Not read by ManagedProcess; unpack takes its location as an argument.
     */
    File getUnpackPath();

    String[] getCommandLine();

    boolean getForceUnpack();
}
