/*
 * Runs an interactive console shell over the PRFile storage layer. It prints a version banner,
 * loads the storage settings and the temp path into FileStorageManager, then reads commands from
 * standard input in a loop. Setup runs once, in this order, before the first prompt: copy the
 * settings, apply any explicit temp directory, then call FileStorageManager.init. A single PRFile
 * variable holds the current location: ls lists it, cd replaces it only after checking the target,
 * and cat reads a file named relative to it. Each command runs inside its own try block, so a
 * failing command is reported and the prompt comes back.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRReader;
import com.lanritec.belvarex.storage.FileStorageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This is a command line utility for working with a PRFile-based directory.
 */
public class StorageShell
{
        public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
        /**
         * Holds the value ModuleVersion.register returns for the identifier string, so the
         * registration happens when the class is initialized.
         */
        public static final String VERSION = ModuleVersion.register("$Id: StorageShell.java,v 1.5 2006/06/09 15:14:35 jdoe Exp $");

        /**
         * An IOException from reading standard input is thrown outside the per-command try block,
         * so it propagates and ends main instead of being reported like a command error.
         */
        public static void main(String[] args)
        throws IOException
        {
                // The major and minor build numbers pass through Integer.parseInt, so a value such
                // as "05" prints as 5, and a non-numeric value throws before any setup runs.
                System.out.println( "StorageShell (BelvaRex " + Integer.parseInt( BuildInfo.getMajorVersion() ) + "." + Integer.parseInt(BuildInfo.getMinorVersion()) + ")" );
                
                // A raw HashMap that receives a copy of the matching settings entries, keyed and
                // valued as getSettingsStartingWith returns them.
                HashMap hmSettings = new HashMap();
                // Only the settings under "storage/" are passed on to the storage manager.
                hmSettings.putAll( PREngineProvider.getExec().getSettings().getSettingsStartingWith( "storage/" ));
                // A null result means no explicit temp directory is configured, and the default
                // temp path is kept.
                String sExplicitTempPath = PREngineProvider.getExec().getSettings().getFSSetting( "initialization/explicittempdir", null, true, false );
                if ( sExplicitTempPath != null )
                {
                        // An explicit temp directory, when configured, has to be set before
                        // FileStorageManager.init, which receives the temp path.
                        PREngineProvider.getExec().getSettings().setPaths( null, sExplicitTempPath, true );
                }
                // Reads the temp path after the optional setPaths call, so an explicit directory
                // is the one both FileStorageManager and the banner below receive.
                FileStorageManager.init( hmSettings, PREngineProvider.getExec().getSettings().getTempPath() );
                System.out.println( "Temp Dir: " + PREngineProvider.getExec().getSettings().getTempPath() );                

                // Sessions begin at the default storage root, and a bare "cd" returns there.
                PRFile prfCurrentLocation = new PRFile( "file://default:" );
                
                // Declared outside the loop and reassigned on each line read, so the catch block
                // can echo the command that failed.
                String sGivenCommand = "";
                // Wraps standard input in a reader using the platform default charset, read one
                // line at a time.
                BufferedReader brInput = new BufferedReader( new InputStreamReader( System.in ));
                while ( true )
                {
                        // The prompt shows the absolute path of the current location, for example
                        // "[<path>]$ ", and print leaves the cursor on the same line.
                        System.out.print( "[" + prfCurrentLocation.getAbsolutePath() + "]$ " );
                        String sLine = brInput.readLine();
                        // readLine returns null at end of input, ending the shell the same way as
                        // "exit".
                        if ( sLine == null )
                        {
                                // end of input
                                break;
                        }
                        // Trimming turns input such as "  ls  " into "ls", so leading and trailing
                        // whitespace never produce an empty first token.
                        sGivenCommand = sLine.trim();

                        // Commands are split on spaces only, so a path containing a space cannot
                        // be passed as one argument.
                        StringTokenizer stGivenCommand = new StringTokenizer( sGivenCommand, " ", false );
                        // A blank or all-space line has no tokens and just shows the prompt again.
                        if ( ! stGivenCommand.hasMoreTokens() )
                        {
                                continue;
                        }
                        // Only the first token selects the command, and matching ignores case, so
                        // "LS" and "Dir" both list. Tokens that a command does not read are
                        // ignored.
                        String sCommand = stGivenCommand.nextToken();

                        // The catch takes Throwable, so runtime exceptions and Errors raised by
                        // any command are reported without ending the loop.
                        try
                        {
                                if ( sCommand.equalsIgnoreCase( "ls" ) || sCommand.equalsIgnoreCase( "dir" ))
                                {
                                        System.out.println( "Contents of: " + prfCurrentLocation.getAbsolutePath() );
                
                                        PRFile[] prfEntries = prfCurrentLocation.listFiles();
                                        // A null listing is reported and the prompt shown again
                                        // without ending the session.
                                        if ( prfEntries == null )
                                        {
                                                System.err.println( "An error has occurred listing files." );
                                                // Here continue skips the rest of the try body and
                                                // goes straight to the next prompt.
                                                continue;
                                        }
                
                                        for ( int i = 0; i< prfEntries .length; i++ )
                                        {
                                                // Each entry prints as a type/read/write flag
                                                // string, then size, modification time and name, as
                                                // in "drw 0 <date> name".
                                                if ( prfEntries[i] .isDirectory() )
                                                {
                                                        System.out.print( "d" );
                                                }
                                                else
                                                {
                                                        System.out.print( "-" );
                                                }
                
                                                if ( prfEntries[i] .canRead() )
                                                {
                                                        System.out.print( "r" );
                                                }
                                                else
                                                {
                                                        System.out.print( "-" );
                                                }
                                                
                                                if ( prfEntries[i] .canWrite() )
                                                {
                                                        System.out.print( "w" );
                                                }
                                                else
                                                {
                                                        System.out.print( "-" );
                                                }
                                                System.out.print( " " );
                                                // Prints the raw long value that PRFile.length
                                                // returns, with no unit or formatting.
                                                System.out.print( prfEntries[i] .length() );
                                                System.out.print( " " );
                                                // Date(long) treats the value as milliseconds since
                                                // the epoch, and printing uses Date.toString in the
                                                // default time zone.
                                                System.out.print( new Date( prfEntries[i] .lastModified() ));
                                                System.out.print( " " );
                                                System.out.println( prfEntries[i] .getName() );
                                        }
                                }
                                else if ( sCommand.equalsIgnoreCase( "cd" ))
                                {
                                        if ( stGivenCommand.hasMoreTokens() )
                                        {
                                                // The previous location is kept so that a target
                                                // that is missing or is not a directory leaves the
                                                // current location unchanged.
                                                PRFile prfBackup = prfCurrentLocation;
                                                // Only the first argument is used, so "cd a b"
                                                // changes to "a" and ignores "b".
                                                String sPath = stGivenCommand.nextToken();
                                                if ( sPath.startsWith( "file://" ))
                                                {
                                                        prfCurrentLocation = new PRFile( sPath );
                                                }
                                                else
                                                {
                                                        prfCurrentLocation = new PRFile( prfBackup, sPath );
                                                }
                                                // The new location is only kept if it exists and is
                                                // a directory. Both failure branches print to stderr
                                                // and restore prfBackup.
                                                if ( prfCurrentLocation.exists() )
                                                {
                                                        if ( ! prfCurrentLocation.isDirectory() )
                                                        {
                                                                System.err.println( "cd: " + prfCurrentLocation.getAbsolutePath() + " is not a directory" );
                                                                prfCurrentLocation = prfBackup;
                                                        }
                                                }
                                                else
                                                {
                                                        System.err.println( "cd: " + prfCurrentLocation.getAbsolutePath() + " does not exist" );
                                                        prfCurrentLocation = prfBackup;
                                                }

                                        }
                                        else
                                        {
                                                // Builds a fresh PRFile for the same root URL that
                                                // the session started at.
                                                prfCurrentLocation = new PRFile( "file://default:" );
                                        }
                                }
                                else if ( sCommand.equalsIgnoreCase( "rm" ) || sCommand.equalsIgnoreCase( "del" ))
                                {
                                        System.out.println( "TODO: delete " );
                                }
                                else if ( sCommand.equalsIgnoreCase( "cat" ))
                                {
                                        // A missing file name makes nextToken throw, which the
                                        // catch below reports as an input error.
                                        PRFile prfContent = new PRFile( prfCurrentLocation, stGivenCommand.nextToken() );
                                        // The file contents are decoded as UTF-8, whatever
                                        // encoding the bytes were written in.
                                        PRReader prrContent = new PRReader( prfContent, "UTF-8" );
                                        // The buffer is sized from the file length in bytes and
                                        // refilled until the reader is exhausted, printing only the
                                        // chars actually read; files over Integer.MAX_VALUE
                                        // bytes overflow the int cast.
                                        char[] cContent = new char[( (int) prfContent.length() ) ];
                                        StringBuffer sbContent = new StringBuffer();
                                        int iRead;
                                        // Because the loop runs only while read returns more than
                                        // zero, both 0 and -1 end it. Each pass appends only the
                                        // first iRead chars of the buffer.
                                        while ( ( iRead = prrContent.read( cContent ) ) > 0 )
                                        {
                                                sbContent.append( cContent, 0, iRead );
                                        }
                                        // The reader is closed once reading finishes and before
                                        // the text is printed.
                                        prrContent.close();
                                        // Prints the accumulated text followed by a newline, so a
                                        // file that already ends in a newline shows a blank line
                                        // after it.
                                        System.out.println( sbContent );
                                }
                                else if ( sCommand.equalsIgnoreCase( "exit" ) || sCommand.equalsIgnoreCase( "quit" ))
                                {
                                        // Leaves the while loop, so main returns and the shell
                                        // ends.
                                        break;
                                }
                                else
                                {
                                        // Any first token that matches no command is echoed back,
                                        // and the loop continues.
                                        System.out.println( "Unknown command: " + sCommand );
                                }
                        }
                        catch ( Throwable thr )
                        {
                                // Echoes the whole trimmed line, not just the command word,
                                // followed by the stack trace.
                                System.err.println( "Error processing input: " + sGivenCommand );
                                thr.printStackTrace();
                                // Flushing both streams pushes the error text out before the next
                                // prompt is printed, since stdout and stderr are separate streams.
                                System.out.flush();
                                System.err.flush();
                        }
                }
        }
}
