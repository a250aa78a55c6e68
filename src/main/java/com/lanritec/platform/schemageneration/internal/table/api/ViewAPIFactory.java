/*
 * Assisted-inject factory: the caller supplies the View, and the injector supplies the rest.
 */
package com.lanritec.platform.schemageneration.internal.table.api;

import com.lanritec.platform.schemageneration.internal.table.View;

public interface ViewAPIFactory
{
    @SuppressWarnings("unused")
    String VERSION = "$Id:$";

    ViewAPI create(View aView);
}
