/*
 * Holds only a module version registration and the Type enum naming kinds of presence record
 * operations, from adding sessions to handling a node crash.
 */
package com.lanritec.platform.presence;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface RecordProcessorFactory {

    final static String VERSION = ModuleVersion.register("$Id: PresenceDataGrid.java 207693 2016-08-11 23:17:59Z jdoe $");

    static enum Type {AddSession, RemoveSession, UpdateSession, DisconnectSession, ActivateSession, AddAttributes, ClearCustomAttributes, CleanupExpiredSessions, NodeCrash}
}
