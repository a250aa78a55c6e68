package com.lanritec.belvarex.pub.clipboard.mapping;

/**
 * Defines the JSON element types for mapping from and to JSON.
 *
 *
 */
public enum ElementType
{
   /**
    * JSON values are unique, and mapped from a top level property name, or top level JSON object.
    */
   CURRENT
}
