package com.lanritec.belvarex.pub.clipboard.mapping;

/**
 * Determines the direction for the <code>EntityMap</code>.
 *
 *
 */
public enum MappingDirection
{
    /**
     * DESERIALIZE is conversion from a data stream to the clipboard.
     */
    DESERIALIZE,
    /**
     * SERIALIZE is conversion from the clipboard to a data stream.
     */
    SERIALIZE,
    /**
     * BIDIRECTIONAL makes a map apply in both directions.
     */
    BIDIRECTIONAL
}
