/*
 * Encrypts each command-line argument and prints the result, one line per argument, in argument
 * order. The system property pega.sitecipherclass, if set, is passed when the crypto instance is
 * built. If that instance reports no site cipher, the portable algorithm is used instead. Any
 * failure while building it is logged and ends the process with status 1.
 */
package com.lanritec.belvarex.exec.internal.util.crypto;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.platform.securitycore.hashing.HashingAlgorithm;

/**
 * Simple command line program to encrypt text using the site cipher from command line.
 * <p>
 * Falls back to the portable algorithm when no site cipher is configured.
 */
public class Encrypt
{
  public static final String VERSION = ModuleVersion.register("$Id: Encrypt.java 0 2019-10-10 14:59:03Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";

  private static final LogHelper oLog = new LogHelper(Encrypt.class);

  public static void
  main(String args[])
  {
    // With no arguments, nothing is built or printed.
    if (args != null && args.length > 0) {
      String privateCipher = System.getProperty("pega.sitecipherclass",null);

      PRCryptoImpl crypt = null;
      IPRCipher altCipher = null;
      try
      {
        crypt = (PRCryptoImpl)PRCryptoImpl.getInstanceForJUnit(false,true, privateCipher, null);
        altCipher = crypt.getSiteCipher();
      }
      catch (Exception e2)
      {
        oLog.error(e2);
        // Exiting here keeps crypt from being null in the loop below.
        System.exit(1);
      }

      int useCipher = altCipher == null ? HashingAlgorithm.PORTABLE_V5.getValue() : HashingAlgorithm.SITE_SPECIFIC.getValue();

      for (int i = 0; i < args.length; i++)
      {
        String cleartext = args[i];
        String encyrpted = crypt.encrypt(useCipher, cleartext);
        System.out.println(encyrpted);
      }
    }
  }
}
