package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.antlr.CharStreamException;
import com.lanritec.antlr.InputBuffer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Input buffer that reads from a char array taken from a String instead of a Reader, and can be
 * reset for reuse.
 */
public class PegaInputBuffer extends InputBuffer
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp."; //NON-NLS-1$
    public static final String VERSION =
        ModuleVersion.register("$Id: PegaInputBuffer.java,v 1.4 2006/04/26 21:10:45 devuser Exp $"); //NON-NLS-1$

    // logging
    private static final LogHelper oLog = new LogHelper(PegaInputBuffer.class);

    /** characters */
    char input[];
    /** offset into the current array */
    int offset;
    /** max offset. */
    int maxOffset;

    /** Use this constructor to prime the PegaInputBuffer with the input data */
    public PegaInputBuffer(String input_)  {
        // A null input_ throws NullPointerException here, at toCharArray.
        reset(input_);
    }
    
    /**
     * reset the buffer so it can be reused with new input data
     */
    public void reset(String input_) {
        // The superclass reset comes first so no queued lookahead from the previous input
        // survives.
        super.reset();
        input = input_.toCharArray();
        offset = 0;
        maxOffset = input.length;
    }
    
    /**
     * reset the buffer and drop the current input data
     */
    public void reset() {
        // Dropping the array lets the pooled buffer release the old text; fill then only pads.
        super.reset();
        input = null;
        offset = 0;
        maxOffset = 0;
    }

    /**
     * Fill internal buffer with n characters of lookahead, read directly
     * from the input array.
     */
    public void fill(int amount) throws CharStreamException
    {
        // purge any stuff we have already consumed
        syncConsume();

        // Appends amount + markerOffset characters, counting marked lookahead too; for example,
        // amount 2 with markerOffset 3 appends five characters.
        for (int ii=0, eii = amount + markerOffset; ii++ < eii; ) // FOR
        {
            if (offset < maxOffset) {
                // grab data directly from input array...
                queue.append(input[offset++]);
            } 
            else {
                // past the end of the input: pad with the EOF character
                queue.append('\uffff');
            }
        } // FOR
    }
}
