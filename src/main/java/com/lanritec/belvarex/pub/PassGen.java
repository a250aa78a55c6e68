/*
 * Command-line tool that prints an encoded form of each argument, produced by
 * PRBootstrapDataSource.encodePassword and numbered from 1. Before encoding, one pair of matching
 * outer quotes is removed from each argument. With no arguments it prints usage text instead.
 */
package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;

/**
 * Generates encoded passwords
 */
public class PassGen
{
  /**
   * Version serial 
   */
  private static final String VERSION = "$Id: PassGen.java 0 2024-03-15 20:42:07Z - $";

  /**
   * Show usage
   */
  static void usage()
  {
    System.out.println();
    System.out.println("usage: <password>...");
    System.out.println("Provide the cleartext of the desired password(s)");
    System.out.println("and this will return the encrypted values in a list.");
    System.out.println();
    System.out.println("note: if passwords contain spaces you will need to properly quote them.");
    System.out.println("\tthe quotes are not considered part of the password.");
  }

  /**
   * Entry point
   *
   * @param args command line arguments
   */
  public static void main(String args[])
  {
    System.out.println("Pega password generator");
    if (args.length > 0)
    {
      // Output counter, advanced only when a password is actually printed.
      int which = 1;
      for (Object value : args) 
      {
    	  String password = null;
          try 
    	  {
            password = (String) value;
            // Empty strings map to char 0, so the quote test fails without calling charAt on an
            // empty string.
            char first = password.isEmpty() ? 0 : password.charAt(0);
            // Strips only when the first and last chars are the same quote: 'ab' becomes ab, ''
            // becomes empty, while a lone ' or 'ab" stays unchanged.
            if ((first == '\'' || first == '\"')
                  && password.length() > 1
                  && password.charAt(0) == password.charAt(password.length()-1)) 
          	{
              password = password.substring(1, password.length()-1);
            }
    	  }
    	  catch (ClassCastException oops)
    	  {
    		  System.out.println("Parameter contained a non-string value - ignored.");
    	  }
          // Null only if the cast failed, so such arguments print nothing and consume no number.
          if (password != null) 
          {
            System.out.println((which++)+" '"+PRBootstrapDataSource.encodePassword(password)+"'");
          }          
      }
   }
    else
    {
      usage(); 
    }
  }
  
}
