package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This is an internal class. Framework calls into this class to retrieve the JVM
 * configuration details.
 * 
 */
public class JVMInfoHandler extends AbstractCategoryHandler {
    private static final String VERSION = ModuleVersion.register("$Id: JVMInfoHandler.java 158443 2015-10-14 09:00:34Z rpatel $");

    /**
     * Constructor.
     * 
     * @param category
     */
    public JVMInfoHandler(SystemState.ComponentCategory category) {
        super(category);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lanritec.belvarex.monitor.internal.state.AbstractCategoryHandler#getChecksumKeys(com.lanritec.belvarex.pub.clipboard
     * .ClipboardPage)
     */
    @Override
    protected List<String> getChecksumKeys(ClipboardPage state) {
        List<String> keys = new ArrayList<>();
        keys.add(state.getString("pyVMName"));
        keys.add(state.getString("pyVMVendor"));
        keys.add(state.getString("pyVMVersion"));
        keys.add(state.getString("pyTempDir"));

        // The vm arguments are stored in sorted order, so their startup order does not affect the checksum.
        ClipboardPage jvmConfigInfo = state;
        ClipboardProperty vmargs = jvmConfigInfo.getProperty("pyVMArguments");
        // Reads the arguments in their stored order; fetchAndPerformAction sorts them before
        // storing.
        Iterator vmarg = vmargs.iterator();
        while (vmarg.hasNext()) {
            String str = ((ClipboardProperty) vmarg.next()).getStringValue();
            keys.add(str);
        }

        return keys;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lanritec.belvarex.monitor.internal.state.AbstractCategoryHandler#fetchAndPerformAction(com.lanritec.belvarex.pub.
     * context.PRThread, com.lanritec.belvarex.monitor.internal.state.CategoryAction)
     */
    @Override
    protected ClipboardPage fetchAndPerformAction(PRThread thread, CategoryAction action) {
        // JVM Information
        String vmVendor = System.getProperty("java.vm.vendor");
        String vmName = System.getProperty("java.vm.name");
        String vmVersion = System.getProperty("java.vm.version");
        String tempDir = System.getProperty("java.io.tmpdir");

        ClipboardPage state = thread.createPage(getCategory().getClassName(), "");
        state.putString("pyName", getCategory().getValue());
        state.putString("pyVMName", vmName);
        state.putString("pyVMVendor", vmVendor);
        state.putString("pyVMVersion", vmVersion);
        state.putString("pyTempDir", tempDir);

        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        List<String> jvmArgs = runtimeMXBean.getInputArguments();
        // sort the arguments list in alphabetical order so the checksum does not change when only the order changes
        List<String> sortedJVMArgs = new ArrayList<>(jvmArgs);
        // Sorting a copy leaves the list returned by the management bean unchanged.
        Collections.sort(sortedJVMArgs);
        for (String vmArg : sortedJVMArgs) {
            String propName = "pyVMArguments"; // pega property
            // The APPEND subscript adds each argument as a new list entry, keeping the sorted
            // order.
            propName = propName + "(<APPEND>)"; // append to the value list
            state.putString(propName, vmArg);
        }

        // The action runs after all fields, including the arguments, are filled, so the checksum
        // it computes sees them all.
        action.execute(thread, state);
        return state;
    }
}
