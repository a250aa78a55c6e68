/*
 * Subclasses Jackson's TypeReference so the type argument Map<String, String> is kept in the
 * superclass signature and can be read at run time despite erasure.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * The type the file storage pulse's settings are read as: a map of setting name to value.
 */
class PRPulseFileStorageProcessorClosure extends TypeReference<Map<String, String>>
{
	PRPulseFileStorageProcessorClosure(PRPulseFileStorageProcessor aProcessor)
	{
	}
}
