/*
 * Receives notifications about database invocations and about HTTP, service and service-file work,
 * with start and end hooks for each of the latter. It also offers startup initialization, a
 * tracking flag and a shutdown snapshot. The service and service-file end hooks also carry a
 * clipboard page and the package, class and method names involved.
 */
package com.lanritec.belvarex.monitor.external.license;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface InvocationTracker {

    public static final String VERSION = ModuleVersion.register("$Id: InvocationTracker.java 53114 2013-04-26 06:34:31Z RileyStone $");

    public void initializeAtStartup();
    public boolean isTracking();

    /**
     * committed marks whether the call was committed, and flag1 and flag2 are two further booleans
     * passed through as given.
     */
    public void noteDBInvocation(IPRThread thread, String userIdentifier, String identifier, boolean committed, boolean flag1, boolean flag2);

    public void noteEndHTTPInteraction(IPRRequestor requestor);
    public void noteStartServiceInteraction(IPRRequestor rp);
    public void noteStartHTTPInteraction(IPRRequestor rp);
    public void noteEndServiceInteraction(IPRRequestor requestor, ClipboardPage dataPage, String packageName, String className, String methodName, String status);
    public void noteStartServiceFile(IPRRequestor requestor);
    public void noteEndOfRecordInServiceFile(IPRRequestor requestor, IPRThread thread, ClipboardPage dataPage, String packageName, String className, String methodName);
    public void noteEndServiceFile(IPRRequestor requestor, ClipboardPage dataPage, String packageName, String className, String methodName);
    public void takeShutdownSnapshot();
}
