/*
 * Decodes Base64 text from a wrapped stream and hands out one byte per read() call. fill() gathers
 * four valid symbols, skipping any other characters, and unpacks them into up to three cached
 * bytes. outNext marks the next cached byte to hand out, and read() serves from this cache until
 * it is empty before calling fill() again. A '=' pad marks the last group and sets atEOF.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/** 
 * class used to decode Base64 data
 *
 */
class Base64InputStream extends java.io.InputStream
{
    public static final String VERSION = ModuleVersion.register("$Id: Base64Util.java 0 2019-10-10 14:59:56Z - $");
    java.io.InputStream in = null;

    /**
     * Decoded output cache. A full group fills b0 to b2, while a short final group is
     * right-aligned into b1 and b2 or into b2 alone, so reading always ends at b2.
     */
    byte b0 = 0;
    byte b1 = 0;
    byte b2 = 0;
    /**
     * Six-bit values of the current four-symbol group, as returned by check(). The value 65 stands
     * for a pad.
     */
    byte c0 = 0;
    byte c1 = 0;
    byte c2 = 0;
    byte c3 = 0;

    /**
     * Index of the next cached byte to return. The value 3 means the cache is empty, so a new
     * stream starts by calling fill().
     */
    int outNext = 3;
    boolean atEOF = false;

    /*
     * Constructor
     */
    public Base64InputStream(java.io.InputStream aIn)
    {
        this.in = aIn;
        this.outNext = 3;
        this.atEOF = false;
    }

    /*
     * @see java.io.InputStream#available()
     */
    public int available() throws java.io.IOException
    {
        // Estimates the decoded size as three quarters of the encoded bytes still available; for
        // example, 8 pending characters give 6. It does not count bytes already cached in b0 to
        // b2.
        return 3 * this.in.available() / 4;
    }

    /*
     * @see java.io.InputStream#read()
     */
    public int read() throws java.io.IOException
    {
        int retval = 0;

        // If we still have some cached output bytes, use them first.
        if (this.outNext < 3)
        {
            switch (this.outNext++)
            {
                case 0:
                    retval = this.b0;
                    break;
                case 1:
                    retval = this.b1;
                    break;
                case 2:
                    retval = this.b2;
                    break;
                default:
                    break;
            }
            // Masking with 0xFF turns the signed cached byte into the range 0 to 255 that
            // InputStream requires, so a byte value of -1 is not mistaken for end of stream.
            return retval & 0xFF;
        }

        // If we're at end of input, return EOF
        if (this.atEOF)
        {
            return -1;
        }

        // Get a few more bytes...
        fill();

        // Do it again.
        int ch = read();

        // if we've reached EOF and there is data left...
        if (this.atEOF && available() > 0)
        {
            // reset the eof flag so we can keep reading.
            this.atEOF = false;
        }

        // The recursive read() serves the first byte fill() just cached, or -1 when fill() reached
        // end of input with nothing gathered. It recurses at most once, because fill() either
        // caches at least one byte or sets atEOF. Clearing atEOF lets decoding carry on past a
        // padded group when the wrapped stream still reports data.
        return ch;
        
    } // read()

    /*
     * @return int
     */
    private final int get1()
    {
        // First output byte: all six bits of c0, then the top two bits of c1.
        return ((this.c0 & 0x3F) << 2) | ((this.c1 & 0x30) >>> 4);
    }

    /*
     * @return int
     */
    private final int get2()
    {
        // Second output byte: the low four bits of c1, then the top four bits of c2.
        return ((this.c1 & 0x0F) << 4) | ((this.c2 & 0x3C) >>> 2);
    }

    /*
     * @return int
     */
    private final int get3()
    {
        // Third output byte: the low two bits of c2, then all six bits of c3. For example, symbol
        // values 19, 22, 5, 46 give 77, 97, 110 through get1, get2 and get3.
        return ((this.c2 & 0x03) << 6) | (this.c3 & 0x3F);
    }

    /*
     * @param ch
     * @return int
     */
    private final int check(int ch)
    {
        // Maps a character to its six-bit value: 'A'-'Z' to 0-25, 'a'-'z' to 26-51, '0'-'9' to
        // 52-61, '+' to 62 and '/' to 63. '=' gets 65, outside the six-bit range, so fill() can
        // tell a pad from data. Any other character, such as a line break, gives -1.
        if (ch >= 'A' && ch <= 'Z')
            return ch - 'A';
        else if (ch >= 'a' && ch <= 'z')
            return ch - 'a' + 26;
        else if (ch >= '0' && ch <= '9')
            return ch - '0' + 52;
        else
            switch (ch)
            {
                case '+':
                    return 62;
                case '/':
                    return 63;
                case '=':
                    return 65;
                default:
                    break;
            }
        return -1;
    } // check()

    /**
     * @throws java.io.IOException
     *             ,java.io.EOFException
     */
    private void fill() throws java.io.IOException, java.io.EOFException
    {
        // Counts the symbols collected for the current group; only data symbols and pads advance
        // it.
        int ready = 0;

        // Read 4 input bytes
        while (ready < 4)
        {
            // Read next byte.
            int ch = this.in.read();

            // If EOF...
            if (ch == -1)
            {
                // Note it and get out.
                this.atEOF = true;
                break;
            }

            // Convert it.
            ch = check(ch);
            if (ch < 0)
            {
                // Characters that check() rejects are dropped without counting, so line breaks and
                // spaces inside the data are ignored.
                continue;
            }
            switch (ready++)
            // Do something different depending on what is ready.
            {
                case 0:
                    this.c0 = (byte) ch;
                    break;
                case 1:
                    this.c1 = (byte) ch;
                    break;
                case 2:
                    this.c2 = (byte) ch;
                    break;
                case 3:
                    this.c3 = (byte) ch;
                    break;
            } // Switch
        } // While Ready

        // If we have no input bytes, just get out now.
        if (ready == 0)
        {
            // End of input fell on a group boundary. The cache stays empty and atEOF is already
            // set, so read() returns -1.
            return;
        }

        // Otherwise we should have all 4 input bytes.
        if (ready != 4)
        {
            // One to three symbols before end of input cannot form a group, so a truncated stream
            // fails here rather than yielding partial bytes.
            throw new java.io.EOFException("Invalid Base64Stream length");
        }

        // Well, I think we have them all.
        if (this.c2 == 65)
        {
            // Only 1 byte of output
            this.b2 = (byte) get1();
            // A pad in the third slot means one data byte. It is stored in b2 with outNext set to
            // 2, so read() returns just that byte.
            this.outNext = 2;
            this.atEOF = true;
        } // if c2 == 65
        else
        {
            if (this.c3 == 65)
            {
                // Two bytes.
                this.b1 = (byte) get1();
                this.b2 = (byte) get2();
                // A pad only in the fourth slot means two data bytes, held in b1 and b2 and served
                // from outNext 1.
                this.outNext = 1;
                this.atEOF = true;
            } // if C3 == 65
            else
            {
                // 3 bytes
                this.b0 = (byte) get1();
                this.b1 = (byte) get2();
                this.b2 = (byte) get3();
                this.outNext = 0;
            } // else have 3 bytes.
        }
    } // fill()
}
