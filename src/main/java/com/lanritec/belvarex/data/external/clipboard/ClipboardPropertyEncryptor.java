package com.lanritec.belvarex.data.external.clipboard;

/**
 * What encrypts the value of a scalar clipboard property (ClipboardPropertyAPI.encrypt).
 */
public interface ClipboardPropertyEncryptor
{
    /**
     * Returns the encrypted form of the property's string value.
     */
    String encrypt(String aValue);
}
