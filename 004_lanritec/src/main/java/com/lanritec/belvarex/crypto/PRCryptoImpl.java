package com.lanritec.belvarex.crypto;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.PRRandom;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.Collator;

public class PRCryptoImpl implements com.lanritec.belvarex.pub.crypto.IPRCrypto {
    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software";

    public static final String VERSION = ModuleVersion
            .register("$Id: PRCryptoImpl.java,v 1.12 2007/03/08 19:06:43 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(PRCryptoImpl.class);

    // Internal identifiers for the types of passwords
    public static final int UNKNOWN = -1;
    public static final int ONEWAY = 0;
    public static final int PORTABLE = 1;
    public static final int SITE_SPECIFIC = 2;
    public static final int PORTABLE_V5 = 3;

    private static IPRCrypto gInstance = null;

    private static boolean gShowCapabilitiesOnError = true;

    private final boolean bUseV5OneWayWrapping;

    private final boolean bUseV5Portable;

    private final IPRCipher portableCipher;

    private final IPRCipher siteCipher;


    /**
     * Private constructor, the only time this should be used is within getInstance.
     */
    private PRCryptoImpl() {
        bUseV5OneWayWrapping = Settings.getAsBoolean("crypto/v5oneway", false);
        bUseV5Portable = Settings.getAsBoolean("crypto/v5portable", true);

        IPRCipher defaultCipher = null;
        IPRCipher siteSpecificCipher = null;
        String cipherClassName = null;
        try {
            // Create our BelvaRex default cipher
            try {
                defaultCipher = new PRCipherDefault();
            }
            catch (Exception e) {
                oLog.error("Unable to create default BelvaRex cipher", e);
            }

            // Get the class name for the site-specific crypto
            IPRCipher theCipher = null;
            cipherClassName = Settings.getSetting("crypto/sitecipherclass", null);
            if (cipherClassName != null) {
                Class cipherClass = null;
                try {
                    cipherClass = Class.forName(cipherClassName);
                }
                catch (Exception e) {
                    oLog.error("Unable to load cipher class for site-specific passwords: " + cipherClassName,
                            e);
                }
                try {
                    theCipher = (IPRCipher)cipherClass.newInstance();
                }
                catch (java.lang.InstantiationException e) {
                    oLog.error("No cipher class for site-specific passwords", e);
                }
                catch (java.lang.IllegalAccessException e) {
                    oLog.error("No cipher class for site-specific passwords", e);
                }
            }
            siteSpecificCipher = theCipher;
        }
        catch (Exception e) {
            oLog.error("Unable to initialize cipher", e);
        }
        catch (Error se) {
            oLog.error("Unable to initialize cipher", se);
        }
        finally {
            portableCipher = defaultCipher;
            siteCipher = siteSpecificCipher;
            if (portableCipher == null || (siteCipher == null && cipherClassName != null)) {
                // Log our capabilities, probably will need this for debugging
                if (gShowCapabilitiesOnError) {
                    // cleared before the call so the report is shown only once
                    gShowCapabilitiesOnError = false;
                    JCECapabilities.main(null);
                }
            }
        }
    }


    /**
     * Private constructor, the only time this should be used is within the getInstanceForJUnit.
     * 
     * @param aV5OneWay
     *            use the v5 method of digesting
     * @param aV5Portable
     *            use the v5 method of encrypting portable values
     * @param aSiteCipher
     *            the site-specific crypto to use
     */
    private PRCryptoImpl(final boolean aV5OneWay, final boolean aV5Portable,
            final IPRCipher aSiteCipher) {
        IPRCipher defaultCipher = null;
        try {
            // Create our BelvaRex default cipher
            try {
                defaultCipher = new PRCipherDefault();
            }
            catch (Exception e) {
                oLog.error("Unable to create default BelvaRex cipher", e);
            }
            catch (Error se) {
                oLog.error("Unable to create default BelvaRex cipher", se);
            }
        }
        finally {
            portableCipher = defaultCipher;
            bUseV5OneWayWrapping = aV5OneWay;
            bUseV5Portable = aV5Portable;
            siteCipher = aSiteCipher;
            if (portableCipher == null) {
                // Log our capabilities, probably will need this for debugging
                if (gShowCapabilitiesOnError) {
                    // cleared before the call so the report is shown only once
                    gShowCapabilitiesOnError = false;
                    JCECapabilities.main(null);
                }
            }
        }
    }


    /**
     * Provides the interface for encrypting and decrypting password types.
     * 
     * @return returns instance of IPRCrypto.
     */
    public static final synchronized IPRCrypto getInstance() {
        if (gInstance == null) {
            gInstance = new PRCryptoImpl();
        }

        return (gInstance);
    }


    /**
     * Special method provided solely for JUnit test cases through which the values that are
     * normally pulled out of our Settings class may be passed in.
     * 
     * @param aV5OneWay
     *            use the v5 method of digesting
     * @param aV5Portable
     *            use the v5 method of encrypting portable values
     * @param aSiteCipherClassName
     *            the name of the class to use for site-specific encryption. If not null, an
     *            instance of this class replaces aSiteCipher.
     * @param aSiteCipher
     *            used as the site cipher when aSiteCipherClassName is null.
     * @return returns instance of IPRCrypto
     * @exception Exception
     *                thrown if there is a problem creating the site cipher.
     */
    public static final IPRCrypto getInstanceForJUnit(final boolean aV5OneWay,
            final boolean aV5Portable, final String aSiteCipherClassName,
            IPRCipher aSiteCipher) throws Exception {
        // Get the class name for the site-specific crypto
        if (aSiteCipherClassName != null) {
            try {
                Class theClass = Class.forName(aSiteCipherClassName);
                aSiteCipher = (IPRCipher)theClass.newInstance();
            }
            catch (Exception e) {
                System.err.println("Problem creating site-specific cipher: " + aSiteCipherClassName);
                e.printStackTrace(System.err);
                throw e;
            }
            catch (Error e) {
                System.err.println("Problem creating site-specific cipher: " + aSiteCipherClassName);
                e.printStackTrace(System.err);
                throw e;
            }
            finally {
                if (aSiteCipher == null) {
                    // Log our capabilities, probably will need this for debugging
                    if (gShowCapabilitiesOnError) {
                        // cleared before the call so the report is shown only once
                        gShowCapabilitiesOnError = false;
                        JCECapabilities.main(null);
                    }
                }
            }
        }

        final IPRCrypto theInstance = new PRCryptoImpl(aV5OneWay, aV5Portable, aSiteCipher);
        return theInstance;
    }


    /**
     * Gets the portable cipher of this instance
     * 
     * @return PR default cipher
     */
    public final IPRCipher getPortableCipher() {
        return portableCipher;
    }


    /**
     * Gets the site-specific cipher defined in this instance
     * 
     * @return site cipher
     */
    public final IPRCipher getSiteCipher() {
        return siteCipher;
    }


    /**
     * Passes in the cipher algorithm and key data to the constructor.
     * 
     * @param aAlgorithm
     *            the cipher algorithm
     * @param aKey
     *            key bytes to use with the algorithm
     * @param aKeylen
     *            the key length
     * @param aParams
     *            the provided parameter bytes
     * @return the PRCipherDefault cipher
     */
    public final IPRCipher getCipher(final String aAlgorithm, final byte[] aKey, final int aKeylen,
            final byte[] aParams) {
        return new com.lanritec.belvarex.crypto.PRCipherDefault(aAlgorithm, aKey, aKeylen, aParams);
    }


    /**
     * Wraps a value in the BelvaRex format: the \t{pr} marker followed by the base64 encoding of
     * bytes encrypted with the portable cipher. Before encryption those bytes are a spec byte
     * (type in the high 4 bits, salt length in the low 4 bits), 1 to 6 bytes of random salt and
     * then the input value.
     * 
     * @param aType
     *            type of encryption required.
     * @param aInput
     *            value to be encrypted
     * @return encrypted value.
     */
    private final String formatValue(final int aType, final byte[] aInput) {
        if (portableCipher == null) {
            throw new CryptographicException("formatValue: portable cipher unavailable");
        }

        final Random random = PRRandom.getInstance();

        // number of bytes of random salt, 1 to 6
        int numPad = 0;
        while (numPad == 0) {
            numPad = random.nextInt(7);
        }

        // high 4 bits is the type as passed in, low 4 bits the salt length
        final byte spec = (byte)((aType << 4) + numPad);

        // Add n bytes of random salt
        byte[] salt = new byte[numPad];
        random.nextBytes(salt);

        // 1 byte for spec code, numPad bytes of random salt and the aInput value
        final int len = 1 + numPad + aInput.length;
        final byte[] fullkey = new byte[len];
        fullkey[0] = spec;
        System.arraycopy(salt, 0, fullkey, 1, numPad);
        System.arraycopy(aInput, 0, fullkey, 1 + numPad, aInput.length);

        // Ok, encrypt the value to insure reversibility
        final byte[] wrapped = portableCipher.encrypt(fullkey);
        // Wrap the value in base64
        final String result = StringUtils.concat(0, "\t{pr}", new String(Base64Util.encode(wrapped)));
        return result;
    }


    /**
     * Decodes a value written by formatValue, or recognizes an older \t-prefixed value as
     * one-way (32 hex characters) or portable (base64 characters).
     * 
     * @param aInput
     *            Value to be decrypted
     * @param aType
     *            receives the type in element 0 and the format version in element 1, if present.
     * @return the inner value, or null if the input is not recognized.
     */
    private final byte[] unformatValue(final String aInput, final int[] aType) {
        byte[] result = null;
        int type = UNKNOWN;
        int ver = 0;
        if (aInput != null) {
            if (aInput.startsWith("\t{pr}")) {
                if (portableCipher == null) {
                    throw new CryptographicException("unformatValue: portable cipher unavailable");
                }
                ver = 5;
                final String cryptdata = aInput.substring(5);
                final byte[] wrapped = Base64Util.decode(cryptdata.getBytes());
                final byte[] fullkey = portableCipher.decrypt(wrapped);

                // Extract the encryption type
                type = (fullkey[0] >> 4) & 0xF;

                // Extract the number of bytes of random salt
                final int numPad = fullkey[0] & 0xF;

                // The true length of the original encrypted value
                final int len = fullkey.length - (1 + numPad);
                result = new byte[len];

                // Skip over the random salt, extract the real data for the key
                System.arraycopy(fullkey, 1 + numPad, result, 0, len);
            }
            else if (aInput.startsWith("\t")) {
                ver = 4;
                // check to see if it is (a) just hex or (b) base-64
                int ctype = checkStringChars(aInput);
                if (aInput.length() == 33 && ctype == 0) {
                    type = ONEWAY;
                }
                else if (ctype <= 1) {
                    type = PORTABLE;
                }
                if (type != UNKNOWN) {
                    try {
                        result = aInput.substring(1).getBytes("UTF-8");
                    }
                    catch (final UnsupportedEncodingException ex) {
                    }
                }
            }
        }

        if (aType != null) {
            if (aType.length >= 2) {
                aType[0] = type;
                aType[1] = ver;
            }
            else if (aType.length >= 1) {
                aType[0] = type;
            }
        }

        return result;
    }


    /**
     * Returns 0 if all characters after the first are hex, 1 if they are all Base64 and 2 if the
     * string contains invalid characters or is shorter than 2 characters.
     * 
     * @param aInput
     *            value to test
     * @return the character class of the string.
     */
    private final int checkStringChars(final String aInput) {
        int type = 0; // assume all hex
        final int len = aInput.length();
        if (len < 2) {
            return 2; // invalid because nothing in string
        }

        for (int idx = 1; idx < len; idx++) {
            final int tchar = checkChar(aInput.charAt(idx));
            type = (tchar > type) ? tchar : type;
        }

        return type;
    }


    /**
     * Return the lowest-value type that represents this character
     * 
     * @param ch
     *            character value to be checked.
     * 
     * @return 0 for hex, 1 for Base64 only, 2 for neither.
     */
    private final int checkChar(final int ch) {

        if (ch >= 'A' && ch <= 'Z') {
            return 1; // Not a valid hex character. Is a valid Base64 character.
        }
        if (ch >= 'a' && ch <= 'f') {
            return 0; // valid both hex and base-64
        }
        if (ch >= 'g' && ch <= 'z') {
            return 1; // Not a valid hex character. Is a valid Base64 character.
        }
        if (ch >= '0' && ch <= '9') {
            return 0; // valid in both
        }

        switch (ch) {
            case '+':
            case '/':
            case '\r':
            case '\n':
            case '=':
                return 1; // valid base-64, not in hex
            default:
                break;
        }

        return 2; // not in either set
    }


    /**
     * encryptOneWay
     * 
     * Encrypt the input value using one-way encryption. This consists of converting the input value
     * to a digest value.
     * 
     * @param aInput
     *            value to be encrpted
     * @return one-way encrypted value.
     */
    public final String encryptOneWay(final String aInput) {
        return encrypt(ONEWAY, aInput);
    }


    /**
     * encryptPortable
     * 
     * Encrypt the input value using two-way encryption with the portable cipher, so the value can
     * later be decrypted.
     * 
     * @param aInput
     *            value to be encrpted
     * @return portable encrypted value
     */
    public final String encryptPortable(final String aInput) {
        return encrypt(PORTABLE, aInput);
    }


    /**
     * Encrypt the input value using two-way encryption: site-specific if a site cipher is
     * available, portable otherwise.
     * 
     * @param aInput
     *            is the value to be encrypted
     * @return two-way encrypted value.
     */
    public final String encrypt(final String aInput) {
        final int type = (siteCipher == null) ? PORTABLE : SITE_SPECIFIC;
        return encrypt(type, aInput);
    }


    /**
     * Encrypt data with the site-specific cipher, so that it can be decrypted later. A value that
     * already carries the \t{ps} marker is returned unchanged.
     * 
     * @param aInput
     *            Is the value to be encrypted
     * @return encrypted value.
     */
    public final String encryptPropertyValue(final String aInput) {
        String result = aInput;

        if (!aInput.startsWith("\t{ps}")) {
            if (siteCipher == null) {
                throw new CryptographicException("encryptPropertyValue: No site-specific cipher algorithm");
            }

            byte ba[] = null;
            final String trimmedInput = aInput.trim();

            try {
                ba = siteCipher.encrypt(trimmedInput.getBytes("UTF-8"));
                result = StringUtils.concat(0, "\t{ps}", new String(Base64Util.encode(ba)));
            }
            catch (final UnsupportedEncodingException ex) {
            }
        }

        return result;
    }


    /**
     * Primary routine to encrypt password values. This routine formats the encrypted data with a
     * \t{pr} marker. The exceptions are the older one-way and portable formats, which use a \t
     * marker only.
     * 
     * @param aType
     *            to use for the encryption.
     * @param aInput
     *            The value to be encrypted
     * @return encrypted value.
     */
    public final String encrypt(final int aType, final String aInput) {
        final String trimmedInput = aInput.trim();
        String result = null;
        int type = aType;

        byte[] firstRound = null;
        try {
            switch (type) {
                case ONEWAY:
                    if (bUseV5OneWayWrapping) {
                        firstRound = PRCryptoUtils.digestString(trimmedInput).getBytes("UTF-8");
                        break;
                    }
                    else {
                        final String oneway = PRCryptoUtils.digestString(trimmedInput);
                        return StringUtils.concat(0, "\t", oneway);
                    }
                case PORTABLE:
                case PORTABLE_V5:
                    if (bUseV5Portable || type == PORTABLE_V5) {
                        if (portableCipher == null) {
                            throw new com.lanritec.belvarex.pub.context.CryptographicException(
                                    "encrypt: portable cipher unavailable");
                        }
                        // encrypt and wrap. . .
                        firstRound = portableCipher.encrypt(trimmedInput.getBytes("UTF-8"));
                        type = PORTABLE;
                        break;
                    }
                    else {
                        final String portable = encryptPortableV4(trimmedInput);
                        final String s = StringUtils.concat(0, "\t", portable);
                        return (s);
                    }
                case SITE_SPECIFIC:
                    if (siteCipher == null) {
                        throw new CryptographicException("encrypt: No site-specific cipher algorithm");
                    }
                    firstRound = siteCipher.encrypt(trimmedInput.getBytes("UTF-8"));
                    break;
                default:
                    break;
            }
        }
        catch (final UnsupportedEncodingException ex) {
        }

        result = (firstRound == null) ? null : formatValue(type, firstRound);

        return result;
    }


    /**
     * encryptPortableV4 encrypt a value per the old method: each UTF-8 byte is inverted and the
     * result is base64-encoded.
     * 
     * @param aInput --
     *            string to be obfuscated
     * @return An obfuscated string.
     */
    private final String encryptPortableV4(final String aInput) {
        final String result = "";

        byte[] buffer = null;
        ByteArrayOutputStream baos = null;
        try {
            buffer = aInput.getBytes("UTF-8");

            baos = new ByteArrayOutputStream();
            final OutputStream bos = new BufferedOutputStream(baos);
            final OutputStream encodedStream = Base64Util.encode(bos);
            for (int i = 0; i < buffer.length; ++i) {
                final int b = 255 - buffer[i];
                encodedStream.write(b);
            }

            encodedStream.flush();
            bos.flush();
            final String result2 = baos.toString("UTF-8");
            return result2;
        }
        catch (final Exception e) {
            oLog.error("Exception occurred encoding data", e);
            baos.reset();
        }
        return result;
    }


    /**
     * Decrypts a value produced by one of the encrypt methods.
     * 
     * @param aInput
     *            the value to be decrypted.
     * @return decryped value, or the original value if it cannot be decrypted.
     */
    public final String decrypt(final String aInput) {
        return decrypt(aInput, new int[2]);
    }


    /**
     * decrypt router to proper decrypt method.
     * 
     * @param aInput
     *            input value to be decrypted.
     * @param aType
     *            receives the type and format version; may be null.
     * @return decrypted value. If decryption is not possible, original value will be returned.
     */
    public final String decrypt(final String aInput, final int[] aType) {
        // Setup our return array, this could be null if the caller doesn't care
        int[] checkType = aType;
        if (aType == null) {
            checkType = IntArrayFactory.acquire(2);
        }

        final byte[] innerValue = unformatValue(aInput, checkType);
        final int type = checkType[0];
        final int ver = checkType[1];
        // If we created our own array return to pool
        if (aType == null) {
            IntArrayFactory.release(checkType);
        }
        byte[] decryptValue = null;
        String result = null;
        switch (type) {
            case ONEWAY:
                // one-way values cannot be decrypted, the digest is returned
                decryptValue = innerValue;
                break;
            case PORTABLE:
                if (ver == 5) {
                    if (portableCipher == null) {
                        throw new com.lanritec.belvarex.pub.context.CryptographicException(
                                "decrypt: portable cipher unavailable");
                    }
                    decryptValue = portableCipher.decrypt(innerValue);
                }
                else if (ver == 4) {
                    final String portable = decryptPortableV4(innerValue);
                    return portable;
                }
                break;
            case SITE_SPECIFIC:
                if (siteCipher == null) {
                    throw new CryptographicException("decrypt: No site-specific cipher algorithm");
                }
                decryptValue = siteCipher.decrypt(innerValue);
                break;

            default:
                break;
        }

        try {
            result = decryptValue == null ? aInput : new String(decryptValue, "UTF-8");
        }
        catch (final UnsupportedEncodingException ex) {
        }
        return result;
    }


    /**
     * Test whether two passwords are the same. Two passwords are the same if they decrypt to the
     * same value; when only one of them is one-way, the other's decrypted value is digested
     * before comparing.
     * 
     * @param pw1
     *            first password to test
     * @param pw2
     *            second password to test
     * @return true if the encrypted passwords match.
     */
    public final boolean samePassword(final String pw1, final String pw2) {
        if ((pw1 == null) && (pw2 == null)) {
            return (true);
        }

        if ((pw1 == null) || (pw2 == null)) {
            return (false);
        }

        final int[] checkType = IntArrayFactory.acquire(2);

        unformatValue(pw1, checkType);
        String decrypt1 = decrypt(pw1);
        final int type1 = checkType[0];

        unformatValue(pw2, checkType);
        String decrypt2 = decrypt(pw2);
        final int type2 = checkType[0];

        IntArrayFactory.release(checkType);

        boolean bResult = false;

        if (type1 == type2) {
            bResult = decrypt1.equals(decrypt2);
        }
        else if ((type1 != ONEWAY) && (type2 != ONEWAY)) {
            bResult = decrypt1.equals(decrypt2);
        }
        else {
            // digest the value that is not one-way
            if (type1 == ONEWAY) {
                decrypt2 = decrypt(encrypt(ONEWAY, decrypt2));
            }
            else {
                decrypt1 = decrypt(encrypt(ONEWAY, decrypt1));
            }

            bResult = decrypt1.equals(decrypt2);
        }

        return bResult;
    }


    /**
     * Reverses encryptPortableV4: base64-decodes the input and inverts each byte.
     * 
     * @param aInput
     *            the obfuscated value
     * @return the decoded string, or an empty string on failure
     */
    protected final String decryptPortableV4(final byte[] aInput) {
        String result = "";

        int pos = 0;
        final byte[] sb = ByteArrayFactory.acquire(aInput.length);
        try {
            final InputStream isbuffer = new ByteArrayInputStream(aInput);
            final InputStream is = Base64Util.decode(isbuffer);
            int b;
            while ((b = is.read()) != -1) {
                sb[pos++] = (byte)(255 - b);
            }
            is.close();
            result = new String(sb, 0, pos, "UTF-8");
        }
        catch (final Exception e) {
            oLog.error("Exception occurred decoding data", e);
        }
        return (result);
    }


    /**
     * Decrypts a value produced by encryptPropertyValue.
     * 
     * @param aInput
     *            String to be decrypted.
     * @return decrypted string, if input value carries the \t{ps} marker; otherwise the input.
     */
    public final String decryptPropertyValue(final String aInput) {
        if (siteCipher == null) {
            throw new CryptographicException("encryptPropertyValue: No site-specific cipher algorithm");
        }

        String result = aInput;
        if (aInput.startsWith("\t{ps}")) {
            final String temp = aInput.substring(5);
            final byte ba[] = Base64Util.decode(temp.getBytes());
            try {
                result = new String(siteCipher.decrypt(ba), "UTF-8");
            }
            catch (final UnsupportedEncodingException ex) {
            }
        }
        return result;
    }


    /**
     * Shortcut method to run this class from the command line for experimentation.
     * 
     * @param args
     *            command line arguments. Currently, ignored.
     * @throws IOException
     *             on I/O issues.
     */
    public static void main(final String[] args) throws IOException {
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        // get encryption type
        int useType = UNKNOWN;
        final String type = inputString(in, "Encryption type", "oneway");
        if ("oneway".equalsIgnoreCase(type)) {
            useType = ONEWAY;
        }
        else if ("portable".equalsIgnoreCase(type)) {
            useType = PORTABLE;
        }
        else if ("site".equalsIgnoreCase(type)) {
            useType = SITE_SPECIFIC;
        }
        else {
            System.err.println("Use oneway, portable or site");
            return;
        }

        final PRCryptoImpl ci = (PRCryptoImpl)PRCryptoImpl.getInstance();
        while (true) {
            final String cleartext = inputString(in, "cleartext", null);
            if (cleartext == null) {
                break;
            }
            System.out.println(cleartext);

            final String testencrypt = ci.encrypt(useType, cleartext);
            for (int idx = 0; idx < 10; idx++) {
                final String encrypt = ci.encrypt(useType, cleartext);
                final String decrypt = ci.decrypt(encrypt);

                if (useType != ONEWAY) {
                    if (!cleartext.equals(decrypt)) {
                        System.out.println("!!! round-trip failure");
                    }
                }

                if (!ci.samePassword(testencrypt, encrypt)) {
                    System.out.println("!!! samePassword failure");
                }

                System.out.println(encrypt + "\t\t->\t" + decrypt);
            }
        }
    }


    /**
     * inputString
     * 
     * Not particularly fault-tolerant
     * 
     * @param in
     *            the BufferedReader
     * @param prompt
     *            the request string output
     * @param defaultValue
     *            the default value for this entry, used if nothing is entered
     * @return the string entered or defaultValue if nothing entered
     * @throws IOException
     *             on I/O issues.
     */
    private static String inputString(final BufferedReader in, final String prompt,
            final String defaultValue) throws IOException {
        System.out.print(prompt);
        System.out.print(" [");
        System.out.print(defaultValue);
        System.out.println("] : ");
        System.out.flush();

        String value = null;
        value = in.readLine();
        if (value == null || Collator.getInstance().compare(value, "") == 0) {
            value = defaultValue;
        }
        return value;
    }

}
