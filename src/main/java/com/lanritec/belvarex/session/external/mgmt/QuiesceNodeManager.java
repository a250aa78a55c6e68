/*
 * Declares control of node quiesce: requesting it for named nodes, beginning or cancelling it, and
 * querying the run state, whether it is complete and the count of active non-quiesce admin users.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;

public interface QuiesceNodeManager
{
   static final String COPYRIGHT = "Copyright (c) 2017  Sample Vendor Inc."; //$NON-NLS-1$
   static final String VERSION = ModuleVersion.register( "$Id:$" );

   /**
    * Requests the quiesce of the nodes with the given system names.
    */
         void quiesceRequestToNodes(String[] systemNames, PegaNode.QreqPulseMode pulseMode, boolean bShouldIncludeSubScribers);
         void cancelQuiesce();
         int getActiveNonQuiesceAdminUserCount();
         boolean isInQuiesceState();
         boolean isQuiesceComplete();
         void beginQuiesce(boolean bIsLocalRequest);
         /**
          * Overload of the no-argument cancelQuiesce that adds a flag for whether the request is
          * local, as beginQuiesce takes.
          */
         void cancelQuiesce(boolean bIsLocalRequest);
         PegaNode.RunState getQuiesceState();

}
