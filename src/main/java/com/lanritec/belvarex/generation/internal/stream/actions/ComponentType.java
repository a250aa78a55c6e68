package com.lanritec.belvarex.generation.internal.stream.actions;

/**
 * ComponentType defines all the possible UI component types
 *
 *
 */

public enum ComponentType {
    /**
     * Layout kinds told apart by the layout's pySectionBody structure.
     */
    GRID, DYNAMIC_LAYOUT, RDL;

}
