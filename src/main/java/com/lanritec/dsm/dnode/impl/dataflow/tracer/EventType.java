/*
 * A plain enum with no fields or methods, declared in the order Begin, End, Fail.
 */
package com.lanritec.dsm.dnode.impl.dataflow.tracer;

/**
 * The moments of a data flow, or of one of its stages, that the tracer shows: its begin, its end and its failure.
 * The name is the last word of the trace event's name.
 */
enum EventType {
    Begin,
    End,
    Fail
}
