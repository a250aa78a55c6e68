/*
 * Command-line tool that strips one pair of matching surrounding quotes from each argument, passes
 * it to PRBootstrapDataSource.encodePassword and prints each result numbered from 1; with no
 * arguments it prints usage text instead.
 */
package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;

public class PassGen
{
	static final private String VERSION = "$Id: PassGen.java 0 2021-04-24 06:44:42Z - $";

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

	public static void main(String[] args)
	{
		System.out.println("Pega password generator");
		if (args.length > 0)
		{
			// Advances only when a line is printed, so the numbers stay consecutive.
			int which = 1;
			for (Object value : args)
			{
				String s = null;
				try
				{
					s = (String)value;

					// strip a matching pair of surrounding quotes from the argument
					if (s.length() > 1)
					{
						char first = s.charAt(0);
						if (first == '\'' || first == '"')
						{
							// Both ends must carry the same quote: 'abc' becomes abc but 'abc" is
							// kept whole; '' becomes the empty string, while a lone ' fails the
							// length check and stays.
							if(s.charAt(0) == s.charAt(s.length()-1))
							{
								s = s.substring(1, s.length()-1);
							}
						}
					}
				}
				catch (ClassCastException e)
				{
					System.out.println("Parameter contained a non-string value - ignored.");
				}

				if(s != null)
				{
					// print it out
					System.out.println(which++ + " '" + PRBootstrapDataSource.encodePassword(s) + "'");
				}
			}
		}
		else
		{
			// Reached only when no arguments are given.
			usage();
		}
	}
}
