/*
 * Declares page change tracking between threads. It merges a local page with a remote one, adds
 * remote change frames, registers and releases sender threads by numeric id, and clears state for
 * reuse or disposal.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IPageChangeTracker
{
    public static final String VERSION = ModuleVersion.register("$Id: IPageChangeTracker.java 95622 2014-06-27 10:39:48Z JaneRoe $");

    int mergeChanges(ClipboardPage local, ClipboardPage remote, int mergeMode);

    int addChangeFrame(IChangeFrame remoteFrame);

    void useThread(int senderThreadId);

    void stopUsing(int senderThreadId);

    void clearForReuse();

    void clearForDisposal();
}
