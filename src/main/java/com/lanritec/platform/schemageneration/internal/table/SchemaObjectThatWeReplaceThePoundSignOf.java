package com.lanritec.platform.schemageneration.internal.table;

import java.util.Optional;
import java.util.function.Function;

/**
 * Holds all of the methods required for replacing a pound sign in a schema construct (table, index)
 *
 */
public interface SchemaObjectThatWeReplaceThePoundSignOf<T extends SchemaObjectThatWeReplaceThePoundSignOf<T>> {

    String VERSION = "$Id:$";

    String getName();

    default boolean hasPoundSymbol() {
        return getName().contains("#");
    }

    default boolean hasUnderScore() {
        return getName().contains("_");
    }

    /**
     * Returns this when no rename applies. The unchecked cast relies on T being the implementing
     * type.
     */
    default T normalizePoundSign(Function<String, Optional<T>> getExistingInstanceByName) {
        return normalizePoundSignIfNecessary(getExistingInstanceByName).orElse((T) this);
    }

    default Optional<T> normalizePoundSignIfNecessary(Function<String, Optional<T>> getExistingInstanceByName) {
        // 1) I have a pound sign -- no existing instance has that name, so rename to an underscore
        if (hasPoundSymbol() && !getExistingInstanceByName.apply(getName()).isPresent()) {
            return Optional.of(rename(NameUtils.replacePoundSignWithUnderscore(getName())));

            // 2) I have an underscore -- an existing instance has a pound sign in its place, so rename to a pound sign
        } else if (hasUnderScore()
                && getExistingInstanceByName.apply(NameUtils.replaceUnderscoreWithPoundSign(getName())).isPresent()) {
            return Optional.of(rename(NameUtils.replaceUnderscoreWithPoundSign(getName())));
        }

        return Optional.empty();
    }

    /**
     * Renames the table or index
     *
     * @param newName The new name
     * @return The renamed object
     */
    T rename(String newName);

}
