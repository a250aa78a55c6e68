/*
 * Generates the CSS for text inputs, textareas, read-only values, error text, character counters
 * and placeholders of one skin format, and a JSON summary of its default input styles. execute
 * reads the format's Body and States pages, builds the whole stylesheet in a local buffer and
 * appends it to the caller's document only at the end. Single properties are rendered by
 * CSSGen.pzGetCSS, and the hover, focus and active rules come from generateInputState and
 * generateTextAreaState, which share generateAutoConfigStateStyles. The cssCache map is shared
 * with other generators: it receives the Standard format's field pages and holds a border-radius
 * flag only while execute runs. executeJSON builds the JSON separately and does not touch the CSS
 * buffer.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Has only static methods, so it keeps no state of its own between calls; anything shared between
 * calls goes through the cssCache map the caller passes in.
 */
public final class GenerateInput extends SkinUtilities {

    /**
     * Evaluated once at class initialisation; the returned string is kept in a constant.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: GenerateInput.java 185882 2016-04-06 09:49:40Z jdoe $");

    private static final LogHelper oLog = new LogHelper(GenerateInput.class);

    /**
     * Emits the input-related rules for the format described by localPage, where property is the
     * clipboard path of that page, used to build the property paths given to CSSGen. Selectors are
     * scoped by the format name: Standard rules are unscoped, and every other format prefixes its
     * selectors with its class name.
     */
    public static void execute(final StringBuilder cssDoc, final ClipboardPage skinPage, final boolean isRTL,
            final Map cssCache, final String property, final ClipboardPage localPage) {
        String styleName = "";
        String styleNameUnder = "";
        // Collects every rule of this call so that the early return below leaves cssDoc untouched
        // and the result is appended in one step at the end.
        final StringBuilder cssDocTemp = new StringBuilder();
        final ClipboardPage statesPg = localPage.getPage(".pyStyles(States)");
        final ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
        ClipboardPage normalText = bodyPg.getPage(".pyText(Field)");
        ClipboardPage normalBg = bodyPg.getPage(".pyBackground(Field)");
        ClipboardPage normalBorder = bodyPg.getPage(".pyBorder(Field)");
        // These property paths mirror the page lookups above; CSSGen receives both the path and
        // the page, so the two must keep pointing at the same entry.
        String normalTextProp = property + ".pyStyles(Body).pyText(Field)";
        String normalBgProp = property + ".pyStyles(Body).pyBackground(Field)";
        String normalBorderProp = property + ".pyStyles(Body).pyBorder(Field)";
        String placeholder = normalText.getString(".pyPlaceholderColor");
        // Error, remaining-counter and read-only text default to the Field text page and its path,
        // and are only swapped for their own pages when the Body page does not ask for the same
        // styling.
        ClipboardPage errorText = normalText;
        String errorTextProp = normalTextProp;
        ClipboardPage remainingText = normalText;
        String remainingTextProp = normalTextProp;
        ClipboardPage readOnlyText = normalText;
        String readOnlyTextProp = normalTextProp;
        // When pySame is true, all four text roles render identically, and useEmDash below also
        // comes from the Field page.
        final boolean useSame = bodyPg.getBoolean(".pySame");
        if (!useSame) {
            errorText = bodyPg.getPage(".pyText(Error)");
            errorTextProp = property + ".pyStyles(Body).pyText(Error)";
            remainingText = bodyPg.getPage(".pyText(RemainingCounter)");
            remainingTextProp = property + ".pyStyles(Body).pyText(RemainingCounter)";
            readOnlyText = bodyPg.getPage(".pyText(ReadOnly)");
            readOnlyTextProp = property + ".pyStyles(Body).pyText(ReadOnly)";
        }
        final boolean useBrowserStyles = bodyPg.getBoolean(".pyUseBrowserStyles");
        // Read from whichever page readOnlyText ended up pointing to, so with pySame set, the
        // Field page's flag decides whether empty read-only values show a filler.
        final boolean useEmDash = readOnlyText.getBoolean(".pyFillEmptyContent");

        // Example: a pyName of "Read Only" gives styleName ".read_only" and styleNameUnder
        // "read_only_", while "Standard" leaves both empty. Only spaces are replaced, so other
        // characters pass straight into the selectors.
        if (!"Standard".equals(localPage.getString("pyName"))) {
            final String name = localPage.getString("pyName").toLowerCase().replace(' ', '_');
            styleName = "." + name;
            styleNameUnder = name + "_";
        }

        // An empty styleName means the Standard format. Only its pages and paths are cached, so
        // later generators get the Standard input look no matter which format ran last.
        if ("".equals(styleName)) {
            // caching frequently used pages or property values
            cssCache.put("InputsPlaceholder", placeholder);
            // Stored as the raw string value, not the parsed boolean used locally.
            cssCache.put("InputsUseBrowserStyles", bodyPg.getString(".pyUseBrowserStyles"));
            cssCache.put("InputsNormalBgProp", normalBgProp);
            cssCache.put("InputsNormalBgPage", normalBg);
            cssCache.put("InputsNormalBorderProp", normalBorderProp);
            cssCache.put("InputsNormalBorderPage", normalBorder);
            cssCache.put("InputsNormalTextProp", normalTextProp);
            cssCache.put("InputsNormalTextPage", normalText);
        }

        // The cache above is filled before this check, so the Standard values are still cached
        // when generation is switched off; nothing is written to cssDoc in that case.
        if ("false".equals(localPage.getParentPage().getString("pyGenerationEnabled"))) {
            return;
        }

        // Input
        cssDocTemp.append("\n" + styleName + " INPUT[type=\"text\"], " + styleName + " INPUT[type=\"email\"], "
                + styleName + " INPUT[type=\"url\"], " + styleName + " INPUT[type=\"number\"], " + styleName
                + " INPUT[type=\"tel\"], " + styleName + " INPUT[type=\"password\"] {");
        // Font family, size, colour, weight, decoration and transform come from the Field text
        // page, in this order for every text block below.
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontFamily", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontSize", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontColor", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontWeight", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSTextDecoration", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSTextTransform", "", normalText);
        // With browser styles on, only a smaller padding is set and the native background and
        // border are kept. Otherwise the skin's background, background custom attributes and
        // border are written as well.
        if (useBrowserStyles) {
            cssDocTemp.append("\n\tpadding: 0px 2px;");
        } else {
            cssDocTemp.append("\n\tpadding: 1px 3px;");
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalBgProp, "pzGetCSSBackground", "", normalBg);
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalBgProp, "pzGetCSSCustomAttributes", "", normalBg);
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalBorderProp, "pzGetCSSBorder", "", normalBorder);
        }
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSCustomAttributes", "", normalText);
        cssDocTemp.append("\n}");

        // The "* HTML" and "HTML" blocks repeat only the padding and the text custom attributes
        // for the same format scope.
        cssDocTemp.append("\n* HTML ").append(styleName).append(" INPUT {");
        if (useBrowserStyles) {
            cssDocTemp.append("\n\tpadding: 1px 3px;");
        } else {
            cssDocTemp.append("\n\tpadding:1px 4px;");
        }
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSCustomAttributes", "", normalText);
        cssDocTemp.append("\n}\nHTML ").append(styleName).append(" INPUT {");
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSCustomAttributes", "", normalText);
        cssDocTemp.append("\n}");

        // Computed from the rules written so far in this call only, not from the whole cssDoc. The
        // flag sits in the shared cache while the state rules are generated and is removed just
        // before returning.
        final boolean isBorderRadiusAdded = isBorderRadiusAdded(cssDocTemp);
        cssCache.put("isBorderRadiusAdded", isBorderRadiusAdded);

        // Input Hover,Focus, Active
        generateInputState(cssDocTemp, skinPage, isRTL, cssCache, property, "Hover", statesPg, styleName);
        generateInputState(cssDocTemp, skinPage, isRTL, cssCache, property, "Focus", statesPg, styleName);
        generateInputState(cssDocTemp, skinPage, isRTL, cssCache, property, "Active", statesPg, styleName);

        // Input (Standard)

        if ("".equals(styleName)) {
            cssDocTemp
                    .append("\n.iconInputCollapsed, .iconInputExpanded {\n\tposition:static;\n\twidth:10px;\n\theight:10px;\n\tcursor:pointer;\n}");
            cssDocTemp
                    .append("\n.iconInputCollapsed {\n\t/*rtl:replace{transparent url('../webwb/collapsed_standard_rtl.gif') no-repeat left center;}*/background: transparent url('../webwb/collapsed_standard.gif') no-repeat left center;\n}");
            cssDocTemp
                    .append("\n.iconInputExpanded {\n\tbackground: transparent url('../webwb/expanded_standard.gif') no-repeat left center;\n}");
            cssDocTemp
                    .append("\n.textAreaExpandStyle.textAreaInputCollapsed, .textAreaExpandStyle.textAreaInputExpanded {\n\tposition:relative;\n}");
            cssDocTemp
                    .append("\n.textAreaExpandStyle .iconInputCollapsed, .textAreaExpandStyle .iconInputExpanded {\n\tposition:absolute;\n\ttop:7px;\n\tleft:2px;\n}");
            cssDocTemp
                    .append("\n.TextAreaContainer .textAreaExpandStyle.textAreaInputCollapsed TEXTAREA,.TextAreaContainer .textAreaExpandStyle.textAreaInputExpanded TEXTAREA,.TextAreaContainer_DV .textAreaExpandStyle.textAreaInputCollapsed TEXTAREA{\n\tpadding-top:14px;\n}");

            cssDocTemp.append("\nTEXTAREA {");
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontFamily", "", normalText);
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontSize", "", normalText);
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontColor", "", normalText);
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontWeight", "", normalText);
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSTextDecoration", "", normalText);
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSTextTransform", "", normalText);
            cssDocTemp.append("\n\tmargin: 1px 0px;\n\tpadding: 0px 4px;");
            // The Standard TEXTAREA rule takes the skin background and border only when browser
            // styles are off, the same as the input rule.
            if (!useBrowserStyles) {
                CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalBgProp, "pzGetCSSBackground", "", normalBg);
                CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalBorderProp, "pzGetCSSBorder", "", normalBorder);
            }
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSCustomAttributes", "", normalText);
            cssDocTemp.append("\n}");
        }
        // Container classes are prefixed with styleNameUnder. Example:
        // ".read_only_TextAreaContainer TEXTAREA.textAreaStyle" for a named format and
        // ".TextAreaContainer TEXTAREA.textAreaStyle" for Standard.
        cssDocTemp.append("\n.").append(styleNameUnder)
                .append("TextAreaContainer TEXTAREA.textAreaStyle {\n\tborder:none;\n\tmargin: 1px 0px;");
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontFamily", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontSize", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontColor", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontWeight", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSTextDecoration", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSTextTransform", "", normalText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSCustomAttributes", "", normalText);
        // Each rule's closing brace is written at the start of the next append, so every block
        // opened here relies on the following string beginning with "\n}".
        cssDocTemp.append("\n}\n.").append(styleNameUnder).append("TextAreaContainer .textAreaExpandStyle TEXTAREA, .");
        cssDocTemp.append(styleNameUnder).append("TextAreaContainer_DV TEXTAREA {\n\tmargin: 1px 0px;");

        if (!useBrowserStyles) {
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalBgProp, "pzGetCSSBackground", "", normalBg);
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalBgProp, "pzGetCSSCustomAttributes", "", normalBg);
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalBorderProp, "pzGetCSSBorder", "", normalBorder);
            CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSTextDecoration", "", normalText);
        }
        // This block is left open on purpose; whichever of the branches below runs first begins
        // with "\n}" and closes it.
        cssDocTemp.append("\n}\n.").append(styleNameUnder).append("TextAreaContainer TEXTAREA {\n\t");
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSCustomAttributes", "", normalText);
        // For Standard this adds two rules: read-only values lose their border, and all three
        // data-value classes get a transparent background. The last of these is closed by the
        // append below.
        if ("".equals(styleName)) {
            cssDocTemp.append("\n}\n.dataValueRead {\n\tborder: none;");
            cssDocTemp.append("\n}\n.dataValueRead, .dataValueWrite, .dataValueWriteBold {\n\tbackground-color: transparent;");
        }
        // For a named format, elements of that format inside a read-only value inherit display
        // instead.
        if (!"".equals(styleName)) {
            cssDocTemp.append("\n}\n.dataValueRead " + styleName + " {");
            cssDocTemp.append("\n\tdisplay: inherit;");
        }
        // Named formats limit the write-mode classes to elements that are not links and are not in
        // input control mode. Grid cells, left-aligned table cells and header spans are also
        // included so read-only text looks the same there.
        if (!"".equals(styleName)) {
            cssDocTemp.append("\n}\n .header-content SPAN SPAN" + styleName).append(", .dataValueRead " + styleName + ", .dataValueWrite "
                    + styleName + ":not([data-control-mode=\"input\"]):not(a), .dataValueWriteBold " + styleName
                    + ":not([data-control-mode=\"input\"]):not(a)");
            cssDocTemp.append(", .tdLeftStyle TD " + styleName).append(", .gridTable .gridCell > " + styleName)
                    .append(", div#gridBody_left li.gridColumn " + styleName)
                    .append(", .gridTable .gridCell div.oflowDivM > " + styleName);
        } else {
            cssDocTemp.append("\n}\n .header-content SPAN SPAN")
                    .append(", .dataValueRead, .dataValueWrite, .dataValueWriteBold");
        }
        // The read-only text styles use readOnlyText, which is the Field page when pySame is set.
        cssDocTemp.append(" {");
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, readOnlyTextProp, "pzGetCSSFontFamily", "", readOnlyText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, readOnlyTextProp, "pzGetCSSFontSize", "", readOnlyText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, readOnlyTextProp, "pzGetCSSFontColor", "", readOnlyText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, readOnlyTextProp, "pzGetCSSFontWeight", "", readOnlyText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, readOnlyTextProp, "pzGetCSSTextDecoration", "", readOnlyText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, readOnlyTextProp, "pzGetCSSTextTransform", "", readOnlyText);
        cssDocTemp.append("\n\tpadding: 0px 2px 0px 0px;");
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, readOnlyTextProp, "pzGetCSSCustomAttributes", "", readOnlyText);
        cssDocTemp.append("\n}\n");
        // Written for every format, even though its selector does not depend on the format name.
        cssDocTemp.append("\n.wk .header-content SPAN SPAN{");
        cssDocTemp.append("\n\tpadding:0px;\n}\n");
        // Six selectors are joined with commas, and all of them share the single declaration
        // chosen by useEmDash below. Each pair targets an empty element of the format, or a plain
        // span for Standard, and an empty Text span inside it.
        cssDocTemp.append("\n.content-inner > .field-item > ");
        if (!"".equals(styleName)) {
            cssDocTemp.append(styleName);
        } else if ("".equals(styleName)) {
            cssDocTemp.append("span");
        }
        cssDocTemp.append(":empty:after").append(", ");
        cssDocTemp
                .append("\n.content-inner > .field-item > "
                        + StringUtils.defaultIfBlank(styleName, "span")
                        + " > span[data-ctl=\"Text\"]:empty:after").append(", ");
        cssDocTemp.append("\n.flex.content-item > .field-item > ");
        if (!"".equals(styleName)) {
            cssDocTemp.append(styleName);
        } else if ("".equals(styleName)) {
            cssDocTemp.append("span");
        }
        cssDocTemp.append(":empty:after").append(", ");
        cssDocTemp.append("\n.flex.content-item > .field-item > "
                + StringUtils.defaultIfBlank(styleName, "span") + " > span[data-ctl=\"Text\"]:empty:after").append(", ");
        cssDocTemp.append("\n.flex.content-item.content-field.dataValueRead > ");
        if (!"".equals(styleName)) {
            cssDocTemp.append(styleName);
        } else if ("".equals(styleName)) {
            cssDocTemp.append("span");
        }
        cssDocTemp.append(":empty:after").append(", ");
        cssDocTemp
                .append("\n.flex.content-item.content-field.dataValueRead >  "
                        + StringUtils.defaultIfBlank(styleName, "span") + " > span[data-ctl=\"Text\"]:empty:after");
        // With the filler on, empty read-only values show a grey dash string. Otherwise the
        // pseudo-element gets empty content.
        if (useEmDash) {
            cssDocTemp.append("{\n\tcontent: '\\2014\\2014';\n\tcolor: #808080;\n}\n");
        } else {
            cssDocTemp.append("{\n\tcontent: '';\n}\n");
        }
        // For Standard, styleName is empty, so the second selector becomes just " .inputError" and
        // applies to error text everywhere.
        cssDocTemp.append(".").append(styleNameUnder).append("TextAreaContainer .inputError, ").append(styleName)
                .append(" .inputError {");
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, errorTextProp, "pzGetCSSFontFamily", "", errorText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, errorTextProp, "pzGetCSSFontSize", "", errorText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, errorTextProp, "pzGetCSSFontColor", "", errorText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, errorTextProp, "pzGetCSSFontWeight", "", errorText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, errorTextProp, "pzGetCSSTextDecoration", "", errorText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, errorTextProp, "pzGetCSSTextTransform", "", errorText);
        cssDocTemp.append("\n\tpadding: 1px 5px;\n\ttext-align: left;\n");
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, errorTextProp, "pzGetCSSCustomAttributes", "", errorText);
        // Error message spans are forced inline with automatic width, whether they sit in a
        // textarea container or in the format scope.
        cssDocTemp.append("\n}\n.").append(styleNameUnder).append("TextAreaContainer .inputErrorDiv span, ")
                .append(styleName).append(" .inputErrorDiv span {\n\twidth: auto;\n\tdisplay: inline;\n\tposition: relative;");
        // The remaining-character counter under a textarea uses the RemainingCounter text page, or
        // the Field page when pySame is set.
        cssDocTemp.append("\n}\n.").append(styleNameUnder).append("TextAreaContainer .textAreaCharCounter{");
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, remainingTextProp, "pzGetCSSFontFamily", "", remainingText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, remainingTextProp, "pzGetCSSFontSize", "", remainingText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, remainingTextProp, "pzGetCSSFontColor", "", remainingText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, remainingTextProp, "pzGetCSSFontWeight", "", remainingText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, remainingTextProp, "pzGetCSSTextDecoration", "",
                remainingText);
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, remainingTextProp, "pzGetCSSTextTransform", "", remainingText);
        cssDocTemp.append("\n\tpadding: 1px 5px;\n\ttext-align: left;");
        CSSGen.pzGetCSS(cssDocTemp, skinPage, isRTL, cssCache, remainingTextProp, "pzGetCSSCustomAttributes", "",
                remainingText);
        // Four vendor-specific placeholder selectors each get their own rule, so a browser that
        // rejects one selector still applies the others. Every rule uses the Field page's
        // placeholder colour with !important.
        cssDocTemp.append("\n}\n").append(styleName).append(" ::-webkit-input-placeholder, .").append(styleNameUnder)
                .append("TextAreaContainer ::-webkit-input-placeholder {\n\tcolor:").append(placeholder)
                .append(" !important;\n}\n");
        cssDocTemp.append(styleName).append(" :-ms-input-placeholder, .").append(styleNameUnder)
                .append("TextAreaContainer:-ms-input-placeholder {\n\tcolor:").append(placeholder)
                .append("  !important;\n}\n");
        cssDocTemp.append(styleName + " ::-moz-placeholder, .").append(styleNameUnder)
                .append("TextAreaContainer::-moz-placeholder {\n\tcolor:").append(placeholder)
                .append(" !important;\n}\n");
        cssDocTemp.append(styleName + " .placeholder, .").append(styleNameUnder)
                .append("TextAreaContainer .placeholder {\n\tcolor:").append(placeholder).append(" !important;\n}\n");

        // Textarea state rules come after all base textarea rules, so they override them in the
        // cascade when specificity is equal.
        generateTextAreaState(cssDocTemp, skinPage, isRTL, cssCache, property, "Hover", statesPg, styleName, styleNameUnder);
        generateTextAreaState(cssDocTemp, skinPage, isRTL, cssCache, property, "Focus", statesPg, styleName, styleNameUnder);
        generateTextAreaState(cssDocTemp, skinPage, isRTL, cssCache, property, "Active", statesPg, styleName, styleNameUnder);

        // This is the only write to the caller's document.
        cssDoc.append(cssDocTemp);
        cssCache.remove("isBorderRadiusAdded");
    }

    /**
     * Writes one state rule for the six text-like input types. If the configuration is missing,
     * empty or "Default", nothing is written. "Custom" takes its declarations from CSSGen, "Auto"
     * uses the generated outline, and any other value produces a rule with no declarations.
     */
    private static void generateInputState(final StringBuilder cssDoc, final ClipboardPage skinPage, final boolean isRTL,
            final Map cssCache, final String property, final String state, final ClipboardPage statesPg,
            final String styleName) {
        final boolean pySame = statesPg.getBoolean("pySame");
        // With pySame set, every state uses the hover configuration, so hover, focus and active
        // all get rules, or all get none.
        final String stateStyleConfig = (pySame ? statesPg.getStringIfPresent("pyElementHoverStateStyleConfig")
                : statesPg.getStringIfPresent("pyElement" + state + "StateStyleConfig"));

        if (stateStyleConfig != null && !("".equals(stateStyleConfig)) && !stateStyleConfig.equalsIgnoreCase("Default")) {
            if ("".equals(styleName)) {
                cssDoc.append("\n/* Input element states(hover, focus, active) styles for standard format*/");
                // For Standard, the rules match only inputs whose direct parent is a span without
                // a class attribute, so inputs inside format-classed wrappers keep their own
                // format's states. The state is lowercased to form the pseudo-class, for example
                // "Focus" becomes ":focus".
                cssDoc.append("\nspan:not([class]) > INPUT[type=\"text\"][data-ctl]:not([disabled]):"
                        + state.toLowerCase() + ", \nspan:not([class]) > INPUT[type=\"email\"][data-ctl]:not([disabled]):"
                        + state.toLowerCase() + ", \nspan:not([class]) > INPUT[type=\"url\"][data-ctl]:not([disabled]):"
                        + state.toLowerCase()
                        + ", \nspan:not([class]) > INPUT[type=\"number\"][data-ctl]:not([disabled]):"
                        + state.toLowerCase()
                        + ", \nspan:not([class]) > INPUT[type=\"tel\"][data-ctl]:not([disabled]):"
                        + state.toLowerCase()
                        + ", \nspan:not([class]) > INPUT[type=\"password\"][data-ctl]:not([disabled]):"
                        + state.toLowerCase() + " {");
            } else {
                cssDoc.append("\n/* Input element states(hover, focus, active) styles for " + styleName + " format */");
                cssDoc.append("\n" + styleName + " INPUT[type=\"text\"][data-ctl]:not([disabled]):" + state.toLowerCase()
                        + ",\n " + styleName + " INPUT[type=\"email\"][data-ctl]:not([disabled]):" + state.toLowerCase()
                        + ",\n " + styleName + " INPUT[type=\"url\"][data-ctl]:not([disabled]):" + state.toLowerCase()
                        + ",\n " + styleName + " INPUT[type=\"number\"][data-ctl]:not([disabled]):" + state.toLowerCase()
                        + ",\n " + styleName + " INPUT[type=\"tel\"][data-ctl]:not([disabled]):" + state.toLowerCase()
                        + ",\n " + styleName + " INPUT[type=\"password\"][data-ctl]:not([disabled]):" + state.toLowerCase() + " {");
            }

            if ((stateStyleConfig.equalsIgnoreCase("Custom"))) {
                CSSGen.pzGetStatesCSS(cssDoc, skinPage, isRTL, cssCache, property, statesPg, state);
            } else if ((stateStyleConfig.equalsIgnoreCase("Auto"))) {
                generateAutoConfigStateStyles(skinPage, cssDoc, state, "input", pySame);
            }
            cssDoc.append("\n}");

            // Auto adds a second rule for browsers marked with an ie class, using an inset
            // box-shadow instead of the outline offset.
            if ("Auto".equalsIgnoreCase(stateStyleConfig)) {
                if ("".equals(styleName)) {
                    cssDoc.append("\n/* Input element states for standard format, IE specific as outline-offset is not supported*/");
                    cssDoc.append("\n .ie span:not([class]) > INPUT[type=\"text\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase()
                            + ", \n.ie span:not([class]) > INPUT[type=\"email\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase()
                            + ", \n.ie span:not([class]) > INPUT[type=\"url\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase()
                            + ", \n.ie span:not([class]) > INPUT[type=\"number\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase()
                            + ", \n.ie span:not([class]) > INPUT[type=\"tel\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase()
                            + ", \n.ie span:not([class]) > INPUT[type=\"password\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase() + " {");
                } else {
                    cssDoc.append("\n/* Input element states styles for " + styleName + " format, IE specific */");
                    cssDoc.append("\n.ie " + styleName + " INPUT[type=\"text\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase() + ",\n .ie " + styleName + " INPUT[type=\"email\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase() + ",\n .ie " + styleName + " INPUT[type=\"url\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase() + ",\n .ie " + styleName + " INPUT[type=\"number\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase() + ",\n .ie " + styleName + " INPUT[type=\"tel\"][data-ctl]:not([disabled]):"
                            + state.toLowerCase() + ",\n .ie " + styleName + " INPUT[type=\"password\"][data-ctl]:not([disabled]):" + state.toLowerCase()
                            + " {");
                }

                final String color = CSSGenUtilities.getLinkMixinColor(skinPage);

                // Every state except hover and active gets a 2px ring, so focus is thicker.
                // Example: "Focus" gives "inset 0px 0px 0px 2px" and "Hover" gives 1px, both in
                // the link mixin colour.
                if (!("hover".equalsIgnoreCase(state)) && !("active".equalsIgnoreCase(state))) {
                    cssDoc.append("\n\tbox-shadow:inset 0px 0px 0px 2px " + color + ";");
                } else {
                    cssDoc.append("\n\tbox-shadow:inset 0px 0px 0px 1px " + color + ";");
                }
                cssDoc.append("\n\toutline:none;");
                cssDoc.append("\n}");
            }

        }
    }

    /**
     * Works like generateInputState for textareas, reading the same States page configuration. It
     * differs in the selectors: for Standard it first writes an extra rule for direct container
     * textareas and expandable tables, so Custom or Auto declarations appear twice for that
     * format.
     */
    private static void generateTextAreaState(final StringBuilder cssDoc, final ClipboardPage skinPage, final boolean isRTL,
            final Map cssCache, final String property, final String state, final ClipboardPage statesPg, final String styleName,
            final String styleNameUnder) {
        final boolean pySame = statesPg.getBoolean("pySame");
        final String stateStyleConfig = (pySame ? statesPg.getStringIfPresent("pyElementHoverStateStyleConfig") : statesPg
                .getStringIfPresent("pyElement" + state + "StateStyleConfig"));

        if (stateStyleConfig != null && !("".equals(stateStyleConfig)) && !stateStyleConfig.equalsIgnoreCase("Default")) {
            if ("".equals(styleName)) {
                cssDoc.append("\n.TextAreaContainer > TEXTAREA:not([disabled]):" + state.toLowerCase() + ",");
                cssDoc.append("\n.TextAreaContainer table.textAreaExpandStyle TEXTAREA:not([disabled]):" + state.toLowerCase()
                        + "{");
                if ((stateStyleConfig.equalsIgnoreCase("Custom"))) {
                    CSSGen.pzGetStatesCSS(cssDoc, skinPage, isRTL, cssCache, property, statesPg, state);
                } else if ((stateStyleConfig.equalsIgnoreCase("Auto"))) {
                    generateAutoConfigStateStyles(skinPage, cssDoc, state, "textarea", pySame);
                }
                cssDoc.append("\n}");
            }

            if ("".equals(styleName)) {
                cssDoc.append("\n/* Textarea element states(hover, focus, active) styles for standard format */");
                // The attribute prefix match on the class catches every container whose class
                // starts with TextAreaContainer, including prefixed format containers, as long as
                // the class attribute begins with that text.
                cssDoc.append("\nspan[class^='TextAreaContainer']").append(" TEXTAREA.textAreaStyle:not([disabled]):" + state.toLowerCase());
                cssDoc.append(",\nspan[class^='TextAreaContainer']").append(" #CTRL_TA > TEXTAREA:not([disabled]):" + state.toLowerCase());
            } else {
                cssDoc.append("\n/* Textarea element states(hover, focus, active) styles for " + styleName + " format */");
                // Named formats scope by their own container class, for example
                // ".read_only_TextAreaContainer", rather than by styleName.
                cssDoc.append("\n.").append(styleNameUnder).append("TextAreaContainer TEXTAREA.textAreaStyle:not([disabled]):" + state.toLowerCase());
                cssDoc.append(",\n.").append(styleNameUnder).append("TextAreaContainer  #CTRL_TA > TEXTAREA:not([disabled]):" + state.toLowerCase());
            }
            cssDoc.append("{");

            if ((stateStyleConfig.equalsIgnoreCase("Custom"))) {
                CSSGen.pzGetStatesCSS(cssDoc, skinPage, isRTL, cssCache, property, statesPg, state);
            } else if ((stateStyleConfig.equalsIgnoreCase("Auto"))) {
                generateAutoConfigStateStyles(skinPage, cssDoc, state, "textarea", pySame);
            }
            cssDoc.append("\n}");

            // The IE rule for Standard covers four selectors, the two from the main rule and the
            // two from the extra rule, while named formats cover only their two.
            if ("Auto".equalsIgnoreCase(stateStyleConfig)) {
                if ("".equals(styleName)) {
                    cssDoc.append("\n/* Textarea element states styles for standard format, IE specific */");
                    cssDoc.append("\n.ie span[class^='TextAreaContainer']").append(" TEXTAREA.textAreaStyle:not([disabled]):" + state.toLowerCase());
                    cssDoc.append(",\n.ie span[class^='TextAreaContainer']").append(" #CTRL_TA > TEXTAREA:not([disabled]):" + state.toLowerCase());
                    cssDoc.append(",\n.ie .TextAreaContainer > TEXTAREA:not([disabled]):" + state.toLowerCase() + ",");
                    cssDoc.append("\n.ie .TextAreaContainer table.textAreaExpandStyle TEXTAREA:not([disabled]):" + state.toLowerCase());
                } else {
                    cssDoc.append("\n/* Textarea element states styles for " + styleName + " format, IE specific */");
                    cssDoc.append("\n.ie .").append(styleNameUnder).append("TextAreaContainer TEXTAREA.textAreaStyle:not([disabled]):" + state.toLowerCase());
                    cssDoc.append(",\n.ie .").append(styleNameUnder).append("TextAreaContainer  #CTRL_TA > TEXTAREA:not([disabled]):" + state.toLowerCase());
                }
                cssDoc.append("{");
                final String color = CSSGenUtilities.getLinkMixinColor(skinPage);
                // The same thickness rule as for inputs: 2px for focus, 1px for hover and active.
                if (!("hover".equalsIgnoreCase(state)) && !("active".equalsIgnoreCase(state))) {
                    cssDoc.append("\n\tbox-shadow:inset 0px 0px 0px 2px " + color + ";");
                } else {
                    cssDoc.append("\n\tbox-shadow:inset 0px 0px 0px 1px " + color + ";");
                }
                cssDoc.append("\n\toutline:none;");
                cssDoc.append("\n}");
            }
        }
    }

    /**
     * Writes the Auto declarations: a solid outline in the link mixin colour, with width and
     * offset chosen by state and pySame. If no branch matches, only the style, colour and a 0px
     * offset are written.
     */
    private static void generateAutoConfigStateStyles(final ClipboardPage skinPage, final StringBuilder cssDoc, final String state, final String controlname, final boolean pySame) {

        final String color = CSSGenUtilities.getLinkMixinColor(skinPage);
        cssDoc.append("\n\toutline-style:solid;");
        cssDoc.append("\n\toutline-color:" + color + ";");
        // The offset stays 0px only when no branch below assigns it. Every caller in this class
        // passes "input" or "textarea", so the hover and active branches set -1px.
        String output = "0px";
        // Hover is checked first but requires pySame to be false, so with pySame set every state
        // goes to the 2px focus-style branch.
        if (!pySame && state.equalsIgnoreCase("hover")) {
            output = ("input".equalsIgnoreCase(controlname) || "textarea".equalsIgnoreCase(controlname) ? "-1px" : "0px");
            cssDoc.append("\n\toutline-width:1px;");
        } else if (pySame || (state.equalsIgnoreCase("focus"))) {
            // shared state styles always use the focus outline
            cssDoc.append("\n\toutline-width:2px;");
            output = "-2px";
        } else if (!pySame && (state.equalsIgnoreCase("active"))) {
            cssDoc.append("\n\toutline-width:1px;");
            output = ("input".equalsIgnoreCase(controlname) || "textarea".equalsIgnoreCase(controlname) ? "-1px" : "0px");
            final Color baseColor = checkFormat(color);
            // The mask drops the alpha byte from getRGB, and "%06x" pads to six lowercase hex
            // digits. Example: a Color of (0, 102, 204) gives "#0066cc", which is then passed to
            // convertToRGBA.
            final String cActive = convertToRGBA(
                    String.format("#%06x", Integer.valueOf(baseColor.getRGB() & 0xffffff)), "0.1");
            cssDoc.append("\n\tbackground-color:" + cActive + ";");
        }
        cssDoc.append("\n\toutline-offset:" + output + ";");
    }

    /**
     * This methods generates JSON for Input styles.
     *
     * @param cssJSONDoc
     * @param skinPage
     * @param isRTL
     * @param cssCache
     * @param property
     * @param localPage - page from which the JSON needs to be generated.
     */
    public static void executeJSON(final StringBuilder cssJSONDoc, final ClipboardPage skinPage, final boolean isRTL, final Map cssCache,
            final String property, ClipboardPage localPage) {

        // The key is the trimmed, lowercased pyName with spaces kept. Example: " Read Only " gives
        // "read only", unlike the underscored class name that execute builds. Standard is not
        // special-cased here.
        String styleName = localPage.getString("pyName").trim().toLowerCase();
        ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
        ClipboardPage normalText = bodyPg.getPage(".pyText(Field)");
        ClipboardPage normalBg = bodyPg.getPage(".pyBackground(Field)");
        final String normalTextProp = property + ".pyStyles(Body).pyText(Field)";
        final String normalBgProp = property + ".pyStyles(Body).pyBackground(Field)";

        // Holds the non-empty fragments returned by CSSGen, so the commas can be placed after all
        // of them are known.
        ArrayList<String> inputStyles = new ArrayList<>();

        // Opens the format object and its nested default object. Only the default object is closed
        // at the end of this method.
        cssJSONDoc.append("\n\"").append(styleName).append("\": {");
        cssJSONDoc.append("\n\"default\": {\n");

        // Each lookup passes the JSON buffer as well as returning a fragment. Only the fragments
        // are collected and joined below, in this order: font colour, family, size, weight,
        // background and text custom attributes.
        String fontcolor = CSSGen.pzGetCSSAsJSON(cssJSONDoc , skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontColor", "", normalText);
        if(!"".equals(fontcolor)) {
            inputStyles.add(fontcolor);
        }

        String fontfamily = CSSGen.pzGetCSSAsJSON(cssJSONDoc , skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontFamily", "", normalText);
        if(!"".equals(fontfamily)) {
            inputStyles.add(fontfamily);
        }

        String fontsize = CSSGen.pzGetCSSAsJSON(cssJSONDoc , skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontSize", "", normalText);
        if(!"".equals(fontsize)) {
            inputStyles.add(fontsize);
        }

        String fontweight = CSSGen.pzGetCSSAsJSON(cssJSONDoc , skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSFontWeight", "", normalText);
        if(!"".equals(fontweight)) {
            inputStyles.add(fontweight);
        }

        // The background fragment comes from the Field background page; there are no border,
        // decoration or transform entries.
        String background = CSSGen.pzGetCSSAsJSON(cssJSONDoc , skinPage, isRTL, cssCache, normalBgProp, "pzGetCSSBackground", "", normalBg);
        if(!"".equals(background)) {
            inputStyles.add(background);
        }

        String customAttr = CSSGen.pzGetCSSAsJSON(cssJSONDoc , skinPage, isRTL, cssCache, normalTextProp, "pzGetCSSCustomAttributes", "", normalText);
        if(!"".equals(customAttr)) {
            inputStyles.add(customAttr);
        }

        // Writes a comma after every fragment except the last, so the object has no trailing
        // comma. Example: three fragments give "a,\nb,\nc\n". When all lookups return empty
        // strings, the default object is left empty.
        for (int i = 0; i < inputStyles.size(); i++) {
            if (inputStyles.size() - 1 == i) {
                cssJSONDoc.append (inputStyles.get(i) + "\n");
            } else {
                cssJSONDoc.append (inputStyles.get(i) + ",\n");
            }
        }

        cssJSONDoc.append("\n}");
    }
}
