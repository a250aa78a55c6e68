/*
 * A checked exception that carries only a message; PrddlDom throws it whenever a name is already
 * taken.
 */
package com.lanritec.belvarex.data.ddl;

/**
 * A schema object (table, column, index) that a change would create already exists; the
 * counterpart of UndefinedObjectException.
 */
public final class DuplicateObjectException extends Exception
{
  static final long serialVersionUID = 160507011920001L;

  public DuplicateObjectException(String aMsg)
  {
    super(aMsg);
  }
}
