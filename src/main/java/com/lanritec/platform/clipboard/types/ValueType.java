/*
 * Classifies clipboard property modes as page, scalar, scalar list, page list or unknown. getType
 * accepts several mode characters per kind, while getMode returns one canonical character, and
 * getType(t.getMode()) gives back t for every constant.
 */
package com.lanritec.platform.clipboard.types;

public enum ValueType {
    PAGE('S'),  
    SCALAR('s'), 
    SCALARLIST('l'), 
    PAGELIST('L'), 
    UNKNOWN('?');

    private char mode;

    private ValueType(char aMode) {
        mode = aMode;
    }

    public char getMode() {
        return mode;
    }

    public static ValueType getType(char mode) {
        switch (mode) {
        case 's':
        case 'J':    //java property
            return SCALAR;
        case 'l':
        case 'o':
            return SCALARLIST;
        case 'g':
        case 'S':
        case 'O':
        case 'G':
            return PAGE;
        case 'L':
            return PAGELIST;
        }
        return UNKNOWN;      
    }
}
