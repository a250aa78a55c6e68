/*
 * Runs one activity, found by class and activity name, through the current thread's public API. If
 * a thread is already current it is used directly. Otherwise the engine is started if needed, a
 * BATCH requestor is borrowed, and its STANDARD thread is made current for the run. The container
 * is then cleared and the requestor returned, even when the activity throws.
 */
package com.lanritec.belvarex.deploy.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

/**
 * Runs an activity of a class on a step page with a parameter page. On a requestor thread it runs
 * there; from a tool with no requestor (the engine embedded in it) the engine is started if it is
 * not, a batch requestor is borrowed for the run and given back after it.
 */
public class ActivityRunner
{
    private static final String VERSION = ModuleVersion.register("$Id: ActivityRunner.java $");

    private final String mClassName;
    private final String mActivityName;
    private final ClipboardPage mStepPage;
    private final ParameterPage mParamPage;

    public ActivityRunner(String aClassName, String aActivityName, ClipboardPage aStepPage, ParameterPage aParamPage)
    {
        mClassName = aClassName;
        mActivityName = aActivityName;
        mStepPage = aStepPage;
        mParamPage = aParamPage;
    }

    public void doActivity() throws PRException
    {
        PRThread thread = ThreadContainer.get();
        // A caller already on a requestor thread runs the activity there, with no engine check and
        // no requestor borrowed.
        if (thread != null)
        {
            run(thread);
            return;
        }
        // If ensureEngineStarted returns false, the run ends with a PRException naming the target,
        // for example "...to run MyClass.Setup".
        if (!PREngineProvider.getDeploy().getParUtils().ensureEngineStarted())
        {
            throw new PRException("The engine could not be started to run " + mClassName + "." + mActivityName);
        }
        // Borrowed outside the try, so a failed borrow leaves nothing to return.
        PRRequestor requestor = PREngineProvider.getSession().borrowRequestor("BATCH");
        try
        {
            thread = ((IPRRequestor) requestor).getOrCreateThread("STANDARD");
            ThreadContainer.put(thread);
            run(thread);
        }
        finally
        {
            // Cleared rather than restored, because this branch is reached only when no thread was
            // current at the start.
            ThreadContainer.clear();
            PREngineProvider.getSession().returnRequestor(requestor);
        }
    }

    private void run(PRThread aThread)
    {
        // The keys select the activity rule: for class "MyClass" and activity "Setup" they are
        // pxObjClass=Rule-Obj-Activity, pyClassName=MyClass and pyActivityName=Setup.
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Obj-Activity");
        keys.putString("pyClassName", mClassName);
        keys.putString("pyActivityName", mActivityName);
        // The step page and parameter page are passed on exactly as the constructor received them,
        // nulls included.
        aThread.getPublicAPI().doActivity(keys, mStepPage, mParamPage);
    }
}
