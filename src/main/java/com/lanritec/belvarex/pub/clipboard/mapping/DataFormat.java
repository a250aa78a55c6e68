package com.lanritec.belvarex.pub.clipboard.mapping;

/**
 * Supported data formats for Data Stream Mapping.
 * <p>
 *
 * @see ClipboardDataStreamMapper
 *
 */
public enum DataFormat {
   /**
    * This is the only format, so a mapper factory given a DataFormat can only be asked for JSON.
    */
   JSON
}
