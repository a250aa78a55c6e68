package com.lanritec.belvarex.data.ddl.schema.jaxb;

/**
 * A column of type timestamp.
 */
public class Timestamp extends Column
{
}
