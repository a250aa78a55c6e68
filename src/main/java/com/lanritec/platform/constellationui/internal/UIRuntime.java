/*
 * Implements IUIRuntime with five getViewData overloads, getViewDataAsObject, and the shell,
 * routing, actions and data methods, none of them holding state. Each throws
 * UnsupportedOperationException naming the class and method. All five getViewData overloads share
 * one message, so telling which one was called needs the stack trace, not the text.
 */
package com.lanritec.platform.constellationui.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.constellationui.IResponseOption;
import com.lanritec.platform.constellationui.IUIRuntime;
import java.util.List;

/**
 * View metadata, routing and data of the Constellation UI as JSON.
 * It is handed out by ConstellationUIImpl (UIEngine.getConstellationUINewRuntime(), through which the
 * integration engine's show-page automation asks for view data); what its methods do was not
 * shipped in any part, so each one throws UnsupportedOperationException.
 */
public class UIRuntime implements IUIRuntime {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public String getViewData(String viewClassName, String viewName) {
        throw new UnsupportedOperationException("UIRuntime.getViewData: not shipped");
    }

    @Override
    public String getViewData(String viewClassName, String viewName, boolean replaceRefs) {
        throw new UnsupportedOperationException("UIRuntime.getViewData: not shipped");
    }

    @Override
    public String getViewData(String[] viewNames, String viewClassName) {
        throw new UnsupportedOperationException("UIRuntime.getViewData: not shipped");
    }

    @Override
    public String getViewData(String[] viewNames, String viewClassName, boolean replaceRefs) {
        throw new UnsupportedOperationException("UIRuntime.getViewData: not shipped");
    }

    /**
     * Here the class name comes first and viewNames is a single String, whereas the array
     * overloads above take the names first.
     */
    @Override
    public String getViewData(String viewClassName, String viewNames, boolean replaceRefs, JsonArray properties) {
        throw new UnsupportedOperationException("UIRuntime.getViewData: not shipped");
    }

    /**
     * Takes the same parameters as the overload above but is typed to return a JsonObject; it
     * throws with its own method name in the message.
     */
    @Override
    public JsonObject getViewDataAsObject(String viewClassName, String viewNames, boolean replaceRefs, JsonArray properties) {
        throw new UnsupportedOperationException("UIRuntime.getViewDataAsObject: not shipped");
    }

    @Override
    public String getBootstrapShell() {
        throw new UnsupportedOperationException("UIRuntime.getBootstrapShell: not shipped");
    }

    @Override
    public String getRoutingTable() {
        throw new UnsupportedOperationException("UIRuntime.getRoutingTable: not shipped");
    }

    @Override
    public String getActionsTargetModel() {
        throw new UnsupportedOperationException("UIRuntime.getActionsTargetModel: not shipped");
    }

    @Override
    public String getData(List<IResponseOption> options) {
        throw new UnsupportedOperationException("UIRuntime.getData: not shipped");
    }

    /**
     * Because newResponseOption throws, a list of options for getData cannot be built through this
     * class, and getData throws in any case.
     */
    @Override
    public IResponseOption newResponseOption() {
        throw new UnsupportedOperationException("UIRuntime.newResponseOption: not shipped");
    }
}
