/*
 * Turns a view and the action decided for it into DDL statements built by ViewRenderer. On ALTER
 * it chooses between one replace statement and a drop followed by a create, according to the
 * view's platform. The view and the action come from the caller through an assisted-inject
 * factory, while the renderer comes from the injector. The object keeps all three unchanged, so
 * getDDL may be called again with other maps.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.google.inject.assistedinject.Assisted;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.ExceptionHelper;
import com.lanritec.platform.schemageneration.internal.GenericCastHelper;
import com.lanritec.platform.schemageneration.internal.renderer.ViewRenderer;
import com.lanritec.platform.schemageneration.internal.table.View;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The change of a view: create it, replace its definition, drop it, or nothing. Where the platform
 * cannot replace a view in place, an altered view is dropped and created again.
 */
public class ViewDelta implements TableDelta {

    private final View view;
    private final DeltaAction action;
    private final ViewRenderer viewRenderer;

    @Inject
    public ViewDelta(@Assisted View view, @Assisted DeltaAction action, ViewRenderer viewRenderer) {
        this.view = view;
        this.action = action;
        this.viewRenderer = viewRenderer;
    }

    public View getView() {
        return view;
    }

    public DeltaAction getAction() {
        return action;
    }

    @Override
    public List<IDDLExecutionWrapper> getDDL(DBInfoMap dbInfoMap, MultiTenantPolicy mtPolicy,
            Map<String, TargetDatabaseTable> permanentTableNameMapping) throws SchemaGenerationException {
        // Every branch runs inside ExceptionHelper.wrapRuntimeExceptions, and the renderer's lists
        // pass through GenericCastHelper.upcastList to fit the declared
        // List<IDDLExecutionWrapper>.
        return ExceptionHelper.wrapRuntimeExceptions(() -> {
            switch (action) {
                case CREATE:
                    return GenericCastHelper.upcastList(viewRenderer.getCreateDDL(view, dbInfoMap, permanentTableNameMapping));
                case DROP:
                    return Collections.<IDDLExecutionWrapper>singletonList(viewRenderer.getDropDLL(view, dbInfoMap));
                case ALTER:
                    // The platform comes from the DBInfo of the view's own database name, so one
                    // DBInfoMap can serve views of several databases, each getting its platform's
                    // form.
                    DBInfo targetDBInfo = dbInfoMap.getInfoForDB(view.getDatabaseName());
                    if (targetDBInfo.getPlatform().isCreateOrReplaceViewSupported(targetDBInfo)) {
                        return GenericCastHelper.upcastList(viewRenderer.getAlterDDL(view, dbInfoMap, permanentTableNameMapping));
                    }
                    // Without create-or-replace the drop must come first, because creating a view
                    // whose name is still in use would fail.
                    List<IDDLExecutionWrapper> ddl = new ArrayList<>();
                    ddl.add(viewRenderer.getDropDLL(view, dbInfoMap));
                    ddl.addAll(viewRenderer.getCreateDDL(view, dbInfoMap, permanentTableNameMapping));
                    return ddl;
                default:
                    // Any other action yields no statements.
                    return Collections.<IDDLExecutionWrapper>emptyList();
            }
        });
    }

    @Override
    public String toString() {
        return "ViewDelta{" + action + ", " + view.getName() + '}';
    }
}
