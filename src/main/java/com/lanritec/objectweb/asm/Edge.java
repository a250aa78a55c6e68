package com.lanritec.objectweb.asm;

import org.objectweb.asm.Label;

/**
 * An edge in the control flow graph of a method body. See {@link Label Label}.
 */

class Edge {

    /**
     * Denotes a normal control flow graph edge.
     */

    static final int NORMAL = 0;

    /**
     * Denotes a control flow graph edge corresponding to an exception handler.
     * More precisely any {@link Edge} whose {@link #info} is strictly positive
     * corresponds to an exception handler. The actual value of {@link #info} is
     * the index, in the {@link ClassWriter} type table, of the exception that
     * is handled, or 0 for any exception).
     */

    static final int EXCEPTION = 0x7FFFFFFF;

    /**
     * Information about this control flow graph edge. If
     * {@link ClassWriter#COMPUTE_MAXS} is used, this field is used during
     * {@link Label#addSubroutine} execution to contain the stack size at the
     * end of the basic block from which this edge originates. This size is
     * copied from the {@link Label#outputStackMax} field. If this edge
     * corresponds to a control flow graph edge going from the 'jsr'
     * instruction to the subroutine code, this field contains the basic block
     * id of the subroutine entry block. After execution of {@link * Label#addSubroutine},
     * if this edge is an outgoing edge of a basic block of a subroutine,
     * {@link Label#visitSubroutine} uses this field to find the subroutine
     * where this edge goes (by using this field as a key in the {@link
     * Label#srcAndRefPositions} hash map).
     */

    int info;

    /**
     * The successor block of this control flow graph edge.
     */

    Label successor;

    /**
     * Next edge in the successors list of the block to which this edge belongs.
     * See {@link Label#successors}.
     */

    Edge next;
}
