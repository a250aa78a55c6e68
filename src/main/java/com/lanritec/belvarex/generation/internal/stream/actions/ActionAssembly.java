/*
 * Walks a section's clipboard page tree depth first and, for each grid, repeating dynamic layout,
 * recognised control cell or explicit pyBehaviors list it finds, emits the matching UI actions'
 * generated code through the FirstUseAssembler taken from the pyGenJava page. Layout-level actions
 * come from the IUIComponentActions helpers or from inline lists, and each action type is turned
 * into an assembly-time UI action by the UI engine, which writes its own code. doAssembly must run
 * before anything else, because it creates the layout and action reference sets and emits the
 * shared config declaration. Until then getActionSet returns null.
 */
package com.lanritec.belvarex.generation.internal.stream.actions;

import com.lanritec.belvarex.generation.internal.stream.IUIComponentAssembly;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IUIAction.ActionType;
import com.lanritec.belvarex.priv.runtime.IUIActionAssemblytime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ActionAssembly implements IUIComponentAssembly {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ActionAssembly.class);
    /**
     * Root page of the section being assembled. It is also handed to the per-component action
     * helpers.
     */
    private ClipboardPage sectionPage;
    /**
     * Output sink for generated Java. Every emitted action writes through it.
     */
    private FirstUseAssembler assembler;
    /**
     * Must be a PegaAPI at runtime, because the UI engine is reached by casting it. Any other
     * PublicAPI implementation fails with a ClassCastException when the first action is emitted.
     */
    private PublicAPI tools;
    /**
     * References of every component that was recognised and recorded. As a HashSet, a reference
     * seen twice is stored once.
     */
    private Set<String> layoutSet;
    /**
     * References of the pyBehaviors lists whose explicit actions were emitted.
     */
    private Set<String> actionSet;
    private static final String SHOWMENU_ACTION = "showMenu";
    private static final String ACTION_API = "pyActionAPI";
    private static final String DATA_SOURCE = "pyDataSource";

    /**
     * The assembler is looked up from the "pyFUAInstance" object of pyGenJava. When pyGenJava is
     * null, the field stays unset.
     */
    public ActionAssembly(ClipboardPage sectionPage, ClipboardPage pyGenJava, PublicAPI aPublicAPI) {
        this.sectionPage = sectionPage;
        if (pyGenJava != null) {
            this.assembler = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
        }
        this.tools = aPublicAPI;
    }

    public String doAssembly() {
        layoutSet = new HashSet<>();
        actionSet = new HashSet<>();
        // Written once into the generated code, before any action emits anything. The method's
        // output goes only through the assembler, which is why it returns null.
        assembler.emitln("Map<String, String> config;");
        getActions(sectionPage);
        return null;
    }

    /**
     * Maps a cell's pyFormat value to a control kind, so that recordComponent can pick the
     * implicit actions to emit. Formats it does not know map to UNKONWN_CONTROL, which is ignored.
     */
    public enum ControlType {
        PXMENU("pxMenu"), DROPDOWN("pxDropdown"), AUTOCOMPLETE("pxAutocomplete"), MULTISELECT("pxMultiSelect"),
        ANYPICKER("pxAnyPicker"), RICH_TEXT_EDITOR("pxRichTextEditor"), IMAGE_PICKER(
                "ImagePicker"), OPENRULE_ADVANCED(
                        "OpenRuleAdvanced"), ACTIONBUTTON("pzActionButton"), UNKONWN_CONTROL("");

        private String controlFormat;

        ControlType(String format) {
            this.controlFormat = format;
        }

        /**
         * The comparison ignores case, so "PXDROPDOWN" yields DROPDOWN. Blank input returns
         * UNKONWN_CONTROL before the loop runs, so its empty format is never matched against a
         * real value.
         */
        public static ControlType getControlType(String format) {
            if (StringUtils.isBlank(format)) {
                return UNKONWN_CONTROL;
            }
            for (ControlType type : ControlType.values()) {
                if (type.controlFormat.equalsIgnoreCase(format)) {
                    return type;
                }
            }
            return UNKONWN_CONTROL;
        }

        public String toString() {
            return controlFormat;
        }

    }

    /**
     * Decides, from the last property segment of the reference, whether the entry is a layout in
     * pySections or a control in pyCells, then records it and emits its implicit actions. Anything
     * else is skipped without recording.
     */
    private void recordComponent(ClipboardProperty pageProperty) {

        if (pageProperty == null) {
            return;
        }
        String reference = pageProperty.getReference();
        // The entry must end in an indexed segment. For "X.pySections(1).pyCells(3)", the last '.'
        // comes before the last '(', so it passes, whereas a reference with no '(' or one ending
        // in a plain property is skipped.
        if (reference.lastIndexOf('(') == -1 || reference.lastIndexOf('.') == -1
                || reference.lastIndexOf('.') > reference.lastIndexOf('(')) {
            return;
        }
        // last property name of the reference including the leading dot and opening parenthesis
        String name = reference.substring(reference.lastIndexOf('.'), reference.lastIndexOf('(') + 1);
        if (".pySections(".equals(name)) {

            // Only GRID and RDL are handled. DYNAMIC_LAYOUT, and a null result for any other body,
            // leave the layout unrecorded and emit nothing.
            ComponentType layoutType = getComponentType(pageProperty.getPageValue());
            if (layoutType != null) {
                switch (layoutType) {
                case GRID:
                    recordLayout(pageProperty);
                    processActions(new TableActions(pageProperty.getPageValue(), sectionPage).getImplicitActions(),
                            pageProperty.getPageValue());
                    break;
                case RDL:
                    recordLayout(pageProperty);
                    processActions(
                            new RepeatingDynamicLayoutActions(pageProperty.getPageValue(), sectionPage)
                                    .getImplicitActions(),
                            pageProperty.getPageValue());
                    break;
                default:
                    return;
                }
            }
        } else if (".pyCells(".equals(name)) {
            String format = pageProperty.getPageValue().getStringIfPresent("pyFormat");
            ControlType controlType = ControlType.getControlType(format);
            switch (controlType) {
            case DROPDOWN:
                recordLayout(pageProperty);
                List<ActionType> ddActions = new ArrayList<ActionType>();
                // Only a "deferload" or "lazyload" mode (case ignored) adds DROPDOWNDEFERLOAD.
                // Otherwise an empty list is processed, yet the dropdown is still recorded.
                String loadMode = pageProperty.getPageValue().getString(".pyModes(1).pyListDataSource.pyListLoadMode");
                if ("deferload".equalsIgnoreCase(loadMode) || "lazyload".equalsIgnoreCase(loadMode)) {
                    ddActions.add(ActionType.DROPDOWNDEFERLOAD);
                }
                processActions(ddActions, pageProperty.getPageValue());
                break;
            case MULTISELECT:
                recordLayout(pageProperty);
                List<ActionType> msActions = new ArrayList<ActionType>();
                // The same MULTISELECTIMPLICIT action is used for both multiselect and anypicker
                // cells.
                msActions.add(ActionType.MULTISELECTIMPLICIT);
                processActions(msActions, pageProperty.getPageValue());
                break;
            case ANYPICKER:
                recordLayout(pageProperty);
                List<ActionType> apActions = new ArrayList<ActionType>();
                apActions.add(ActionType.MULTISELECTIMPLICIT);
                processActions(apActions, pageProperty.getPageValue());
                break;
            case PXMENU:
                recordLayout(pageProperty);
                // A menu emits against the showMenu action page, not the cell page. The cell's
                // navigation is first copied into that page's pyActionAPI.pyDataSource. With blank
                // navigation, the menu is recorded but nothing is emitted.
                ClipboardPage actionPage = ((PegaAPI) tools).getUIEngine().getUIActionPage(SHOWMENU_ACTION);
                String dataSource = pageProperty.getPageValue().getStringIfPresent(".pyModes(2).pyNavigation");
                if (StringUtils.isNotBlank(dataSource)) {
                    actionPage.getPage(ACTION_API).putString(DATA_SOURCE, dataSource);
                    processActions(new MenuActions(pageProperty.getPageValue()).getImplicitActions(), actionPage);
                }
                break;
            case AUTOCOMPLETE:
                recordLayout(pageProperty);
                List<ActionType> acActions = new ArrayList<ActionType>();
                // AUTOCOMPLETELIST is added when any one of the three mode flags is "true".
                // AUTOCOMPLETE_ADDITIONAL_PROP is always appended, so a combo-box cell yields
                // [AUTOCOMPLETELIST, AUTOCOMPLETE_ADDITIONAL_PROP] in that order.
                if ("true".equalsIgnoreCase(
                        pageProperty.getPageValue().getString(".pyModes(1).pyLightWeightAutoComplete"))
                        || "true".equalsIgnoreCase(
                                pageProperty.getPageValue().getString(".pyModes(1).pyDisplayAsComboBox"))
                        || "true".equalsIgnoreCase(
                                pageProperty.getPageValue().getString(".pyModes(1).pyDisplayFullScreen"))) {
                    acActions.add(ActionType.AUTOCOMPLETELIST);
                }
                acActions.add(ActionType.AUTOCOMPLETE_ADDITIONAL_PROP);
                processActions(acActions, pageProperty.getPageValue());
                break;
            case RICH_TEXT_EDITOR:
                recordLayout(pageProperty);
                processActions(
                        new RTEActions(pageProperty.getPageValue(), sectionPage).getImplicitActions(),
                        pageProperty.getPageValue());
                break;
            case IMAGE_PICKER:
                recordLayout(pageProperty);
                List<ActionType> image_picker_action = new ArrayList<ActionType>();
                image_picker_action.add(ActionType.IMAGE_PICKER_ACTIONS);
                processActions(image_picker_action, pageProperty.getPageValue());
                break;
            case OPENRULE_ADVANCED:
                recordLayout(pageProperty);
                // Unlike the other helpers, this one is given no section page.
                processActions(
                        new OpenruleAdvancedActions(pageProperty.getPageValue(), null).getImplicitActions(),
                        pageProperty.getPageValue());
                break;
            case ACTIONBUTTON:
                recordLayout(pageProperty);
                processActions(
                        new ActionButton(pageProperty.getPageValue(), sectionPage).getImplicitActions(),
                        pageProperty.getPageValue());
                break;
            default:
                return;
            }
        }

    }

    /**
     * Emits each action in list order against the same page. An empty list emits nothing.
     */
    private void processActions(List<ActionType> actions, ClipboardPage page) {
        Iterator<ActionType> itr = actions.iterator();
        while (itr.hasNext()) {
            ActionType actionType = itr.next();
            whiteListActionParams(actionType, page);
        }
    }

    /**
     * Depth-first scan. Page properties are descended into directly. Every entry of a list or
     * group is first offered to recordComponent and then, if it is a page, scanned itself, so
     * nested cells are reached after their enclosing layout.
     */
    private void getActions(ClipboardPage page) {
        Collection<ClipboardProperty> values = page.values();
        Iterator<ClipboardProperty> valuesItr = values.iterator();
        while (valuesItr.hasNext()) {
            ClipboardProperty prop = valuesItr.next();
            if (prop.isPage()) {
                getActions(prop.getPageValue());
            } else if (prop.isList() || prop.isGroup()) {
                // When a pyBehaviors list is found, its behaviors are emitted and its reference is
                // recorded, then the break ends the scan of this page. Properties that the
                // values() iteration would have reached after it are not visited.
                if (prop.isList() && "pyBehaviors".equals(prop.getName())) {
                    processActions(prop);
                    this.recordActionSet(prop);
                    break;
                }
                Iterator<ClipboardProperty> itr = prop.iterator();
                while (itr.hasNext()) {
                    ClipboardProperty pageProperty = itr.next();
                    recordComponent(pageProperty);
                    if (pageProperty != null && pageProperty.isPage()) {
                        getActions(pageProperty.getPageValue());
                    }
                }
            }
        }
    }

    private void recordLayout(ClipboardProperty prop) {
        layoutSet.add(prop.getReference());
    }

    private void recordActionSet(ClipboardProperty prop) {
        getActionSet().add(prop.getReference());
    }

    /**
     * Each behavior entry names its action in .pyAction. The name is mapped through
     * ActionType.getType and emitted with the behavior's own page as context.
     */
    private void processActions(ClipboardProperty prop) {
        Iterator<ClipboardProperty> behavioursItr = prop.iterator();
        while (behavioursItr.hasNext()) {
            ClipboardProperty behaviour = behavioursItr.next();
            String actionName = behaviour.getProperty(".pyAction").getStringValue();
            ActionType actionType = getActionType(actionName);
            whiteListActionParams(actionType, behaviour.getPageValue());
        }
    }

    /**
     * The UI engine returns the assembly-time action registered under the type's string form. That
     * action writes its code to the assembler, using actionPage as its parameter source.
     */
    private void whiteListActionParams(ActionType actionType, ClipboardPage actionPage) {
        IUIActionAssemblytime uiAction = ((PegaAPI) tools).getUIEngine().getUIAction(actionType.toString());
        uiAction.emit(actionType.toString(), assembler, actionPage);
    }

    private ActionType getActionType(String strAction) {
        return ActionType.getType(strAction);
    }

    /**
     * Order matters. A three-entry pySectionBody is GRID whatever its body type. Otherwise a
     * SIMPLELAYOUT first body is RDL when its repeat direction is "DYNAMIC" and DYNAMIC_LAYOUT
     * when it is not. Anything else yields null.
     */
    private ComponentType getComponentType(ClipboardPage layoutPage) {
        if (layoutPage.getProperty("pySectionBody").size() == 3) {
            return ComponentType.GRID;
        } else if ("SIMPLELAYOUT".equals(layoutPage.getString(".pySectionBody(1).pyBodyType"))
                && "DYNAMIC".equals(layoutPage.getString(".pySectionBody(1).pyRepeatDirection"))) {
            return ComponentType.RDL;
        } else if ("SIMPLELAYOUT".equals(layoutPage.getString(".pySectionBody(1).pyBodyType"))) {
            return ComponentType.DYNAMIC_LAYOUT;
        }
        return null;
    }

    public Set<String> getActionSet() {
        return actionSet;
    }

}
