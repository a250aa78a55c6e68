package com.lanritec.belvarex.data.ddl.schema.jaxb;

/**
 * A column of type date.
 */
public class Date extends Column
{
}
