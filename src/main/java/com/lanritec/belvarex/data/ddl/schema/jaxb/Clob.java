package com.lanritec.belvarex.data.ddl.schema.jaxb;

/**
 * A column of type clob.
 */
public class Clob extends Column
{
}
