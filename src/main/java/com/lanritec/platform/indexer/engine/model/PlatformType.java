/*
 * Lists the platform's property types, each constant carrying a flag for whether it needs a
 * referenced class and its own accept body that calls the one TypeVisitor method of that type.
 * Callers branch on a property's type by passing a visitor to accept. A new constant therefore
 * needs its own visitor method, and every visitor must then handle it. Only the three page types
 * set the flag, and isReferenceNeeded reads it back without any lookup.
 */
package com.lanritec.platform.indexer.engine.model;

/**
 * The type a property has on the platform (its rule's type and mode). Page types need a
 * referenced class: the class of the page(s) they hold.
 */
public enum PlatformType {

    /**
     * Each constant overrides accept with a single call. A constant that called the wrong visit
     * method would route its properties to another type's handling, so each constant must stay
     * paired with exactly one visit method.
     */
    TEXT(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitText(property);
        }
    },
    LITERAL(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitLiteral(property);
        }
    },
    STRING(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitString(property);
        }
    },
    IDENTIFIER(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitIdentifier(property);
        }
    },
    PASSWORD(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitPassword(property);
        }
    },
    TEXT_ENCRYPTED(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitTextEncrypted(property);
        }
    },
    DOUBLE(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitDouble(property);
        }
    },
    NUMBER(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitNumber(property);
        }
    },
    DECIMAL(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitDecimal(property);
        }
    },
    INTEGER(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitInteger(property);
        }
    },
    AMOUNT(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitAmount(property);
        }
    },
    DATE(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitDate(property);
        }
    },
    TIME_OF_DAY(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitTimeOfDay(property);
        }
    },
    DATE_TIME(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitDateTime(property);
        }
    },
    TRUE_FALSE(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitTrueFalse(property);
        }
    },
    STRING_LIST(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitStringList(property);
        }
    },
    STRING_GROUP(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitStringGroup(property);
        }
    },
    /**
     * PAGE, PAGE_LIST and PAGE_GROUP pass true, so isReferenceNeeded returns true for them and for
     * no other constant; properties of these types are the ones that must name the class of the
     * pages they hold.
     */
    PAGE(true) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitPage(property);
        }
    },
    PAGE_LIST(true) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitPageList(property);
        }
    },
    PAGE_GROUP(true) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitPageGroup(property);
        }
    },
    /**
     * INVALID is dispatched like any other type, to visitInvalid, so visitors handle it themselves
     * rather than accept rejecting it; it needs no reference.
     */
    INVALID(false) {
        @Override
        public <R> R accept(TypeVisitor<R> visitor, IndexableProperty property) {
            return visitor.visitInvalid(property);
        }
    };

    /**
     * Set once per constant by the constructor and never changed, so the answer for a type is
     * fixed for the life of the JVM.
     */
    private final boolean referenceNeeded;

    PlatformType(boolean referenceNeeded) {
        this.referenceNeeded = referenceNeeded;
    }

    /**
     * @return whether a property of this type must name the class it refers to
     */
    public boolean isReferenceNeeded() {
        return referenceNeeded;
    }

    /**
     * Calls the visitor's method of this type.
     */
    public abstract <R> R accept(TypeVisitor<R> visitor, IndexableProperty property);
}
