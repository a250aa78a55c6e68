package com.lanritec.platform.indexer.engine.configuration;

import com.lanritec.platform.search.toolset.FastEnumLookup;

/**
 * Types of overflow policies supported by indexer
 * 
 */
public enum AttachmentsOverflowPolicy 
{

  /**
   * If the number of attachments reached the attachments limit, no extra attachments will be added.
   */
	REJECT,
	/**
   * If the number of attachments reached the attachments limit, a subset of attachments with their contents will be used in indexing.
   */
	LIMIT
	;
	
 
  /**
   * Converts passed String to AttachmentsOverflowPolicy.
   * If no match is found, defaults to LIMIT.
   * @param name the policy name
   * @return the matching policy, or LIMIT
   */
  public static AttachmentsOverflowPolicy fromString(String name) //NOSONAR
  {
    // Unknown or unmatched names fall back to LIMIT instead of failing, so a misspelled setting
    // silently selects LIMIT.
    return LOOKUP.findOrDefault(name, LIMIT);
  }
  
  /**
   * Keys are the constant names, so "REJECT" matches; whether case or null is tolerated depends on
   * FastEnumLookup.
   */
  private static final FastEnumLookup<String, AttachmentsOverflowPolicy> LOOKUP
    = new FastEnumLookup<>(AttachmentsOverflowPolicy.class, Enum::toString);
   
}
