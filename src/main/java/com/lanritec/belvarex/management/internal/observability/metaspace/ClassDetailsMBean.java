package com.lanritec.belvarex.management.internal.observability.metaspace;

import com.lanritec.belvarex.exec.external.util.ClassAccessData;
import com.lanritec.belvarex.exec.external.util.PegaClassLoaderTelemetryProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Writes class-loader and Metaspace diagnostics to the log on demand. Each method logs its result
 * instead of returning it.
 */
public class ClassDetailsMBean extends AbstractClassStatsMBean {

    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final String GC_CLASS_HISTOGRAM = "gcClassHistogram";
    private static final String DIAGNOSTIC_MBEAN_NAME = "com.sun.management:type=DiagnosticCommand";
    private static final String VM_CLASSLOADER_STATS = "vmClassloaderStats";
    private LogHelper oLog = new LogHelper(ClassDetailsMBean.class);
    private MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    public ClassDetailsMBean() {
    }


    /**
     * Logs the snapshot of the classes loaded by the pega class loader. No filters are applied for possible conditional logging.
     * This is an expensive operation.
     */
    public void logPegaClassLoaderSnapShot() {
        PegaClassLoaderTelemetryProvider pegaClassLoaderTelemetry = this.getPRClassLoader().getPegaClassLoaderTelemetryProvider();
        Map<String, ClassAccessData> classAccessData = pegaClassLoaderTelemetry.getClassAccessData();
        // The large initial capacity suits one CSV row per tracked class, so the snapshot can hold
        // thousands of rows.
        StringBuilder sb = StringBuilderFactory.acquire(200000);
        sb.append("\n");
        sb.append("Pega Class Name,Last Load Time,Last Access Time,Access Count,Class File Size");
        sb.append("\n");
        for (Map.Entry<String, ClassAccessData> entry : classAccessData.entrySet()) {
            String className = entry.getKey();
            ClassAccessData classAccessEntry = entry.getValue();
            sb.append(className).append(",")
                    .append(classAccessEntry.getLastLoadTime()).append(",")
                    .append(classAccessEntry.getLastAccessTime()).append(",")
                    .append(classAccessEntry.getAccessCount().get()).append(",")
                    .append(classAccessEntry.getFileSize());

            sb.append("\n");
        }
        printDebugLog(StringBuilderFactory.exchangeForString(sb));
    }
    /**
     * Logs the GC class histogram for all the classes loaded by the class loaders. This includes the ones created by Pega class loader and any other by JVM
     */
    public void logGCFullClassHistogram() {
        // If the diagnostic call fails, null is passed to the debug log after the error has been
        // logged.
        String classHistogramResults = null;
        try {
            // The "-all=true" argument counts unreachable objects too, so this histogram is
            // expensive and may pause the JVM.
            classHistogramResults = (String) server.invoke(new ObjectName(DIAGNOSTIC_MBEAN_NAME), GC_CLASS_HISTOGRAM, new Object[]{new String[]{"-all=true"}}, new String[]{String[].class.getName()});
        } catch (Exception e) {
            oLog.error("Exception fetching class histogram from DiagnosticCommand " + e.getMessage());
        }
        printDebugLog(classHistogramResults);
    }

    /**
     * Logs the size of the Metaspace and its usage. Also logs details for the class loaders instantiated by the Pega class loader.
     */
    public void logMetaspaceClassLoaderSizeAllocation(){
        // Starts empty so that a failed diagnostic call leaves split() with one blank row and the
        // loop does nothing.
        String results = "";
        try {
            // The null inside the array is the command's argument list, meaning the command runs
            // with no options.
            results = (String) server.invoke(new ObjectName(DIAGNOSTIC_MBEAN_NAME), VM_CLASSLOADER_STATS, new Object[]{null}, new String[]{String[].class.getName()} );
        } catch (Exception e) {
            oLog.error("Exception fetching class loader stats from DiagnosticCommand "+ e.getMessage());
        }
        String[] rows = results.split("\\n");
        long totalChunkSize = 0;
        long totalBlockSize = 0;
        int count = 0;
        // Skips the header row and the last three rows, which hold totals rather than loader rows.
        // With 10 rows, it checks rows 1 through 6.
        for (int i = 1; i < rows.length-3; i++) {
            if(isPegaClassLoader(rows[i])) {
                count++;
                String currentLine = rows[i];
                // Splitting on whitespace relies on the column layout of this command's output,
                // where column 4 is the chunk size and column 5 is the block size. If that layout
                // changes, this throws NumberFormatException or ArrayIndexOutOfBoundsException.
                String[] columns = currentLine.split("\\s+");
                totalBlockSize += Long.valueOf(columns[5]);
                totalChunkSize += Long.valueOf(columns[4]);
            }
        }
        StringBuilder sb = StringBuilderFactory.acquire(512);
        sb.append("\n");
        sb.append("JVM and Pega Classloader Metaspace usage data: ");
        sb.append("\n");
        for (MemoryPoolMXBean memoryPoolMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
            // Only the pool named exactly "Metaspace" is reported. If no pool has that name, the
            // Metaspace lines are left out.
            if("Metaspace".equals(memoryPoolMXBean.getName())){
                sb.append("Maximum Metaspace: ").append(memoryPoolMXBean.getUsage().getMax()).append("\n");
                sb.append("Committed Metaspace: ").append(memoryPoolMXBean.getUsage().getCommitted()).append("\n");
                sb.append("Used Metaspace: ").append(memoryPoolMXBean.getUsage().getUsed());
                break;
            }
        }
        sb.append("\n");
        sb.append("Class loader count for Pega Assembled Classloaders: ").append(count).append("\n");
        sb.append("Chunk size allocated for Pega Assembled Classloaders: ").append(totalChunkSize).append("\n");
        sb.append("Block size allocated for Pega Assembled Classloaders: ").append(totalBlockSize);
        printDebugLog(StringBuilderFactory.exchangeForString(sb));
    }

    /**
     * Check for presence of the string PRClassLoaderDB$Loader. Helps to determine if the classloader lines belongs to classes created by Pega classloader
     * @param classLoaderName name of the class loader
     * @return If name contains matching string.
     */
    private static boolean isPegaClassLoader(String classLoaderName){
        // The check matches on a substring, so it catches this loader's name wherever it appears
        // on the row.
        return classLoaderName.contains("PRClassLoaderDB$Loader");
    }

    /**
     * Invoke the vmClassLoaderStats command and logs the raw content output returned by it.
     * All Exceptions are handled within the method.
     */
    public void logVMClassloaderStats() {
        String results = "";
        try {
            results = (String) server.invoke(new ObjectName(DIAGNOSTIC_MBEAN_NAME), VM_CLASSLOADER_STATS, new Object[]{null}, new String[]{String[].class.getName()} );
        } catch (Exception e) {
            oLog.error("Exception fetching class loader stats from DiagnosticCommand "+ e.getMessage());
        }
        printDebugLog(results);
    }

    /**
     * Logs the message at debug level
     * @param message to log
     */
    private void printDebugLog(String message){
        // Raises this class's logger to DEBUG just for one message, so the output appears whatever
        // the configured level. The finally block always restores the previous level, even if
        // logging throws. The change is visible to other threads while it is in place.
        String initialLogLevel = LogHelper.getLoggerLevel(ClassDetailsMBean.class.getName());
        try{
            LogHelper.setLoggerLevel(ClassDetailsMBean.class.getName(),"DEBUG");
            oLog.debug(message);
        }finally {
            LogHelper.setLoggerLevel(ClassDetailsMBean.class.getName(),initialLogLevel);
        }
    }
}
