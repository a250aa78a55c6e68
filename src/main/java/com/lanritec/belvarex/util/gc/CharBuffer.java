package com.lanritec.belvarex.util.gc;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.Reader;

/**
 * Buffers the characters of a Reader to handle N=k lookaheads, consume N characters
 * and do on-demand reading of the next available character.
 */
public class CharBuffer {
    /** Current CVS revision, automatically updated on checkin */
    static public final String VERSION = ModuleVersion.register("$Id: CharBuffer.java,v 1.1 2007/02/05 16:40:12 jdoe Exp $");
    static public final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    private Reader   mSource;
    private int      mBufferCapacity;
    /**
     * Cleared once the Reader returns -1; no further read is tried after that.
     */
    private boolean  bMoreData = true;
    private int []   mBuffer;
    private int      mBufferPos;
    private int      mEndOfPopulatedBuffer;

    // the following are updated when a character is consumed, note mCharPos and mLineNo
    // are always the position of the next character to be consumed and NOT nec. the last
    // one consumed, that is why the initialization is not 0,0
    private int      mLineNo = 1;
    private int      mCharPos = 1;

    public CharBuffer ( Reader aSource, int aBufferCapacity ) throws IOException
    {
        mSource = aSource;
        mBufferCapacity = aBufferCapacity;

        mBuffer = new int[ aBufferCapacity ];
        mBufferPos = 0;

        // initialize the buffer
        if ( readCharsIntoBuffer( 0, aBufferCapacity ) == 0 )
            mEndOfPopulatedBuffer = -1;
    }

    private boolean isMoreData()
    {
        return bMoreData;
    }

    /**
     * Reads chars one at a time from the Reader into the buffer.
     * @param aBufferStartPos - the index of the buffer at which to store the chars read
     * @param aCharsToRead - the number of chars to do on-demand reads for from the Reader
     * @return number of chars read
     * @throws IOException
     */
    private int readCharsIntoBuffer( int aBufferStartPos, int aCharsToRead) throws IOException
    {
        // Reads one char at a time, dropping CR (13) so CRLF line ends count as a single '\n'. The
        // Reader is closed at end of stream. Returns how many chars were stored, which can be
        // fewer than requested.
        int charsRead = 0;
        for(int i = 0; i < aCharsToRead; i++) {
            if(bMoreData){
                int c = mSource.read();
                if(c == -1 /*0xFFFF*/){
                    bMoreData = false;
                    // end of stream reached, close the Reader
                    mSource.close();
                    break;
                }
                // ignore CR
                if(c == 13){
                    continue;
                }
                mBuffer[aBufferStartPos + charsRead] = c;
                // Always the index of the last stored char; if nothing is stored this call leaves
                // it as it was.
                mEndOfPopulatedBuffer = aBufferStartPos + charsRead;
                charsRead++;
            } else {
                break;
            }
        }
        return charsRead;
    }

    public void consume(int aNumberOfCharsToConsume) throws IOException
    {
        for (int i = 0; i < aNumberOfCharsToConsume; i++)
            consume();
    }

    private void updatePositionStats(int aChar)
    {
        if (aChar == '\n')
        {
            mLineNo++;
            mCharPos = 1;
        }
        else
        {
            mCharPos++;
        }
    }

    public int consume() throws IOException
    {
        // Chars are stored from mBufferPos through mEndOfPopulatedBuffer inclusive.
        if (mBufferPos <= mEndOfPopulatedBuffer)
        {
            int aChar = mBuffer[mBufferPos++];
            updatePositionStats(aChar);
            return(aChar);
        }
        
        // see if there is more data to be read into the buffer
        int readCharCount = readCharsIntoBuffer(0, mBuffer.length);
        if (readCharCount == 0)
        {
            // main reason we don't want to set mBufferPos to an index that won't ever be read
            // from is because the logic in la(int) uses it
            mBuffer[0] = -1;
            mEndOfPopulatedBuffer = 0;
            
            return(-1); //EOF
        }
        else
        {
            mBufferPos = 0;
            int aChar = mBuffer[mBufferPos++];
            updatePositionStats(aChar);
            return(aChar);
        }
    }

    /**
     * when a larger buffer is needed just create a new buffer, empty the old buffer
     * to the new buffer and then do an on-demand read of chars to completely fill
     * the new buffer
     * @param aLA the lookahead position, used as the size of the new buffer
     */
    private void expandBuffer(int aLA)
            throws IOException
    {
        // The new length equals aLA, which is just enough for the requested lookahead.
        int [] newBuffer = new int[aLA];
        int charsFromOldBuffer = 0;
        for(int i=mBufferPos; i <= mEndOfPopulatedBuffer; i++){
            newBuffer[charsFromOldBuffer++] = mBuffer[i];
        }

        mBuffer = newBuffer;
        // the unconsumed chars now start at index 0
        mBufferPos = 0;
        // -1 when nothing was left unconsumed, so the refill starts at index 0.
        mEndOfPopulatedBuffer = charsFromOldBuffer -1;
        readCharsIntoBuffer(mEndOfPopulatedBuffer + 1, mBuffer.length - ( mEndOfPopulatedBuffer + 1));
    }

    /**
     * when a lookahead cannot be satisfied with the current buffer the unconsumed chars
     * are moved to the start of the buffer, or into a larger buffer if needed, and the
     * rest of the buffer is filled with a fresh read from the input Reader
     * @param aLA the lookahead position that could not be satisfied
     * @throws IOException
     */
    private void handleLookAheadPastCurrentBuffer(int aLA)
            throws IOException
    {
        // this method will only get called if the desired
        // lookahead is past the last populated char in the buffer

        if ((aLA-1) > (mBuffer.length-1)){
            expandBuffer(aLA);
        } else {
            // move the unconsumed chars down to the start of the buffer
            int charsFromOldBuffer = 0;
            for(int i=mBufferPos; i <= mEndOfPopulatedBuffer; i++)
            {
                mBuffer[charsFromOldBuffer++] = mBuffer[i];
            }
            // the unconsumed chars now start at index 0
            mBufferPos = 0;
            mEndOfPopulatedBuffer = charsFromOldBuffer -1;
            readCharsIntoBuffer(mEndOfPopulatedBuffer + 1, mBuffer.length - ( mEndOfPopulatedBuffer + 1));
        }
    }

    public int la(int aLA) throws IOException
    {
        // aLA is 1-based: la(1) is the next char to consume, at mBufferPos.
        int realLA = mBufferPos + aLA -1;

        if (realLA > mEndOfPopulatedBuffer)
        {
            handleLookAheadPastCurrentBuffer(aLA);

            // After the shift mBufferPos is 0, so a lookahead still past the populated end means
            // the input ran out; -1 signals EOF.
            if ((aLA-1) > mEndOfPopulatedBuffer)
            {
                return(-1);
            }
        }
        return(mBuffer[mBufferPos + aLA -1]);
    }

    public int getCharPos(){
        return mCharPos;
    }

    public int getLineNo(){
        return mLineNo;
    }

}
