package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;

public class PassGen
{
    public static final String VERSION =
        "$Id: PassGen.java 0 2019-10-10 14:58:19Z - $";

//----------------- main and related methods -----------------------------
    static void usage()
    {
        System.out.println();
        System.out.println("usage: <password>...");
        System.out.println(
            "Provide the cleartext of the desired password(s)");
        System.out.println("and this will return the encrypted values in a list.");
        System.out.println();
        System.out.println(
            "note: if passwords contain spaces you will need to properly quote them.");
        System.out.println(
            "\tthe quotes are not considered part of the password.");
    }

    /**
     * Utility method to process command line arguments
     * 
     * @param ino
     *            invocation args - all string passwords desired in encrypted form
     *            if no arguments are supplied, usage is printed.
     */
    public static void main(String[] ino)
    {
        System.out.println("Examplesoft password generator");
        // With no arguments only the banner and usage text are printed.
        if (ino.length > 0)
        {
            // iterate and print each encoded string.
            int which = 1;                                //count the number of strings successfully processed
            // String[] elements are always strings, so the cast below cannot fail and the catch
            // branch is never reached.
            for (Object obj : ino)
            {
                String s = null;
                try
                {
                    s = (String) obj;
                    //remove the quotes if supplied
                    if (s.length() > 1)
                    {
                        char first = s.charAt(0);
                        if ((first == '\'' || first == '\"')
                            && (s.charAt(0) == s.charAt(s.length() - 1)))
                        {
                            s = s.substring(1, s.length() - 1);
                        }
                    }
                }
                catch (ClassCastException cce)
                {
                    System.out.println("Parameter contained a non-string value - ignored.");
                }

                // quick and dirty protection against non strings.
                if (s != null)
                {
                    // Numbering starts at 1 and increases only for printed entries, so the output
                    // matches the argument order.
                    System.out.println(
                        (which++) + " '" + PRBootstrapDataSource.encodePassword(s) + "'");
                }

            }
        }
        else
            usage();
    }
}
