package com.lanritec.belvarex.data.ddl.schema.jaxb;

/**
 * A column of type integer.
 */
public class Integer extends Column
{
}
