package com.lanritec.belvarex.exec.internal.util.gc;

import com.lanritec.belvarex.exec.internal.util.gc.ibm.IBM142GCParser;
import com.lanritec.belvarex.exec.internal.util.gc.ibm.IBM150GCParser;
import com.lanritec.belvarex.exec.internal.util.gc.jrockit.JRockitGCParser;
import com.lanritec.belvarex.exec.internal.util.gc.sun.SunGCParser;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * GCParsers take a gc logged stream and parse each gc event.
 */

public abstract class GCParser
{
    // the string used by source control to identify
    // the version of the file. 
    public static final String COPYRIGHT  = "Copyright (c) 2007  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register
        ("$Id: GCParser.java 0 2019-10-10 14:59:04Z - $");
  
    private static final LogHelper oLog = new LogHelper( GCParser.class );
    
    // --------------------------------------------------------------
    // ---------- INSTANCE MEMBERS ----------------------------------
    // --------------------------------------------------------------
    
    protected GCTokenizer mTokenizer;
    protected List mTokenBuffer = new ArrayList();
    protected List mPatternList;

    protected int mParsedEventCount;
    protected int mKnownSyntaxCount;
    protected int mUnknownSyntaxCount;
    protected int mIgnoredSyntaxCount;
    
    /**
     * Reads ahead to the next newline token so the whole line is buffered, then logs the buffered
     * tokens up to and including that newline. Nothing is consumed.
     */
    protected void dumpSyntaxToLog( int newLineTypeCode, String aSyntaxDescription ) throws IOException {
        if ( oLog.isDebugEnabled() ) {
            StringBuilder sb = StringBuilderFactory.acquire(512);
            if ( la(1) != null ) {
                sb.append( aSyntaxDescription );
                sb.append( "\nline#: " );
                sb.append( la(1).getLineNo() );
                sb.append( ", position#: " );
                sb.append( la(1).getPos() );
            }
            sb.append( "\t" );
            StringBuilder syntax = new StringBuilder(256);
            // fill the token buffer up to the end of the current line
            int pos = 1;
            while ( la(pos) != null && la(pos).getType() != newLineTypeCode ) {
                ++pos;
            }
            for ( int i = 0; i < mTokenBuffer.size(); i++ ) {
                Token t = (Token)mTokenBuffer.get(i);
                sb.append( t.getTokenDesc() );
                sb.append( "(" );
                if ( t.getType() == newLineTypeCode ) {
                    sb.append( "\\n)" );
                    syntax.append( t.getTokenDesc() );
                    break;
                }
                sb.append( t.getText() );
                sb.append( ") " );
                syntax.append( t.getTokenDesc() );
                syntax.append( "," );
            }
            sb.append( "\n\t" );
            sb.append( syntax.toString() );
            oLog.debug( StringBuilderFactory.exchangeForString(sb) );
        } 
    }
    
    /**
     * The index is 1-based. Reads more tokens only when needed and returns null once the tokenizer
     * runs out, leaving the tokens already buffered in place.
     */
    protected Token la( int aLookAheadIndex ) throws IOException {
        if ( aLookAheadIndex > mTokenBuffer.size() ) {
            while ( aLookAheadIndex > mTokenBuffer.size() ) {
                Token t = mTokenizer.nextToken();
                if ( t == null )
                    return null;
                mTokenBuffer.add( t );
            }
        }
        return (Token)mTokenBuffer.get( aLookAheadIndex - 1 );
    }
    
    protected void consume( int tokensToConsume ) throws IOException {
        // Stops early at end of input, so asking for more tokens than remain does nothing harmful.
        for ( int i = 0; i < tokensToConsume && la(1) != null; i++ )
            consume();
        
    }
    /**
     * Removes the first buffered token and recycles it.
     *
     * @throws IOException
     */
    protected void consume() throws IOException {
        // The caller must have buffered a token through la first, or remove(0) throws on an empty
        // list.
        recycleToken( (Token)mTokenBuffer.remove(0) );
    }
    

    /**
     * Gives the token back to the tokenizer; it must not be used after this call.
     */
    public void recycleToken( Token t ) {
        mTokenizer.recycleToken( t );
    }
    
    // --------------------------------------------------------------
    // ---------- METHODS -------------------------------------------
    // --------------------------------------------------------------  
 
    /**
     * Check to see if there's any more tokens to process. 
     * @return true if is has more tokens or false if no more tokens  
     */
    public boolean hasMoreContent() throws IOException {
        if ( la(1) != null ) 
            return true;
        return false;
    }
    
    // --------------------------------------------------------------
    // ---------- ABSTRACT METHODS ----------------------------------
    // -------------------------------------------------------------- 
    
    public abstract GCDetail getNextEvent() throws IOException;
    
    public abstract void recycleGCEvent( GCDetail aGCEvent );
    
    public abstract void cleanup();

    /**
     * The count of the syntax was not known and therefore did not match any 
     * known definitions, thus it was ignored.
     */
    public int getUnknownSyntaxCount() {
        return mUnknownSyntaxCount;
    }
    
    /**
     * The count of the syntax that was recognized as not having any meaning for 
     * which an apparent GC event would not occur anyway, therefore it was ignored.
     */
    public int getIgnoredSyntaxCount() {
        return mIgnoredSyntaxCount;
    }
    
    /**
     * The count of recognized gc syntax which is valuable, but included for 
     * filtering from those that are unknown.
     */
    public int getKnownSyntaxCount() {
        return mKnownSyntaxCount;
    }
    
    /**
     * The number of gc events recognized by the parser.
     */
    public int getParsedEventCount() {
        return mParsedEventCount;
    }
    
    /**
     * Writes the parse counts to the log at debug level.
     */
    public void dumpParseReportToLog() {
        if ( oLog.isDebugEnabled() ) {
            StringBuilder sb = StringBuilderFactory.acquire(128);
            sb.append( "Parser Class: " );
            sb.append( this.getClass().getName() );
            sb.append( ", Parsed Events: " );
            sb.append( mParsedEventCount );
            sb.append( ", Recognized Syntax Count: " );
            sb.append( mKnownSyntaxCount );
            sb.append( ", Unrecognized Syntax Count: " );
            sb.append( mUnknownSyntaxCount );
            sb.append( ", Ignored Syntax Count: " );
            sb.append( mIgnoredSyntaxCount );
            oLog.debug( StringBuilderFactory.exchangeForString(sb) );
        }
    }
    
    
    // --------------------------------------------------------------
    // ---------- CLASS MEMBERS -------------------------------------
    // --------------------------------------------------------------
    
    public static GCParser getParserInstance( String aGCFilePath ) {
        try {
            String jvmVendor = System.getProperty("java.vm.vendor");
            String jvmVersion = System.getProperty("java.version");
            // The vendor is chosen by string prefix. A JVM from any vendor other than BEA or IBM
            // is treated as writing the Sun log format.
            if ( jvmVendor.startsWith("Sun") ) {
                return new SunGCParser( aGCFilePath );
            } else if ( jvmVendor.startsWith("BEA") ) {
                return new JRockitGCParser( aGCFilePath );
            } else if ( jvmVendor.startsWith("IBM") && 
                        jvmVersion.startsWith("1.4.2") )
            {
                return new IBM142GCParser( aGCFilePath );
            } else if ( isIBM15JVMOrHigher() )
            {
                return new IBM150GCParser( aGCFilePath );
            } else if ( !jvmVendor.startsWith("IBM") ) {
                return new SunGCParser( aGCFilePath );
            }
        } catch ( Exception e ) {
            String msg = "Encountered exception while trying to obtain a GCParser instance.";
            oLog.error( msg, e );
            throw new PRRuntimeException( msg, e );
        }
        return null;
    }

    /**
     * Picks the same parser as the file-path version but reads from an open stream.
     */
    public static GCParser getParserInstance( Reader aReader )
    {
        try {
            String jvmVendor = System.getProperty("java.vm.vendor");
            String jvmVersion = System.getProperty("java.version");
            if ( jvmVendor.startsWith("Sun") ) {
                return new SunGCParser( aReader );
            } else if ( jvmVendor.startsWith("BEA") ) {
                return new JRockitGCParser( aReader );
            } else if ( jvmVendor.startsWith("IBM") &&
                    jvmVersion.startsWith("1.4.2"))
            {
                return new IBM142GCParser( aReader );
            } else if (isIBM15JVMOrHigher() )
            {
                return new IBM150GCParser( aReader );
            } else if ( !jvmVendor.startsWith("IBM") ) {
                return new SunGCParser( aReader );
            }
        } catch ( Exception e ) {
            String msg = "Encountered exception while trying to obtain a GCParser instance.";
            oLog.error( msg, e );
            throw new PRRuntimeException( msg, e );
        }
        return null;
    }

    
    public static boolean isIBM15JVMOrHigher()
    {
        String jvmVendor = System.getProperty("java.vm.vendor");
        String jvmVersion = System.getProperty("java.version");
        if (jvmVendor.startsWith("IBM")
            && (jvmVersion.compareTo("1.5.0") >= 0)) {
            return true;
        }
        return false;
    }

}
