/*
 * Ant task that stops a migration build when any installed hotfix record still has the status
 * "Uncommitted". It queries the installed-products table for hotfix rows and collects the product
 * IDs of the uncommitted ones. It prints those IDs and then fails the build. All resources are
 * released in the finally block, whether the check passes or fails.
 */
package com.lanritec.belvarex.util.anttasks;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Check the installed product records for hotfixes that need to be committed before migrating.
 */
public class CheckForUncommittedHotfixes extends DatabaseConnectionTask {
    public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

    public static final String VERSION = "$Id: CheckForUncommittedHotfixes.java 127306 2015-03-09 18:47:14Z bjones $";
    
    private static final String PRODUCT_CLASS = "Data-Admin-Products-Installed-";
    
    @Override
    public void execute() throws BuildException {

        Connection c = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            c = getConnection();
            stmt = c.createStatement();
            // The table name comes from getFullyQualifiedClassName for PRODUCT_CLASS. The where
            // clause limits rows to the hotfix class, and each row returns the status first and
            // the product ID second.
            rs = stmt.executeQuery("select pystatus, pyproductid from " + getFullyQualifiedClassName(PRODUCT_CLASS) +
                    " where pxobjclass = 'Data-Admin-Products-Installed-HFix'");
            List<String> uncommittedIds = new ArrayList<String>();
            while (rs.next()) {
                // The status check ignores case, so "UNCOMMITTED" also counts.
                if (rs.getString(1).equalsIgnoreCase("Uncommitted")) {
                    uncommittedIds.add(rs.getString(2));
                }
            }
            // Every uncommitted ID is printed before the build fails, so all of them are reported
            // in a single run.
            if (!uncommittedIds.isEmpty()) {
                System.out.println("Found Uncommitted hotfixes, please commit the following hotfixes before migrating:");
                for (String hfixID : uncommittedIds) {
                    System.out.println(hfixID);
                }
                throw new BuildException("Migration cannot proceed due to uncommitted hotfixes.");
            }
        } catch (Exception e) {
            throw new BuildException(e);
        } finally {
            // The result set is closed first, then the statement, and then the connection is
            // handed back through returnConnection instead of being closed here.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignored) {
                    // nothing more to do while cleaning up
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignored) {
                    // nothing more to do while cleaning up
                }
            }
            if (c != null) {
                returnConnection(c);
            }
        }

    }

}
