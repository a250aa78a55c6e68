/*
 * Creates a view delta that pairs a view with the action to apply.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.lanritec.platform.schemageneration.internal.table.View;

public interface ViewDeltaFactory {

    String VERSION = "$Id:$";

    ViewDelta create(View view, DeltaAction action);
}
