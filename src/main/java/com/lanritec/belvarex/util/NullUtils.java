package com.lanritec.belvarex.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static null and emptiness checks: the isNullOrEmpty and isEmpty methods return a boolean, and
 * the notX methods throw IllegalArgumentException with the caller's message.
 */
public class NullUtils
{
    public static final String COPYRIGHT = "Copyright (c) 2015 Example Software Inc.";
    public static final String VERSION = "$Id: NullUtils.java 197706 2016-06-14 09:55:22Z AlexMorgan $";

//~ Methods -------------------------------------------------------------------------------------

public static boolean isNullOrEmpty(Integer intObj)
{
    // A null Integer and the value zero both count as empty, so 0 gives true.
    return intObj == null || intObj.intValue() == 0;
}

public static boolean isNull(Object obj)
{
    return obj == null;
}

public static boolean isNullOrEmpty(Map obj)
{
    return obj == null || obj.isEmpty();
}

public static boolean isNullOrEmpty(List obj)
{
    return obj == null || obj.isEmpty();
}

public static boolean isEmpty(List obj)
{
    // Unlike isNullOrEmpty(List), a null list gives false here; only a non-null list with no
    // elements gives true.
    return obj == null ? false : obj.isEmpty();
}
/**
 * This method checks for the empty array.
 *
 * @param	obj  Array to check for empty.
 * @return	true if Array is empty else false.
 */
public static boolean isEmpty(Object[] obj)
{
	// A null array throws NullPointerException here, so callers that may pass null use
	// isNullOrEmpty(Object[]).
	return (obj.length == 0);
}
/**
 * This method checks for the null/empty array.
 *
 * @param	obj  Array to check for null/empty.
 * @return	true if null/Array is empty else false.
 */
public static boolean isNullOrEmpty(Object[] obj)
{
    // The short-circuit on isNull keeps a null array from reaching the length check in isEmpty.
    return isNull(obj) || isEmpty(obj);
}
public static boolean isNullOrEmpty(Set obj)
{
    return obj == null || obj.isEmpty();
}
public static boolean isEmpty(String obj)
{
	// A null string throws NullPointerException; only "" gives true.
	return (obj.length() == 0);
}
public static boolean isNullOrEmpty(String obj)
{
	return isNull(obj) || isEmpty(obj);
}

/**
	 * This method checks for the null object.
	 *
	 * @param	obj			An Object.
	 * @exception	IllegalArgumentException obj should not be null.
	 */
	public  static void notEmpty(Object obj, String exceptionMessage)
	{
		if(isNull(obj))
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}
	
	public  static void notEmpty(Object[] obj, String exceptionMessage)
	{
		if(obj == null || obj.length == 0)
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}
	
	public  static void notEmpty(String obj, String exceptionMessage)
	{
		if(obj == null || obj.length() == 0)
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}
	
	public  static void notEmpty(Set obj, String exceptionMessage)
	{
		if(obj == null || obj.isEmpty())
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}
	
	public  static void notEmpty(List obj, String exceptionMessage)
	{
		if(obj == null || obj.isEmpty())
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}
	
	public  static void notEmpty(Map obj, String exceptionMessage)
	{
		if(obj == null || obj.isEmpty())
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}
	
	public  static void notEmpty(Integer obj, String exceptionMessage)
	{
		// Zero and negative values are both rejected, so only values of 1 or more pass.
		if(obj == null || obj <= 0)
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}
	
	public  static void notNegative(Integer obj, String exceptionMessage)
	{
		// Zero passes here; null and values below zero throw.
		if(obj == null || obj <0)
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}
	
	/**
	 * This method checks for the null object.
	 *
	 * @param	obj			An Object.
	 * @exception	IllegalArgumentException obj should not be null.
	 */
	public  static void notNull(Object obj, String exceptionMessage)
	{
		if(isNull(obj))
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}
	
	/**
	 * This method checks for the zero size.
	 *
	 * @param	obj			An Integer.
	 * @exception	IllegalArgumentException obj should not be zero.
	 */
	public  static void notZero(Integer obj, String exceptionMessage)
	{
		// The Integer is unboxed for the comparison, so a null argument throws
		// NullPointerException, not IllegalArgumentException.
		if(obj == 0)
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}
	
	/**
	 * This method checks that the Integer is null.
	 *
	 * @param	obj			An Integer.
	 * @exception	IllegalArgumentException obj should be null.
	 */
	public  static void isNotEmpty(Integer obj, String exceptionMessage)
	{
		// This throws when the Integer is non-null, so only a null argument passes.
		if(!isNull(obj))
		{
			throw new IllegalArgumentException(exceptionMessage);
		}
	}

}
