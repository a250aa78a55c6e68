package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.UTF8OutputStreamWriter;
import com.lanritec.belvarex.exec.external.util.UTF8StreamUtils;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ByteArrayOutputStream;
import java.io.UTFDataFormatException;

/**
 * Process-wide singleton that encodes Java char arrays as UTF-8 bytes. A valid high/low surrogate
 * pair becomes a single 4-byte sequence.
 */
public class UTF8StreamUtilsImpl
     implements UTF8StreamUtils
{

    private static final String VERSION = ModuleVersion.register(
        "$Id: UTF8StreamUtilsImpl.java 51708 2013-04-11 18:36:58Z DeveloperA $");

    
    private UTF8StreamUtilsImpl() 
    {
        super();
    }

    
    private static final UTF8StreamUtilsImpl gInstance = new UTF8StreamUtilsImpl();

    
    public static final UTF8StreamUtilsImpl getInstance()
    {
        return gInstance;
    }

    
    /**
     * All-or-nothing conversion. If aBytesRequired is -1, the size is computed here. If the size
     * exceeds aTargetLength, nothing is written, 0 is returned and aCharsRead[0] is 0. Otherwise
     * bytes are written from aTargetStartAt, the total is returned and the whole source counts as
     * read. An unpaired or badly paired high surrogate throws.
     */
    protected int convert(char[] aSource, int aSourceStartAt, int aSourceLength,
                          byte[] aTarget, int aTargetStartAt, int aTargetLength,
                          int aBytesRequired,
                          int[] aCharsRead)
        throws UTFDataFormatException
    {
        // --- A lot of the following code is a duplication of
        //     calculateBytesRequiredForStorage().

        int nTotal = aBytesRequired;
        // A caller that already sized the input can pass that size to skip a second pass. The
        // value passed in is what gets returned, so it must match what the loop below writes.
        if (nTotal == -1)
        {
            // Default to computing the sums
            nTotal = calculateBytesRequiredForStorage(aSource, aSourceStartAt, aSourceLength);
        }

        // Byte index into the target array
        int nByteIndex = aTargetStartAt;
        // Not enough room in the target array; nothing is converted
        if (nTotal > aTargetLength) {
        	// aCharsRead is optional; pass null when the count isn't needed.
        	if(aCharsRead != null){
        		aCharsRead[0]=0;
        	}
        	
            // No partial conversion: the target is left untouched when it is too small.
            return 0;
        }
        // Single forward pass over the source
        for (int i = 0; i < aSourceLength; i++)
        {
            // 1 byte  - 0xxxxxxx
            // 2 bytes - 110xxxxx 10xxxxxx
            // 3 bytes - 1110xxxx 10xxxxxx 10xxxxxx
            char cInput = aSource[aSourceStartAt+i];
            // ASCII passes through unchanged as one byte.
            if (cInput <= 127)
            {
                aTarget[nByteIndex++] = (byte) cInput;
            }
            else if (cInput <= 2047)
            {
                // Two-byte form. For example, 'ß' (U+00DF) becomes 0xC3 0x9F.
                aTarget[nByteIndex++] = (byte) (((cInput & 0x07C0) >>> 6) | 0xC0);
                aTarget[nByteIndex++] = (byte) ((cInput & 0x003F) | 0x80);
            }
            else if (cInput <= 65535)
            {
                // Perhaps it's in the supplemental range
                if (isHighSurrogate(cInput))
                {
                    // Underflow?
                    if (i+1 == aSourceLength)
                    {
                        // Checked before reading i+1, so the read never goes past the requested
                        // source range.
                        throw new UTFDataFormatException("Low-order surrogate underflow; source character array does not contain sufficent input");
                    }
                    // Validate the pair
                    char cTemp = aSource[aSourceStartAt+i+1];
                    // Example: D801 DC00 gives (0x001 << 10 | 0x000) + 0x10000 = 0x10400, which is
                    // written as F0 90 90 80.
                    if (isValidSurrogatePair(cInput, cTemp))
                    {
                        // --- The high-order surrogate supplies the upper 10 bits
                        int nUnicode = cInput & 0x03FF;
                        nUnicode = nUnicode << 10;
                        // Pull off the low-order surrogate, too
                        int cLower = (int) aSource[aSourceStartAt+i+1];
                        nUnicode |= (cLower & 0x03FF);
                        // 0x10000 is 65536, so add this to get the correct code point offset
                        nUnicode = nUnicode + 65536;
                        // --- Populate the byte array
                        // Byte 1 - 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
                        aTarget[nByteIndex++] = (byte) (((nUnicode & 0x1C0000) >>> 18) | 0xF0);
                        // Byte 2
                        aTarget[nByteIndex++] = (byte) (((nUnicode & 0x03F000) >>> 12) | 0x80);
                        // Byte 3
                        aTarget[nByteIndex++] = (byte) (((nUnicode & 0x000FC0) >>> 6) | 0x80);
                        // Byte 4
                        aTarget[nByteIndex++] = (byte) (256 + ((nUnicode & 0x3F) | 0x80));
                        // Advance over the low-order surrogate
                        i++;
                    }
                    else
                    {
                        // A high surrogate followed by anything outside DC00..DFFF is rejected
                        // rather than encoded.
                        throw new UTFDataFormatException("Invalid char stream; low-order surrogate does not follow a high-order surrogate");
                    }
                }
                // Otherwise, just translate normally
                else
                {
                    // Byte 1 - 1110xxxx
                    aTarget[nByteIndex++] = (byte) (((cInput & 0xF000) >>> 12) | 0xE0);
                    // Byte 2 - 10xxxxxx
                    aTarget[nByteIndex++] = (byte) (((cInput & 0x0FC0) >>> 6) | 0x80);
                    // Byte 3 - 10xxxxxx
                    aTarget[nByteIndex++] = (byte) ((cInput & 0x003F) | 0x80);
                }
            }
        }

        // --- Number of input characters that were consumed
        if (aCharsRead != null)
        {
            // Success always consumes the whole source range.
            aCharsRead[0] = aSourceLength;
        }

        // This is the precomputed total, not a count taken during the loop.
        return nTotal;
    }

    
    /**
     * Encoded length of one char. It returns -1 for a high surrogate so the caller has to look at
     * the next char for the pair.
     */
    private int bytesForChar(char aInput)
    {
        // 1-byte case
        if (aInput <= 127) return 1;
        // 2-byte case
        if (aInput <= 2047) return 2;
        // 3-byte case
        if (aInput <= 65535)
        {
            // Supplemental character case...warn the caller
            if (isHighSurrogate(aInput)) return -1;
            return 3;
        }
        // This should never happen
        return -1;
    }

    
    /**
     * Only U+D800..U+DBFF counts as high; low surrogates return false here.
     */
    @Override
    public boolean isHighSurrogate(char aInput)
    {
        // --- High surrogate range
        //     U+D800..U+DBFF
        return ((aInput >= 0xD800) && (aInput <= 0xDBFF));
    }

    
    /**
     * True only for a high surrogate followed by a low one (DC00..DFFF).
     */
    @Override
    public boolean isValidSurrogatePair(char aHighSurrogate, char aLowSurrogate)
    {
        // --- High surrogate range is 0xD800 through 0xDBFF, low surrogate range
        //     is 0xDC00 through 0xDFFF
        if (isHighSurrogate(aHighSurrogate) &&
            ((aLowSurrogate >= 0xDC00) && (aLowSurrogate <= 0xDFFF)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    
    /**
     * Sizing pass over the same range convert() writes. It throws the same errors for bad
     * surrogates, so a bad input fails before any byte is stored.
     */
    protected int calculateBytesRequiredForStorage(char[] aSource, int aSourceStartAt, int aSourceLength)
        throws UTFDataFormatException
    {
        // The sum
        int nTotal = 0;

        // Bytes required for a particular character
        int nCharSize = 0;

        // Walk the array
        for (int i = 0; i < aSourceLength; i++)
        {
            char c = aSource[aSourceStartAt+i];

            // This is the most likely case, so we will optimize it
            nCharSize = (c <= 127) ? 1 : bytesForChar(c);

            // Perhaps we have a Unicode supplemental character
            if (nCharSize == -1)
            {
                // A high surrogate in the last position has no partner and is an underflow.
                if (i + 1 < aSourceLength)
                {
                    if (isValidSurrogatePair(aSource[aSourceStartAt+i], aSource[aSourceStartAt+i+1]))
                    {
                        // 4 bytes should go into the array
                        nTotal += 4;

                        // Skip over the low-order surrogate
                        i++;
                    }
                    else
                    {
                        throw new UTFDataFormatException("Invalid char stream; low-order surrogate does not follow a high-order surrogate");
                    }
                }
                // Underflow case
                else
                {
                    throw new UTFDataFormatException("Low-order surrogate underflow; source character array does not contain sufficent input");
                }
            }
            // Standard case
            else
            {
                nTotal += nCharSize;
            }
        }

        return nTotal;
    }

    
    /**
     * Self-test: compares convert() output byte-by-byte with String.getBytes("UTF-8"), then checks
     * the writer's output growth.
     */
    public static void main(String[] aArguments)
        throws Exception
    {
        // --- Some test cases...
        String[] sTestCases =
            {
                "A", "ß", "東", "\uD801\uDC00"
            };

        // --- Receives the number of characters read by convert()
        int[] nRead = new int[1];

        // --- Crunch each one
        for (int i=0; i<sTestCases.length; i++)
        {
            System.out.println("Testing with: " + sTestCases[i]);
            // --- Will be set to false if an error occurs
            boolean bPassed = true;

            System.out.println("Using convert()...");
            // --- For just this test case, it is assumed that the length of the input
            //     string does not exceed 256 characters
            char[] cTemp = new char[256];
            // 256 bytes is enough because these test strings are at most a few chars, and each
            // char needs at most 4 bytes.
            byte[] bTemp = new byte[256];
            // --- Populate the character array
            sTestCases[i].getChars(0, sTestCases[i].length(), cTemp, 0);
            int nBytesRead = UTF8StreamUtilsImpl.getInstance().convert(cTemp, 0,
                                                                       sTestCases[i].length(),
                                                                       bTemp, 0, 256,
                                                                       -1, nRead);
            System.out.println(nRead[0] + " characters read into " + nBytesRead + " bytes");

            System.out.println("Now obtaining via Java...");
            byte[] bMaster = sTestCases[i].getBytes("UTF-8");

            // --- Verify array sizes
            if (bMaster.length != nBytesRead)
            {
                System.out.println("ERROR! Different byte array lengths - Pega = " + nBytesRead + ", Java = " + bMaster.length);
                bPassed = false;
            }
            else
            {
                System.out.println("Byte array lengths match");
            }

            // --- Compare each one...
            if (bPassed)
            {
                for (int j=0; j<nBytesRead; j++)
                {
                    if (bTemp[j] == bMaster[j])
                    {
                        System.out.println("Byte " + j + " matches");
                    }
                    else
                    {
                        System.out.println("Mismatch on byte " + j + " - Pega = " + bTemp[j] + ", Java = " + bMaster[j]);
                        bPassed = false;
                    }
                }
            }

            // --- Report!
            if (bPassed)
            {
                System.out.println("Test case passed!");
            }
            else
            {
                System.out.println("FAILED!!!!");
                // Stops at the first failing case with a nonzero exit code.
                System.exit(1 );
            }

            System.out.println();
        }

        // --- Stage 2 - Verify that the writer behaves correctly
        System.out.println("Stage 2 testing...");
        final char[] sSource = new char[]
            {
                'a', 'b', 'c', 'd', 'e', 'f',
                'g', 'h', 'i', 'j', 'k',
                'l', 'm', 'n', 'o', 'p', 'q',
                'r', 's', 't', 'u', 'v',
                'w', 'x', 'y', 'z'
            };

        // --- Each write below adds this many single-byte characters
        int nLength = 7;

        long lExpectedSize = nLength;

        ByteArrayOutputStream baosTemp = new ByteArrayOutputStream();
        // Stage 2: each write below sends seven ASCII chars ('b'..'h'), so after each flush the
        // stream should have grown by exactly seven bytes.
        UTF8OutputStreamWriter utfosw = new UTF8OutputStreamWriterImpl(baosTemp, false);

        for (int i=0; i<Integer.MAX_VALUE; i++)
        {
            System.out.println("iteration " + i + "; length = " + nLength);
            utfosw.write(sSource, 1, 7);
            utfosw.flush();
            if (baosTemp.size() != lExpectedSize)
            {
                System.out.println("HALTED! Sizes do not match; baosTemp = " + baosTemp.size() + ", ex = " + lExpectedSize);
                System.exit(1);
            }
            lExpectedSize = lExpectedSize + nLength;
        }

        utfosw.close();

        System.out.println();
        System.out.println("Test complete.");
    }

}
