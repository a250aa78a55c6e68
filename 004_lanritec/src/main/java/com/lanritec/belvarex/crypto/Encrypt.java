package com.lanritec.belvarex.crypto;

import com.lanritec.belvarex.pub.crypto.IPRCipher;

/**
 * This class implements a simple command line encryption utility.
 * All args are encrypted and the results output.
 */
public class Encrypt
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Acme Software Ltd.";
  public static final String VERSION = "$Id: Encrypt.java,v 1.1 2006/07/07 20:39:08 jdoe Exp $";

  public static void main(String[] args)
  {
    if (args != null && args.length > 0)
    {
      // The system property may name a site cipher class; when it is unset, null is passed on and
      // the site cipher lookup may come back null.
      String privateCipher = System.getProperty("pega.sitecipherclass", null); 

      PRCryptoImpl crypt = null;
      IPRCipher altCipher = null;
      try
      {
        crypt = (PRCryptoImpl)PRCryptoImpl.getInstanceForJUnit(false, true, privateCipher, null);
        altCipher = crypt.getSiteCipher();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // Exiting here keeps the loop below from running with a null crypt.
        System.exit(1);
      }

      // use the site cipher (2) when one is configured, otherwise the default one (3)
      int useCipher = altCipher == null ? 3 : 2;

      // Each argument is encrypted on its own and printed on its own line, in argument order.
      for (int i = 0; i < args.length; i++)
      {
        String cleartext = args[i];
        String encyrpted = crypt.encrypt(useCipher, cleartext);
        System.out.println(encyrpted);
      }
    }
  }
}
