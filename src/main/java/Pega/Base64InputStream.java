package Pega;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

//-----  PRPC Java Source File : Base64InputStream  -------------------

/**
 * An InputStream which handles the reading of a Base64
 * encoded input stream.
 * <p>
 * RFC 2045, Multipurpose Internet Mail Extensions (MIME) Part One,
 * Format Of Internet Message Bodies, section 6.8
 * describes Base64 encoded format.
 */
class Base64InputStream extends InputStream
{
    //-----  Member variables  -------------------------------------------

    InputStream in = null;

    // transfer buffer
    byte b0 = 0;
    byte b1 = 0;
    byte b2 = 0;
    byte c0 = 0; // b0[7-0] == c0[5-0] + c1[5-4]
    byte c1 = 0; // b1[7-0] == c1[3-0] + c2[5-2]
    byte c2 = 0; // b2[7-0] == c2[1-0] + c3[5-0]
    byte c3 = 0; //

    /**
     * The three decoded bytes are right-aligned in b0..b2, so a short final group starts output at
     * 1 or 2 and still ends at b2; 3 means nothing is buffered.
     */
    int outNext = 3; // next buffer position to be output - 0 to 2, 3 when empty
    boolean atEOF = false; // have decoded the whole file


    //-----  Methods  ----------------------------------------------------

    /** Constructor. */
    public Base64InputStream (InputStream aIn)
    {
        in = aIn;
        outNext = 3;
        atEOF = false;
    }


    /** Get a decoded byte from the stream. */
    public int read() throws IOException
    {
        int retval = 0;
        if (outNext < 3)
        {
            switch (outNext++)
            {
            case 0: retval = b0;  break;
            case 1: retval = b1;  break;
            case 2: retval = b2;  break;
            }
            // Masking undoes sign extension of the byte, keeping results in 0..255 so a decoded
            // 0xFF is not mistaken for -1 (end of stream).
            return retval & 0xFF;
        }

        // need to get more data
        if (atEOF)
            return -1;

        // get some stuff
        fill();
        // try again
        return read();
    }


    /** c0[5-0]c1[5-4] -> b0[7-0] */
    private final int get1()
    {
        // Example: "TWFu" gives c0=19, c1=22, so (19<<2)|(22>>>4) = 76 + 1 = 77.
        return ((c0 & 0x3F) << 2) | ((c1 & 0x30) >>> 4);
    }


    /** c1[3-0]c2[5-2] -> b1[7-0] */
    private final int get2()
    {
        return ((c1 & 0x0F) << 4) | ((c2 & 0x3C) >>> 2);
    }


    /** c2[1-0]c3[5-0] -> b2[7-0] */
    private final int get3()
    {
        return ((c2 & 0x03) << 6) |  (c3 & 0x3F);
    }


    /**
     * Tests if a character is a valid Base64 mnemonic.
     * @return integer value of Base64 mnemonic, 65 for the pad character, or -1 if invalid
     */
    private final int check(int ch)
    {
        // Any char outside the alphabet, including line breaks, maps to -1 and is skipped by
        // fill().
        if (ch >= 'A' && ch <= 'Z')
            return ch - 'A';
        else if (ch >= 'a' && ch <= 'z')
            return ch - 'a' + 26;
        else if (ch >= '0' && ch <= '9')
            return ch - '0' + 52;
        else
            switch (ch)
            {
            case '+':  return 62;
            case '/':  return 63;
            // The pad maps to 65, outside the 0..63 data range, so fill() can tell it apart from
            // real characters.
            case '=':  return 65;
            default:  return -1; // not a Base64 character
            }
    }


    /**
     * Fill the c variables and set state variables.
     * Read chars until c3 is filled unless it was EOF.
     * Fill buffer with decoded bytes, and set 'outNext'.
     * @throws EOFException if stream ends before four valid Base64 characters are read.
     * Base64 streams are groups of four characters.
     */
    private void fill() throws IOException, EOFException
    {
        // Counts only accepted characters; skipped characters do not advance it.
        int ready = 0;
        while (ready < 4)
        {
            int ch = in.read();
            if (ch == -1)
            {
                atEOF = true;
                break;
            }
            ch = check(ch);
            if (ch >= 0)  // valid base 64 character
                switch (ready++)
                {
                case 0: c0 = (byte) ch; break;
                case 1: c1 = (byte) ch; break;
                case 2: c2 = (byte) ch; break;
                case 3: c3 = (byte) ch; break;
                }
        }
        // have four characters, or atEOF
        if (ready == 0)
            return;
        // A stream ending part way through a group of four is rejected rather than decoded
        // partially.
        if (ready != 4)
            throw new EOFException("Invalid Base64Stream length");
        // ready == 4
        if (c2 == 65) // '=';
        { // c3 = pad, c2 = pad, one byte decoded
            // One byte goes into b2 and outNext 2, so read() returns just b2; "TQ==" yields the
            // single byte 77.
            b2 = (byte) get1();
            outNext = 2;
            // Padding ends decoding; anything after a padded group is never read.
            atEOF = true;
        }
        else
            if (c3 == 65) // '=';
            { // c3 = pad, c2 = real, two bytes decoded
                b1 = (byte) get1();
                b2 = (byte) get2();
                outNext = 1;
                atEOF = true;
            }
        else
        { // c3 = real, c2 = real, three bytes decoded
            b0 = (byte) get1();
            b1 = (byte) get2();
            b2 = (byte) get3();
            // A full group leaves atEOF false, so the next fill() reads further input.
            outNext = 0;
        }
    }

}// end of Base64InputStream class
