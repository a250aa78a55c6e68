package com.lanritec.belvarex.priv.email.triage;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * Router to send an email to the right workbasket, create a new case, or generate an automatic reply.
 *
 */
public interface Router
{
    static final String COPYRIGHT = "Copyright (c) 2018 Example Vendor Ltd.";
    static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: Router.java 0 2019-10-10 14:59:45Z - $");

    /**
     * Returns the routing actions for the email described by the provided pages.
     *
     * @return Expected routing actions for the email.
     */
    List<RoutingAction> getRoutingActions(ClipboardPage emailData, ClipboardPage attachedData) throws EmailTriageException;
}
