/*
 * Subclasses Jackson's TypeReference so that the full generic type List<String> is still known at
 * runtime when reading partition lists.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * The type that the partitions list of a {@link ProcessingThreadLifecycleMessage} is read as: a list of strings.
 */
class ProcessingThreadLifecycleMessageImmutableListDeserializerClosure extends TypeReference<List<String>> {

    ProcessingThreadLifecycleMessageImmutableListDeserializerClosure(ProcessingThreadLifecycleMessage.ImmutableListDeserializer deserializer) {
    }
}
