package com.lanritec.belvarex.priv.runtime;

/**
 * The grid filter helpers, as IGridUtilities.getGridFilterUtilities hands them out. No caller
 * uses any operation of it yet.
 */
public interface IGridFilterUtilities
{
}
