package com.lanritec.belvarex.generation.external;

/**
 * Statistics of one rule assembly, returned by PRGenProvider.assembleRuleForSA; no caller reads it yet.
 */
public interface AssemblyStatCollector
{
}
