/*
 * Holds a node's thread dump text in a serializable holder whose field is set once by the
 * constructor, so a job run on another node can return it.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * The thread dump of a node, as text, carried back to the node that asked for it.
 */
public class ThreadDumpDTO implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final String threadDump;

    public ThreadDumpDTO(String aThreadDump)
    {
        threadDump = aThreadDump;
    }

    public String getThreadDump()
    {
        return threadDump;
    }
}
