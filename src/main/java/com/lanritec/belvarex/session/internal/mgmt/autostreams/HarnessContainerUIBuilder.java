/*
 * Renders the opening and closing markup that wraps a harness container's contents during stream
 * generation. begin() reads the container settings from the metadata and stores them in fields:
 * the header type, the using page, the client-side visibility flag and whether the body was
 * opened. end() reads those same fields back so it closes exactly the tags begin() emitted, which
 * means begin() must run before end() on the same instance. When templating UI is enabled and the
 * header type is neither STANDARD nor CUSTOM, both methods delegate to a UI component instead of
 * writing markup. Otherwise markup is collected in a buffer and appended once to the current
 * thread's stream toolkit.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IHarnessContainerUIBuilder;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Class used to traverse and render Harness Container tree data during stream runtime
 */
public class HarnessContainerUIBuilder implements IHarnessContainerUIBuilder {

    /**
     * Registers the source revision string with the module version registry when the class loads;
     * the field is not read anywhere in this class.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: HarnessContainerUIBuilder.java 207580 2016-08-10 14:27:29Z jdoe $");

    private static final LogHelper oLog = new LogHelper(HarnessContainerUIBuilder.class);

    private String EMPTY_STRING = "";

    /**
     * Set in begin() and read again in end() so both calls take the same branch (template,
     * NOMARKUP or STANDARD) and the closing tags match the opening ones.
     */
    private String headerType = "";

    /**
     * Toolkit of the current requestor thread, set in begin(); end() relies on it for findPage and
     * appendString.
     */
    private StreamBuilderToolKit tools;

    // Any markup we build dynamically goes into this
    private StringBuffer markup;

    /**
     * Stored by begin(); end() uses it to repeat the templating test, so end() depends on begin()
     * having run with non-null metadata.
     */
    private IAutoStreamRuntime pzAuto;

    /**
     * Name of the using page; end() emits the STANDARD shadow cells only when this is empty or
     * names a page that can be found.
     */
    private String strUsingPage;

    /**
     * Class names for the STANDARD frame's shadow cells written by end(); begin() blanks all three
     * for JSR-compliant containers, and the cells are then still emitted with an empty class.
     */
    private String SHADOW_RIGHT_STYLE = "shadowRight";

    private String SHADOW_BOTTOM_STYLE = "shadowBottom";

    private String SHADOW_CORNER_STYLE = "shadowCorner";

    /**
     * True when visibility is evaluated on the client; begin() then opens a wrapper div that end()
     * closes.
     */
    private boolean pyIsClientWhen;

    // Container via TDM
    private IUIComponent container = null;

    /**
     * Server-side result of the visible-when condition; it sets the wrapper's initial display and
     * counts toward bodyOpened.
     */
    boolean pyContainerVisibleWhenResult;

    // Whether begin() opened the container body markup, so end() closes only what was opened
    boolean bodyOpened;

    /**
     * Builds a runActivity action page, writes the activity name into its pyActionAPI page,
     * registers the action and then removes the temporary page. A blank name does nothing, and any
     * failure is only logged, so rendering carries on.
     */
    private void registerActiivty(String strActivityName) {
        try {
            if (StringUtils.isNotBlank(strActivityName)) {
                // The toolkit is cast to the engine API to reach the UI engine that supplies and
                // registers action pages.
                ClipboardPage actionAPI = ((PegaAPI) tools).getUIEngine().getUIActionPage("runActivity");
                actionAPI.getPage("pyActionAPI").putString("pyActivity", strActivityName);
                ((PegaAPI) tools).getUIEngine().getUIAction(actionAPI).register();
                actionAPI.removeFromClipboard();
            }
        } catch (Exception e) {
            oLog.error("Execeptions while registering runActivity action from HarnessContainer requests.");
        }

    }

    /**
     * Emits the opening markup of the harness container.
     */
    @Override
    public void begin(IUIComponentMetadata metadata) {
        // With null metadata nothing is emitted and no fields are set.
        if (metadata == null) {
            return;
        }
        tools = getTools();

        // Each call starts a fresh buffer, so nothing written earlier is appended again.
        markup = new StringBuffer();

        StreamBuilderToolKit tools = getTools();

        pzAuto = ((PegaStreamAPI) tools).getAutoStreamRuntime();

        // Only whether this trimmed expression is empty matters below; its text is used unchanged
        // in the show_when attribute.
        String pyContainerVisibleWhen = metadata.getString(UIComponentConstants.PYCONTAINERVISIBLEWHEN
                .getNormalizedName()).trim();

        // These flags are true only for the exact lowercase string "true".
        pyIsClientWhen = "true".equals(metadata.getString(UIComponentConstants.PYISCLIENTWHEN.getNormalizedName()));

        pyContainerVisibleWhenResult = "true".equals(metadata.getString(UIComponentConstants.PYWHENRESULT
                .getNormalizedName()));

        String pyIsVisibilityOption = metadata.getString(UIComponentConstants.PYISVISIBILITYOPTION.getNormalizedName());

        headerType = metadata.getString(UIComponentConstants.PYCONTAINERTYPE.getNormalizedName());

        strUsingPage = metadata.getString(UIComponentConstants.PYUSINGPAGE.getNormalizedName());

        String sectionContainerStyle = metadata.getString(UIComponentConstants.PYCONTAINERSTYLE.getNormalizedName())
                .trim();

        String strLoadDeferred = metadata.getString(UIComponentConstants.PYLOADDEFERRED.getNormalizedName()).trim();

        String CONTAINER_BODY_STYLE = "containerBody";

        // Deferred containers register the GetContainerHTML activity so their HTML can be
        // requested later.
        if ("true".equals(strLoadDeferred)) {

            registerActiivty("Rule-HTML-Harness.GetContainerHTML");
        }

        boolean pyJSRCompliant = "true".equals(metadata.getString(UIComponentConstants.PYJSRCOMPLIANT
                .getNormalizedName()));

        // JSR-compliant containers use the portlet body style and no shadows
        if (pyJSRCompliant) {
            CONTAINER_BODY_STYLE = "wpsPortletBack";
            SHADOW_BOTTOM_STYLE = "";
            SHADOW_CORNER_STYLE = "";
            SHADOW_RIGHT_STYLE = "";
        }

        // if header type is NOHEADER and container style is empty, do not apply container body class,
        // otherwise default an empty container style to the container body class
        if (headerType.equalsIgnoreCase("NOHEADER") && sectionContainerStyle.equals(EMPTY_STRING)) {
            sectionContainerStyle = EMPTY_STRING;
        } else if (sectionContainerStyle.equals(EMPTY_STRING)) {
            // For example, CUSTOM with a blank style gets "containerBody" ("wpsPortletBack" if
            // JSR-compliant), while NOHEADER with a blank style keeps an empty class.
            sectionContainerStyle = CONTAINER_BODY_STYLE;
        }

        /*
         * IF template based, we do something different
         */
        if (pzAuto.getUIComponentRuntime().isTemplatingUIEnabled() && !"STANDARD".equalsIgnoreCase(headerType)
                && !"CUSTOM".equalsIgnoreCase(headerType)) {
            // In this branch nothing goes into markup; the component is kept in a field so end()
            // can call endComponent on it.
            container = pzAuto.getUIComponent();

            container.addDependentScripts("pzpega_ui_template_harnesscontainer.js");

            container.beginComponent("pxHarnessContainer", metadata);

        } else {
                /*
                 * else add the markup key
                 */
                // Build the opening table tags here
                String inspectorData = metadata.getString(UIComponentConstants.PYINSPECTORDATA.getNormalizedName());

                // The inspector data is inserted as raw attributes of a wrapping div; end() closes
                // that div when its own metadata has non-blank inspector data.
                if (!StringUtils.isBlank(inspectorData)) {
                    markup.append("<div ").append(inspectorData).append(">");
                }

                if (pyIsClientWhen) {
                    // The wrapper carries the swp and show_when attributes, and its initial
                    // display comes from the server-side result.
                    markup.append("<div id=\"CT\" swp=\"")
                            .append(metadata.getString(UIComponentConstants.PYSTRSWP.getNormalizedName()))
                            .append("\" show_when=\"")
                            .append(metadata.getString(UIComponentConstants.PYCONTAINERVISIBLEWHEN.getNormalizedName()));

                    if (pyContainerVisibleWhenResult) {
                        markup.append("\" style=\"display:block\">");
                    } else {
                        markup.append("\" style=\"display:none\">");
                    }
                }

                // The body opens for ALWAYS, for a blank visibility option, or for a non-empty
                // when condition that is either evaluated on the client or evaluated true. end()
                // closes the body only when it was opened here.
                bodyOpened = "ALWAYS".equals(pyIsVisibilityOption) ||EMPTY_STRING.equals(pyIsVisibilityOption.trim()) ||
                        (!EMPTY_STRING.equals(pyContainerVisibleWhen) &&
                        (pyIsClientWhen || pyContainerVisibleWhenResult));
                // For example, option "ALWAYS" opens the body; a different non-blank option with
                // an empty when expression does not; an expression evaluated false on the server
                // and not on the client does not.
                if (bodyOpened) {
                    // If header type is NONE/NOHEADER, don't render the header section.
                    if (!headerType.equals("NONE") && !headerType.equals("NOHEADER")) {
                        if (headerType.equalsIgnoreCase("STANDARD")) {
                            // The outer frame table is left open here; end() adds its shadow cells
                            // and closes it.
                            markup.append("<table ")
                                    .append("cellspacing='0' cellpadding='0' width='100%' id='EXPAND-OUTERFRAME' PARAM_NAME='EXPANDED" + metadata
                                            .getString(UIComponentConstants.SECTIONID.getNormalizedName()) + "'>");
                            markup.append("<tr>");
                            markup.append("<td>");
                        } else if (headerType.equalsIgnoreCase("CUSTOM") && EMPTY_STRING.equals(tools
                                .getParamValue("RenderSingle"))) {
                            // The custom header is rendered only when the RenderSingle parameter
                            // is empty; usingpage stays null when no using page is named.
                            ClipboardPage usingpage = null;
                            if (!EMPTY_STRING.equals(strUsingPage)) {
                                usingpage = tools.findPage(strUsingPage);
                            }
                            String customHeader = metadata
                                    .getString(UIComponentConstants.PYCUSTOMHEADER.getNormalizedName());
                            // load the custom header and emit it

                            if (!EMPTY_STRING.equals(customHeader)) {
                                // A failure to read the header stream is logged and skipped, and
                                // the finally block still closes the header div so the tags stay
                                // balanced.
                                try {
                                    markup.append("<div id='containerHeader' >");
                                    StringMap keys = new HashStringMap();
                                    // These keys select an HTML rule by its class and stream name.
                                    keys.put("pxObjClass", "Rule-Obj-HTML");
                                    keys.put("pyStreamName", customHeader);

                                    markup.append(tools.getStream(keys, usingpage));
                                } catch (Exception e) {
                                    oLog.error("Exception occured while reading the " + customHeader
                                            + " custom header.");
                                } finally {
                                    markup.append("</div>");
                                }
                            }
                        }
                    }

                    // NONE, NOHEADER, CUSTOM and other types get the harness-container table;
                    // NOMARKUP and STANDARD do not.
                    if (!headerType.equalsIgnoreCase("NOMARKUP") && !"STANDARD".equalsIgnoreCase(headerType)) {
                        markup.append("<table id='harness-container' class=' ")
                                .append(sectionContainerStyle)
                                .append("'  cellspacing='0' cellpadding='0' width='100%' >");
                        markup.append("<tr>");
                        markup.append("<td>");
                    }
                }

                // Everything is appended in one call; when the body was not opened, only the
                // inspector and client-when wrappers are written.
                tools.appendString(markup.toString());
        }
    }

    /**
     * Emits the closing markup of the harness container.
     */
    @Override
    public void end(IUIComponentMetadata metadata) {
        // With null metadata nothing is written, so any wrappers begin() opened stay open.
        if (metadata == null) {
            return;
        }

        markup = new StringBuffer();

        // This must select the same branch begin() took; it relies on the headerType stored there.
        if (pzAuto.getUIComponentRuntime().isTemplatingUIEnabled() && !"STANDARD".equalsIgnoreCase(headerType)
                && !"CUSTOM".equalsIgnoreCase(headerType)) {
            if (container != null) {
                // container is null when begin() did not take the templating branch.
                container.endComponent();
            }
        } else {

            /*
             * header / top row
             */
            if (!headerType.equalsIgnoreCase("NOMARKUP") && (bodyOpened || headerType.equalsIgnoreCase("STANDARD"))) {

                // Closes the harness-container table: opened in begin(), or for STANDARD by the
                // generated container code after the header.
                markup.append("</td>");
                markup.append("</tr>");

                markup.append("</table>");

            }

            /*
             * If header type is standard, add in the shadow table data and close the outer frame
             */
            if (bodyOpened && headerType.equalsIgnoreCase("STANDARD")) {
                // The right shadow cell, a bottom row of bottom and corner shadow cells, and the
                // close of the EXPAND-OUTERFRAME table finish the frame begin() opened.
                markup.append("</td>");
                // If a using page is named but cannot be found, the shadow cells are skipped while
                // the rows and table are still closed.
                if ("".equals(strUsingPage) ||
                        (!EMPTY_STRING.equals(strUsingPage) && tools.findPage(strUsingPage) != null)) {
                    markup.append("<td class='").append(SHADOW_RIGHT_STYLE).append("'>&nbsp;</td>");
                }
                markup.append("</tr>");
                markup.append("<tr>");
                if ("".equals(strUsingPage) ||
                        (!EMPTY_STRING.equals(strUsingPage) && tools.findPage(strUsingPage) != null)) {
                    markup.append("<td nowrap='nowrap' class='").append(SHADOW_BOTTOM_STYLE).append("'></td>");
                    markup.append("<td nowrap='nowrap' class='").append(SHADOW_CORNER_STYLE).append("'></td>");
                }
                markup.append("</tr>");
                markup.append("</table>");
            }

            /*
             * Close the client-side when wrapper
             */
            if (pyIsClientWhen) {
                // Closes the client-when wrapper div opened in begin().
                markup.append("</div>");
            }

            // The inspector data is read again from end()'s metadata, so it must match what
            // begin() saw for the divs to balance.
            if (!StringUtils.isBlank(metadata.getString(UIComponentConstants.PYINSPECTORDATA.getNormalizedName()))) {
                markup.append("</div>");
            }

            tools.appendString(markup.toString());
        }
    }

    /**
     * Takes the public API of the thread held by ThreadContainer; this requires the current thread
     * context to be an IPRThread.
     */
    private StreamBuilderToolKit getTools() {
        return (StreamBuilderToolKit) ((IPRThread) ThreadContainer.get()).getPublicAPI();
    }
}
