/*
 * Prints a ready-to-paste serialVersionUID declaration for the class named by the first argument.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ObjectStreamClass;

/**
 * Print the serialVersionUID for specified class.
 */
public class Serialver
{
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: Serialver.java,v 1.2 2006/04/26 21:10:43 rroe Exp $");

	static String resolveClass(String classname) throws ClassNotFoundException {
		Class cl = Class.forName(classname);
		ObjectStreamClass desc = ObjectStreamClass.lookup(cl);
		// ObjectStreamClass.lookup returns null for a class that is not Serializable, and main
		// then prints "null".
		if (desc != null) {
			return "private static final long serialVersionUID = "+desc.getSerialVersionUID()+"L;";
		}
		return null;
	}
	
	public static void main(String[] args) {
		try {
			System.out.println(resolveClass(args[0]));
		} catch (Exception e) {
			// A missing argument or an unknown class name ends here, and the exception is printed.
			System.out.println(e);
		}
	}
}
