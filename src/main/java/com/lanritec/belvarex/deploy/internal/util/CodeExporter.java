/*
 * Exports the engine class table as a jar file through the JarCodeExporter hook. One SQL query,
 * filtered by code set only when one is given, returns the rows sorted so that each entry's newest
 * patch comes first. The rows are streamed into a new jar, with the jar-name filter applied in
 * Java. A set of names already written keeps only the first row, which is the newest, for each
 * entry. The count is reported to the move log when one was given, and always to the engine log.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.AbstractJdbcJarReader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.util.jarexport.CodeExportException;
import com.lanritec.belvarex.util.jarexport.JarCodeExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Writes code held in the engine class table out as a jar: the members of the named jars (all
 * jars when none are named) of one code set (all code sets when none is given), at their latest
 * patch level. The jar is written in the given directory (the temporary directory when none is
 * given) and named after the code set.
 */
public class CodeExporter implements JarCodeExporter
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(CodeExporter.class);

    private final Database mDatabase;
    private final MoveLog mMoveLog;

    public CodeExporter(Database aDatabase, MoveLog aMoveLog)
    {
        mDatabase = aDatabase;
        mMoveLog = aMoveLog;
    }

    /**
     * @param aServletContextPath directory to write the jar in
     * @param aTransform the code set whose classes are exported; empty for all
     * @param aJars comma-separated jar names; empty for all
     */
    @Override
    public File export(Connection aConnection, String aServletContextPath, String aTransform, String aJars)
            throws CodeExportException
    {
        // Names are trimmed and blank ones dropped, so "a, ,b" gives {a, b}. An empty set means no
        // jar filter at all.
        Set<String> jars = new HashSet<String>();
        if (aJars != null)
            for (String jar : aJars.split(","))
                if (jar.trim().length() > 0)
                    jars.add(jar.trim());
        // A transform that is null or only whitespace means every code set, and the file is then
        // named "code-export.jar".
        boolean bySet = aTransform != null && aTransform.trim().length() > 0;
        File dir = aServletContextPath != null && aServletContextPath.length() > 0
                ? new File(aServletContextPath) : new File(System.getProperty("java.io.tmpdir"));
        // For example, the transform " Base " gives "Base-export.jar". Any existing file of that
        // name is overwritten.
        File out = new File(dir, (bySet ? aTransform.trim() : "code") + "-export.jar");
        // Columns are read by index below: 1 jar, 2 package, 3 class, 4 content. The patch date
        // serves only the ordering.
        StringBuilder sql = new StringBuilder("SELECT pzjar, pzpackage, pzclass, pzbinarycontent, pzpatchdate FROM ")
                .append(PRBootstrap.getFQEngineClassesTable());
        List<String> params = new ArrayList<String>();
        if (bySet)
        {
            // The code set is bound as a parameter rather than written into the SQL text.
            sql.append(" WHERE pzcodeset = ?");
            params.add(aTransform.trim());
        }
        // The descending patch date within each package and class puts the latest level first,
        // which the written-set check below depends on.
        sql.append(" ORDER BY pzpackage, pzclass, pzpatchdate DESC");
        Set<String> written = new HashSet<String>();
        int count = 0;
        try (PreparedStatement ps = aConnection.prepareStatement(sql.toString()))
        {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < params.size(); i++)
                ps.setString(i + 1, params.get(i));
            // The jar file is created as soon as the query has run, so a query with no matching
            // rows still writes an empty jar. The jar closes before the result set.
            try (ResultSet rs = ps.executeQuery(); JarOutputStream jar = new JarOutputStream(new FileOutputStream(out)))
            {
                while (rs.next())
                {
                    // Rows of jars not asked for are still fetched and only skipped here.
                    if (!jars.isEmpty() && !jars.contains(rs.getString(1)))
                        continue;
                    // A null or blank package puts the entry at the jar root. Otherwise the name
                    // is the package, a "/", then the class as stored, so "p" and "C.class" give
                    // "p/C.class".
                    String pkg = rs.getString(2) == null ? "" : rs.getString(2).trim();
                    String entryName = pkg.length() == 0 ? rs.getString(3) : pkg + "/" + rs.getString(3);
                    // rows are ordered newest patch first: the first row of an entry is its latest level
                    if (!written.add(entryName))
                        continue;
                    // Stored content is inflated before writing. Null content still produces an
                    // entry, with no bytes.
                    byte[] content = AbstractJdbcJarReader.inflate(rs.getBytes(4));
                    jar.putNextEntry(new JarEntry(entryName));
                    if (content != null)
                        jar.write(content);
                    jar.closeEntry();
                    count++;
                }
            }
        }
        catch (SQLException | IOException | IllegalArgumentException e)
        {
            // Database, file and argument failures all surface as one CodeExportException that
            // names the output path.
            throw new CodeExportException("Unable to export code to " + out.getAbsolutePath() + ": " + e.getMessage(), e);
        }
        // The move log is optional, while the engine log always gets the count.
        if (mMoveLog != null)
            mMoveLog.logMessage("Exported " + count + " code entries to " + out.getAbsolutePath());
        oLog.infoForced("Exported " + count + " code entries to " + out.getAbsolutePath());
        return out;
    }
}
