package com.lanritec.belvarex.generation.internal.stream.actions;

import com.lanritec.belvarex.priv.runtime.IUIAction.ActionType;

import java.util.List;

/**
 * IUIComponentActions interface specifies the
 * operations required by its implementation.
 *
 */

public interface IUIComponentActions {

    /**
     * Supplies the list of implicit action types a UI component needs.
     */
    String VERSION = "$Id:$";

    /**
     *
     * @return List<ActionType>
     */
    List<ActionType> getImplicitActions();

}
