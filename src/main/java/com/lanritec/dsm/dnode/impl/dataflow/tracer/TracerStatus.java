/*
 * A plain enum with two constants, GOOD before FAIL, and no members.
 */
package com.lanritec.dsm.dnode.impl.dataflow.tracer;

/**
 * The status that a data flow trace event shows for its step, by name.
 */
enum TracerStatus {
    GOOD,
    FAIL
}
