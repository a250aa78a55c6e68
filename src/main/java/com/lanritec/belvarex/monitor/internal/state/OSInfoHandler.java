/*
 * Reads operating system properties from the JVM into a new page of this handler's category class
 * and runs the given action on it before returning it. The base class picks the action:
 * persistData passes its save action, which saves the page with a checksum, and fetchData passes
 * one that does nothing. getChecksumKeys gives the seven OS values that feed that checksum, so a
 * change in any of them gives a different stored checksum.
 */
package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an internal class. Framework calls into this class to retrieve the Operating
 * System properties.
 * 
 */
public class OSInfoHandler extends AbstractCategoryHandler {
    private static final String VERSION = ModuleVersion.register("$Id: OSInfoHandler.java 158443 2015-10-14 09:00:34Z rpatel $");

    /**
     * Constructor.
     * 
     * @param category
     */
    public OSInfoHandler(SystemState.ComponentCategory category) {
        super(category);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lanritec.belvarex.monitor.internal.state.AbstractCategoryHandler#fetchAndPerformAction(com.lanritec.belvarex.pub.
     * context.PRThread, com.lanritec.belvarex.monitor.internal.state.CategoryAction)
     */
    @Override
    protected ClipboardPage fetchAndPerformAction(PRThread thread, CategoryAction action) {
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        String osArch = System.getProperty("os.arch");
        // Only the line separator goes through escapeIntoJavaString before it is stored, and the
        // checksum key later reads back this escaped form.
        String lineSep = StringUtils.escapeIntoJavaString(System.getProperty("line.separator"));
        String pathSep = System.getProperty("path.separator");
        String fileSep = System.getProperty("file.separator");
        String fileEnc = System.getProperty("file.encoding");

        ClipboardPage state = thread.createPage(getCategory().getClassName(), "");
        state.putString("pyName", getCategory().getValue());
        state.putString("pyOSName", osName);
        state.putString("pyOSVersion", osVersion);
        state.putString("pyOSArchitecture", osArch);
        state.putString("pyLineSeparator", lineSep);
        state.putString("pyPathSeparator", pathSep);
        state.putString("pyFileSeparator", fileSep);
        state.putString("pyFileEncoding", fileEnc);

        // The action runs only after every field is set, because the save action computes the
        // checksum from these values.
        action.execute(thread, state);
        return state;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lanritec.belvarex.monitor.internal.state.AbstractCategoryHandler#getChecksumKeys(com.lanritec.belvarex.pub.clipboard
     * .ClipboardPage)
     */
    @Override
    protected List<String> getChecksumKeys(ClipboardPage state) {
        // The CRC32 is updated with each key's bytes in list order, so changing the order of these
        // keys changes every stored checksum.
        List<String> keys = new ArrayList<>();
        keys.add(state.getString("pyOSName"));
        keys.add(state.getString("pyOSVersion"));
        keys.add(state.getString("pyOSArchitecture"));
        // consider only the pre-defined keys
        keys.add(state.getString("pyLineSeparator"));
        keys.add(state.getString("pyPathSeparator"));
        keys.add(state.getString("pyFileSeparator"));
        keys.add(state.getString("pyFileEncoding"));
        return keys;
    }
}
