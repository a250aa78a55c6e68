package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Used when there is attempt to get the parent page for the property reference
 * and the concept of a parent page does not exist.
 */

public class NoSuchParentForReferenceException extends NoSuchReferenceException
{
	public static final String COPYRIGHT = "Copyright (c) 2006  Acme Software Ltd.";
	  public static final String VERSION = ModuleVersion.register("$Id: NoSuchParentForReferenceException.java 0 2019-10-10 14:59:53Z - $");
	  
	  
	  static final long serialVersionUID = 1605070119251920000L;

	  public NoSuchParentForReferenceException()
	  {
	    // This uses the same key as the parent exception's no-argument form, so a caller can't
	    // tell the two apart by message alone.
	    super("NoSuchReference");
	  }

	  public NoSuchParentForReferenceException(String aMessage)
	  {
	    // Unlike the parent's one-argument constructor, this passes the text on as the message
	    // itself, not as a parameter of "NoSuchReference".
	    super(aMessage);
	  }
	
}
