package com.lanritec.belvarex.exec.internal.util.gc;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.Reader;

/**
 * The idea here is to hide the char buffer implementation from the tokenizer
 * being utilized. This implementation can be further customized according to
 * whatever the tokenizer framework need is.
 */
public class CharBuffer
{
    // the string used by source control to identify
    // the version of the file. 
    public static final String COPYRIGHT  = "Copyright (c) 2007  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register
        ("$Id: CharBuffer.java 0 2019-10-10 14:59:04Z - $");
  
    
    // --------------------------------------------------------------
    // ---------- INSTANCE MEMBERS ----------------------------------
    // --------------------------------------------------------------

    private Reader   mSource;
    private int      mBufferCapacity;
    private boolean  bMoreData = true;
    private int[]    mBuffer;
    private int      mBufferPos;
    private int      mEndOfPopulatedBuffer;
    private int      mLineNo = 1; 
    private int      mCharPos = 1;
    
    
    /**
     * Fills the whole buffer before returning, so a reader that is already empty leaves bMoreData
     * false and nothing populated.
     */
    public CharBuffer( Reader reader, int initCapacity ) throws IOException {
        mSource = reader;
        mBufferCapacity = initCapacity;
        mBuffer = new int[initCapacity];
        mBufferPos = 0;
        if ( readCharsIntoBuffer( 0, initCapacity ) == 0 )
            mEndOfPopulatedBuffer = -1;
    }

    private boolean isMoreData() {
        return bMoreData;
    }
    
    /**
     * Reads characters into the buffer, skipping carriage returns.
     * 
     * @param bufferStartPos position in the buffer to start writing at
     * @param charsToRead 
     * @return number of characters read from reader object.  Once the end of
     * the reader is reached, the reader is closed and all following calls to
     * this method will not read anything.
     * @throws IOException
     */
    private int readCharsIntoBuffer( int bufferStartPos, int charsToRead ) throws IOException {
        // Carriage returns are dropped, so charsRead can be less than the number of reads and
        // "\r\n" becomes a single newline.
        int charsRead = 0;
        for( int i = 0; i < charsToRead && bMoreData; i++ ) {
            int c = mSource.read(); 
            if ( c == -1 ) {
                bMoreData = false;
                mSource.close();
                break;
            } else {
                if ( c != '\r' ) {
                    mBuffer[bufferStartPos+charsRead] = c;
                    // Holds the index of the last valid slot, not a count; it is only advanced
                    // when a character is stored.
                    mEndOfPopulatedBuffer = bufferStartPos+charsRead;
                    ++charsRead;
                }
            }
        }
        return charsRead;
    }

    public void consume( int charsToConsume ) throws IOException {
       for ( int i = 0; i < charsToConsume; i++ ) 
           consume();
    }

    private void updatePositionStats( int aChar ) {
        if ( aChar == '\n' ) {
            ++mLineNo;
            mCharPos = 1;
        } else
        ++mCharPos;
    }
    
    public int consume() throws IOException {
        // The position and line counters advance only for characters that are actually handed out,
        // never for look-ahead.
        if ( mBufferPos <= mEndOfPopulatedBuffer ) {
            int theChar = mBuffer[mBufferPos++];
            updatePositionStats(theChar);
            return theChar;
        } else {
            // A refill starts at slot 0 and overwrites everything, which only works because every
            // buffered character has been consumed.
            int readCharCount = readCharsIntoBuffer( 0, mBuffer.length );
            if ( readCharCount == 0 ) {
                // At end of input slot 0 is set to -1, so la(1) returns -1 from then on.
                mBuffer[0] = -1;
                mEndOfPopulatedBuffer = 0;
                return -1;
            } else {
                mBufferPos = 0;
                int theChar = mBuffer[mBufferPos++];
                updatePositionStats(theChar);
                return theChar;
            }
        }
    }
    
    /**
     * The new array has exactly charsToRead slots; the unread characters move to the front and the
     * rest is filled from the reader.
     */
    private void expandBuffer( int charsToRead ) throws IOException {
        int[] newBuffer = new int[charsToRead];
        int i = mBufferPos;
        int j = 0;
        while ( i <= mEndOfPopulatedBuffer ) {
            newBuffer[j++] = mBuffer[i++];
        }
        mBuffer = newBuffer;
        mBufferPos = 0;
        mEndOfPopulatedBuffer = j-1;
        readCharsIntoBuffer( mEndOfPopulatedBuffer + 1, 
                             mBuffer.length - (mEndOfPopulatedBuffer + 1) );
    }
    
    /**
     * pos is 1-based, so an index of pos - 1 beyond the last slot means the array is too small.
     * Otherwise the unread characters are moved to the front so the free space at the end can be
     * refilled.
     */
    private void handleLookAheadPastCurrentBuffer( int pos ) throws IOException {
        // have to expand the buffer
        if ( pos - 1 > (mBuffer.length - 1) )
            expandBuffer( pos );
        else {
            int i = mBufferPos;
            int j = 0;
            while ( i <= mEndOfPopulatedBuffer ) {
                mBuffer[j] = mBuffer[i];
                j++;
                i++;
            }
            mBufferPos = 0;
            mEndOfPopulatedBuffer = j-1;
            readCharsIntoBuffer( mEndOfPopulatedBuffer + 1, 
                                 mBuffer.length - (mEndOfPopulatedBuffer + 1) );
        }
    }
    
    /**
     * pos is 1-based: la(1) is the next character that consume() will return. Look-ahead never
     * moves the line or column counters.
     */
    public int la( int pos ) throws IOException {
        int realPos = mBufferPos + pos - 1;

        if ( realPos > mEndOfPopulatedBuffer ) {
            handleLookAheadPastCurrentBuffer( pos );
            // After a shift mBufferPos is 0, so this checks whether the requested slot was filled.
            // Example: la(5) with only 3 characters left gives -1.
            if ( pos - 1 > mEndOfPopulatedBuffer ) 
                return -1;
        }

        return mBuffer[ mBufferPos + pos - 1 ];
    }
    
    /**
     * Column number starting at 1; it is reset to 1 after each newline.
     */
    public int getCharPos() {
        return mCharPos;
    }


    public int getLineNo() {
        return mLineNo;
    }


}
