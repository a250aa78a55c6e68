/*
 * Walks every row of pr_data on the first connection, looks up the row with the same pzInsKey on
 * oracleConnection, and reports to standard error whether the two pzPVStream values hold identical
 * bytes. main drives the loop, reading the first side as a byte column and the second as a Blob.
 * compareStreams prints one verdict per key and calls printBytes once for each side to show a
 * slice of its bytes. A missing value on either side becomes an empty array before comparison, so
 * a null and an empty value report as the same.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 *
 * A hacky class to compare PVStream columns in two different schemas.
 */
public final class CompareStreams
    {
    public static final String      COPYRIGHT =
        "Copyright (c) 2003  Example Software Corp.";

    /**
     * Holds what ModuleVersion.register returns for this file's identifier string.
     */
    public static final String      VERSION =
        ModuleVersion.register("$Id: CompareStreams.java,v 1.5 2006/04/26 21:10:43 devuser Exp $");

    /*
     * Read pz fields from SQL and compare to pzStream in Oracle.
     */
    public static void main(String[] args)
        throws Exception
        {
        // Step 1: Load a suitable JDBC driver.
        // The system properties comparestreams.{sql,oracle}.{driver,url,user,password} point it at
        // other databases.
        Class.forName(System.getProperty("comparestreams.sql.driver", "com.microsoft.jdbc.sqlserver.SQLServerDriver"));
        // Loading both driver classes must come before the getConnection calls so that
        // DriverManager can find a driver for each URL.
        Class.forName(System.getProperty("comparestreams.oracle.driver", "oracle.jdbc.driver.OracleDriver"));

        // get a connection to SQL, run the select pzInsKey, pzPVStream
        Connection sqlConnection = DriverManager.getConnection(System.getProperty("comparestreams.sql.url", "jdbc:microsoft:sqlserver://sqlhost.example:1433;SelectMethod=cursor"), System.getProperty("comparestreams.sql.user", "<sql-user>"), System.getProperty("comparestreams.sql.password", ""));
        Connection oracleConnection = DriverManager.getConnection(System.getProperty("comparestreams.oracle.url", "jdbc:oracle:oci8:@orahost.example"), System.getProperty("comparestreams.oracle.user", "<oracle-user>"), System.getProperty("comparestreams.oracle.password", "<oracle-password>"));

        // Browses the whole table; each row drives exactly one lookup on the other connection.
        PreparedStatement sqlBrowse = sqlConnection.prepareStatement("select pzInsKey, pzPVStream from pr_data");
        // Prepared once and reused for every key; the loop rebinds parameter 1 before each query.
        PreparedStatement oracleSelect = oracleConnection.prepareStatement("select pzPVStream from pr_data where pzInsKey = ?");

        ResultSet sqlResults = sqlBrowse.executeQuery();
        while (sqlResults.next())
            {
            String       handle      = sqlResults.getString(1);
            byte[]       sqlStream   = sqlResults.getBytes(2);
            // Because null is mapped to an empty array here and on the other side, a null against
            // an empty value reports SAME.
            if (sqlStream == null)
                {
                sqlStream = new byte[0]; // null => zero length byte array stream
                }

            oracleSelect.setString(1, handle);
            ResultSet oracleResult = oracleSelect.executeQuery();
            // Only the first matching row is compared; a key with no match is reported and the
            // loop moves on to the next row.
            if (oracleResult.next())
                {
                byte[]          oracleStream;
                Blob            oracleBlob = oracleResult.getBlob(1);

                    // compare streams
                if (oracleBlob == null)
                    {
                    oracleStream = new byte[0]; // null => zero length byte array stream
                    }
                else
                    {
                    // Blob positions start at 1, so this copies the value from its first byte for
                    // its full length.
                    oracleStream = oracleBlob.getBytes(1L, (int)oracleBlob.length());
                    }
                compareStreams(handle, sqlStream, oracleStream);
                }
            else
                {
                System.err.println("Instance " + handle + " has a SQL version but no Oracle version!");
                }
            }
        }

    /*
     * Compare the two streams and print whether they match, followed by a sample of the bytes of each.
     */
    private static void compareStreams(String aHandle,
                                              byte[] aSQLStream,
                                              byte[] aOracleStream)
        {
        // Each key yields one verdict line and then two tab-indented sample lines, the first from
        // the browsed side and the second from the looked-up side.
        System.err.print(aHandle + "\t");
        boolean         same = true;

        // Unequal lengths settle the result without scanning, e.g. 3 bytes against 4 bytes is
        // DIFFERENT.
        if (aSQLStream.length == aOracleStream.length)
            {
            // The scan runs to the end even after a mismatch; the verdict is the same either way.
            for (int byteIdx = 0; byteIdx < aSQLStream.length; ++byteIdx)
                {
                if (aSQLStream[byteIdx] != aOracleStream[byteIdx])
                    {
                    same = false;
                    }
                }
            }
        else
            {
            same = false;
            }
        if (same)
            {
            System.err.print("***SAME***\t");
            }
        else
            {
            System.err.print("***DIFFERENT***\t");
            }
        System.err.print("\n\t");
        printBytes(aSQLStream);
        System.err.print("\n\t");
        printBytes(aOracleStream);
        System.err.println("");
        }

    private static void printBytes(byte[] aStream)
        {
        // An empty stream, including one that was null, prints a marker instead of bytes.
        if (aStream.length == 0)
            {
            System.err.print( "NONE!!!!!!!!!!");
            return;
            }
        byte [] test = aStream;
        // print bytes 50 through 100, as far as the stream reaches
        for (int byteIdx = 50; byteIdx <= 100 && byteIdx < test.length; ++byteIdx)
            {
            // Each byte prints as a signed decimal with no separator, so a 60-byte stream shows
            // indexes 50 to 59 run together, e.g. 1 and -2 appear as 1-2.
            System.err.print( test[byteIdx]);
            }
        }
    }
