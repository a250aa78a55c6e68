package com.lanritec.belvarex.internal.bootstrap.phase2.scanner;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.EngineClassScanner;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptor;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptorImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Optional;

public class PREngineClassScannerImpl
{
    private static final String VERSION = "$Id: PREngineClassScannerImpl.java 128996 2015-03-23 14:24:29Z AuthorA $";

    private static final AppServerBaseLogger log = new AppServerBaseLogger(PREngineClassScannerImpl.class);

    // If set varchars for specific jar, package and class names will be sent to the database
    // to narrow down the queries
    private Optional<String> mJar = Optional.empty();
    private Optional<String> mPackage = Optional.empty();
    private Optional<String> mClass = Optional.empty();
    // If set, limits the scan to a specific codeset or version
    private Optional<String> mCodeset = Optional.empty();
    private Optional<String> mCodesetVersion = Optional.empty();

    /**
     * Define the jar, package and class filters for the next call of {@link #run(PREngineClassAccess)}. A null value
     * means no filter. If the class name ends in ".class", dots in the package are replaced by slashes.
     * 
     * @param aJar
     * @param aPackage
     * @param aClass
     */
    public void setJarPackageClass(String aJar, String aPackage, String aClass)
    {
        mJar = Optional.ofNullable(aJar);
        mClass = Optional.ofNullable(aClass);
        // Uses mClass, so mClass must be assigned before this line.
        mPackage = Optional.ofNullable(aPackage).map(p -> {
        	// The test ignores case, so ".class" and ".CLASS" both turn "a.b" into "a/b"; a null
        	// class leaves the package as given.
        	if (mClass.orElse("").toUpperCase().endsWith(".CLASS"))
        		return p.replaceAll("\\.", "/");
        	else
        		return p;
        });
    }

    public void setCodesetAndVersion(String aCodeset, String aVersion)
    {
        mCodeset = Optional.ofNullable(aCodeset);
        mCodesetVersion = Optional.ofNullable(aVersion);
    }

    /**
     * Execute the scanning using the filters set via setJarPackageClass and setCodesetAndVersion. Consecutive rows
     * for the same file are grouped and handed to the callback; scanning stops when the callback returns true.
     * 
     * @param aCallback the call implemented by caller to work on a bunch of engine classes.
     */
    public void run(PREngineClassAccess aCallback) throws SQLException
    {
        try
        {
            // try-with-resources closes the scanner and its query even on early return or error.
            try (EngineClassScanner scanner = new EngineClassScanner(mJar, mPackage, mClass, mCodeset, mCodesetVersion))
            {
                final ResultSet results = scanner.executeQuery();

                if (results != null)
                {
                    final LinkedList<ResourceDescriptor> resultList = new LinkedList<ResourceDescriptor>();

                    while (results.next())
                    {
                        final ResourceDescriptorImpl entry = new ResourceDescriptorImpl();

                        entry.setJar(results.getString("pzjar"));
                        entry.setPackage(results.getString("pzpackage"));
                        entry.setClassName(results.getString("pzclass"));
                        entry.setLastModified(results.getTimestamp("pzlastmodified"));
                        entry.setSHA1Hash(results.getString("pzsha1"));
                        entry.setVersionInfo(results.getString("pzmoduleversion"));
                        entry.setCodeset(results.getString("pzcodeset"));
                        entry.setCodesetVersion(results.getString("pzcodesetversion"));
                        entry.setPatchdate(results.getTimestamp("pzpatchdate"));

                        // Grouping works only if the query returns rows for one file one after
                        // another; otherwise a file is split over several callbacks.
                        if (classChanged(resultList, entry))
                        {
                            // The finished group is handed over before the new entry is added, so
                            // the new entry starts the next group.
                            if (aCallback.onClass(resultList))
                            {
                                // Stopping here skips the final callback, so the remaining rows
                                // are never delivered.
                                return;
                            }
                            resultList.clear();
                        }
                        resultList.add(entry);
                    }
                    // The last group has no following row to close it, so it is handed over here;
                    // its return value is ignored.
                    if (!resultList.isEmpty())
                    {
                        // last resultList
                        aCallback.onClass(resultList);
                    }
                }
            }
        }
        catch (RuntimeException e)
        {
            log.error("Failed to scan engine classes", e);
        }
    }

    /**
     * Checks whether the new entry belongs to a different file than the last collected one.
     * 
     * @param resultList entries collected so far for the current file
     * @param entry the new entry
     * @return true if the entry starts a new file
     */
    private boolean classChanged(LinkedList<ResourceDescriptor> resultList, ResourceDescriptorImpl entry)
    {
        if (!resultList.isEmpty())
        {
            final ResourceDescriptor lastDesc = resultList.getLast();

            return !lastDesc.isSameFile(entry);
        }
        // The first entry never starts a new group, since there is nothing to compare it with.
        return false;
    }

    Optional<String> getJar()
    {
        return mJar;
    }

    Optional<String> getPackage()
    {
        return mPackage;
    }

    Optional<String> getClassName()
    {
        return mClass;
    }

    protected String[] getJarPackageClass()
    {
        // Index 0 is the jar, 1 the package, 2 the class; unset filters come back as null.
        final String[] result = new String[3];
        result[0] = mJar.orElse(null);
        result[1] = mPackage.orElse(null);
        result[2] = mClass.orElse(null);
        return result;
    }

    protected String[] getCodesetAndVersion()
    {
        final String[] result = new String[2];
        result[0] = mCodeset.orElse(null);
        result[1] = mCodesetVersion.orElse(null);
        return result;
    }
}
