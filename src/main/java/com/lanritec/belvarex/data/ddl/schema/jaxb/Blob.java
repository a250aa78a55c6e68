package com.lanritec.belvarex.data.ddl.schema.jaxb;

/**
 * A column of type blob.
 */
public class Blob extends Column
{
}
