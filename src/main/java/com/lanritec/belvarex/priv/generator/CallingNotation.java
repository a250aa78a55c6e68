/*
 * Three ways a call can be written: fully, library, or not qualified.
 */
package com.lanritec.belvarex.priv.generator;

public enum CallingNotation
{
   FULLY_QUALIFIED,
   LIBRARY_QUALIFIED,
   UNQUALIFIED;
}
