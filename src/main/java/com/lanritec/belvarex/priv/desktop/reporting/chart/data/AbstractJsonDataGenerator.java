/*
 * Streams chart JSON text piece by piece into the toolkit and places commas with a stack of
 * counters, one for each nesting level. generate resets the stack to a single top-level counter.
 * Every value, array start or object start calls doStack, which writes a comma before each entry
 * but the first at the current level. startArray and startObject push a new counter, and endArray
 * and endObject pop it, so start and end calls must be paired. The option helpers leave out keys
 * that are configured as custom options. showLabel decides label visibility, running a when rule
 * where needed. appendFormattedString runs a value through a formatter and then strips its markup.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.DimensionOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.combine.ItemOutput;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Format;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.ShowValues;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Stack;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Intermediary data generator for json based charting. Provides services to handle the processing of data
 * received from <code>DimensionOutput</code> data processors.
 */

public abstract class AbstractJsonDataGenerator implements DataGenerator {

    private static final String    VERSION = ModuleVersion.register("$Id: AbstractJsonDataGenerator.java 187908 2016-04-15 13:49:19Z JordanReyes $");
    private static final LogHelper oLog    = new LogHelper(AbstractJsonDataGenerator.class);

    /**
     * Each entry counts the items already written at one nesting level, and the top entry is the
     * innermost open level. This state lives in the instance, so one instance can produce only one
     * document at a time.
     */
    private Stack<Integer> stack = new Stack<Integer>();

    /**
     * Resetting to a single zero counter lets a reused instance start its first top-level item
     * without a leading comma.
     */
    public void generate(DimensionOutput aOut, StreamBuilderToolKit aTools) {
        stack.clear();
        stack.push(0);
    }

    /**
     * With counter 0, nothing is written and the counter becomes 1. With counter 1, a "," is
     * written and the counter becomes 2. The stack must be non-empty, or Stack.pop throws
     * EmptyStackException.
     */
    private void doStack(StreamBuilderToolKit tools) {
        int i = stack.pop().intValue();
        if (i > 0) {
            tools.appendString(",");
        }
        stack.push(++i);
    }

    /**
     * Determines whether the text should be displayed or not.
     * 
     * @param whenClass
     *            The rule class context.
     * @param label
     *            The default text.
     * @param value
     *            The value associated with this label.
     * @param page
     *            The working clipboard page.
     * @param sv
     *            The display options.
     * @param tools
     *            The issuing stream builder tool kit.
     * @return true if the text should be displayed.
     */
    protected boolean showLabel(String whenClass, String label, String value, ClipboardPage page, ShowValues sv, StreamBuilderToolKit tools) {
        // A null ShowValues places no restriction, so the label is shown.
        if (sv == null) {
            return true;
        }
        final ShowValues.ShowOption option = sv.getShowOption();
        if (option == ShowValues.ShowOption.ALWAYS) {
            return true;
        }
        if (option == ShowValues.ShowOption.NEVER) {
            return false;
        }
        // Any other option is conditional. Without a when rule name or a page, it is not shown,
        // and nothing is evaluated.
        if (sv.getWhen() == null || sv.getWhen().isEmpty() || page == null) {
            return false;
        }
        // The label and its value reach the when rule as the SeriesName and SeriesValue
        // parameters.
        final ParameterPage params = new ParameterPage();
        params.put("SeriesName", label);
        params.put("SeriesValue", value);
        return doWhen(whenClass, sv.getWhen(), page, params, tools);
    }

    /**
     * Evaluates the specified when rule with the given parameters.
     * 
     * @param whenClass
     *            The rule class context.
     * @param whenName
     *            The rule name.
     * @param page
     *            The working clipboard page.
     * @param params
     *            The parameters to support in the when execution.
     * @param tools
     *            The issuing stream builder tool kit.
     * @return the result of the when rule, or false if its evaluation failed.
     */
    protected boolean doWhen(String whenClass, String whenName, ClipboardPage page, ParameterPage params, StreamBuilderToolKit tools) {

        final HashStringMap hsmDisplayValue = new HashStringMap();
        hsmDisplayValue.put("pyClassName", whenClass);
        hsmDisplayValue.put("pyBlockName", whenName);
        return doWhen(hsmDisplayValue, page, params, tools);
    }

    protected boolean doWhen(HashStringMap hsmDisplayValue, ClipboardPage page, ParameterPage params, StreamBuilderToolKit tools) {

        // tools must be a PegaAPI, or the cast throws ClassCastException here, outside the try.
        // The frame carries params and page while the rule runs.
        final PRStackFrame runRuleFrame = ((PegaAPI) tools).pushStackFrame(params, page, // ParameterPage, ClipboardPage
                true, false, PRStackFrame.Type.EVALUATE_WHEN, "Evaluate when rule for chart control.");
        try {
            // Any exception from the rule counts as false. The finally unwinds the pushed frame on
            // every path, so the frame stack stays balanced.
            return tools.evaluateWhen(hsmDisplayValue);
        } catch (Exception exc) {
            return false;
        } finally {
            ((PegaAPI) tools).unwind(runRuleFrame, true);
        }
    }

    protected final void appendFormattedString(String name, Format format, ItemOutput item, StreamBuilderToolKit tools) 
    {
        // A null format, or a format with no mode page, takes the unformatted path.
        appendFormattedString(name, item.getText(), format == null ? null : format.getPgMode(), item.getProperty(), tools);
    }
    
    protected final void appendFormattedString(String name, String value, ClipboardPage formatPage,
            ClipboardProperty valueProperty, StreamBuilderToolKit tools) 
    {
        // Without a mode page or a property to format against, the raw value is written, still
        // localized.
        if (formatPage == null || valueProperty == null) 
        {
            appendString(name, value, tools, true);
        }
        else 
        {
            // Sets the content source to constant on the mode page at index 2 of .pyModes before
            // the formatter uses it.
            ClipboardPage pgMode = formatPage.getProperty(".pyModes").getPageValue(2);
            //set source to constant
            pgMode.putString(".pyContent ", "constant");
            // The formatter reads the active property, so valueProperty replaces it for the call.
            // The finally restores the saved one whether formatting succeeds or throws.
            ClipboardProperty cpActive = tools.getActive();
            tools.putActive(valueProperty);
            try 
            {
                value = (String) ((PegaAPI) tools).invokeLibraryRuntime("pega_uiengine_formatter",
                        "pxFormatValue--(String,ClipboardPage,boolean)", new Object[] { value, pgMode, true });
            } 
            catch (Throwable th) 
            {
                // On any failure, the original value is written unformatted and the method
                // returns. The finally still runs first.
                oLog.error("exception while applying format for chart value", th);
                appendString(name, value, tools, true);
                return;
            } finally {
                tools.putActive(cpActive);
            }
            // strip comments, scripts, styles and all remaining tags
            String regex = "\\<\\!--.*--\\>";
            value = value.replaceAll(regex, "");
            regex = "\\<\\s*script[^\\<]*\\>.*\\</\\s*script\\s*\\>";
            value = value.replaceAll(regex, "");
            regex = "\\<\\s*style[^\\<]*\\>.*\\</\\s*style\\s*\\>";
            value = value.replaceAll(regex, "");
            // Removes each remaining tag whose body has no angle bracket or caret.
            regex = "\\<[^\\<^\\>]+\\>";
            value = value.replaceAll(regex, "").trim();            
            // Entities are decoded and then only the angle brackets are re-escaped. So "a &lt; b
            // &amp; c" becomes "a < b & c" and ends as "a &lt; b & c".
            value = StringEscapeUtils.unescapeHtml(value);
            value = value.replaceAll("<", "&lt;");
            value = value.replaceAll(">", "&gt;");
            appendString(name, value, tools, true);
        }        
    }
    
    public final void appendOption(DimensionOutput co, String key, String name, Object value, StreamBuilderToolKit tools, boolean localize) 
    {
        // Custom options are looked up by the lowercased key, but the JSON name is written as
        // given. String.valueOf turns a null value into the text "null".
        String k = key.toLowerCase();
        if (!co.getConfiguration().hasCustomOption(k)) 
        {
            appendString(name, String.valueOf(value), tools, localize);
        }
    }

    public final void appendOption(DimensionOutput co, String name, Object value, StreamBuilderToolKit tools, boolean localize) 
    {
        if (value instanceof Boolean) {
            // The Boolean becomes the string "1" or "0". That string goes back through this
            // overload to the else branch, with the name used as both key and name.
            appendOption(co, name, ((Boolean) value).booleanValue() ? "1":"0", tools, localize);
        } else {
            appendOption(co, name, name, value, tools, localize);
        } 
    }

    public final void appendOption(DimensionOutput co, String name, boolean value, StreamBuilderToolKit tools, boolean localize) 
    {
        // Primitive booleans are written as the quoted strings "1" or "0", not as JSON true or
        // false.
        appendOption(co, name, value ? "1":"0", tools, localize);
    }

    public final void appendOptionIfNotNull(DimensionOutput co, String name, Object value, StreamBuilderToolKit tools, boolean localize) 
    {
        // Skipping null avoids writing the text "null" as an option value.
        if (value != null) {
            appendOption(co, name, value, tools, localize);
        }
    }

    protected final void appendString(String name, String value, StreamBuilderToolKit tools, boolean localize) 
    {
        // The comma is written before the name, so it separates this pair from the previous entry.
        doStack(tools);
        
        if (localize)
        {
            // When localize is set, the value is used as the lookup text for a pyCaption
            // localization.
            value = tools.getLocalizedTextForString("pyCaption", value);
        }
        
        // A null name writes a bare value, as used for array elements. The value is always quoted,
        // even when it holds a number.
        if (name != null) {
            tools.appendString("\"");
            tools.appendString(StringUtils.escapeIntoJSONString(name));
            tools.appendString("\":");
        }
        tools.appendString("\"");
        tools.appendString(StringUtils.escapeIntoJSONString(value));
        tools.appendString("\"");
    }

    protected final void appendNumber(String name, Number value, StreamBuilderToolKit tools) {
        doStack(tools);
        if (name != null) {
            tools.appendString("\"");
            tools.appendString(StringUtils.escapeIntoJSONString(name));
            tools.appendString("\":");
        }
        // The number is unquoted. A null value writes the JSON literal null.
        tools.appendString(String.valueOf(value));
    }

    protected final void appendBoolean(String name, boolean value, StreamBuilderToolKit tools) {
        doStack(tools);
        if (name != null) {
            tools.appendString("\"");
            tools.appendString(StringUtils.escapeIntoJSONString(name));
            tools.appendString("\":");
        }
        // Written as an unquoted true or false, unlike appendOption, which writes quoted "1" or
        // "0".
        tools.appendString(String.valueOf(value));
    }

    protected final void startArray(String name, StreamBuilderToolKit tools) {
        // The array counts as one entry of its enclosing level, and the pushed counter then tracks
        // its elements. Example: startObject(null), appendString("a","x",…), startArray("b"),
        // appendNumber(null,1), appendNumber(null,2), endArray, endObject gives
        // {"a":"x","b":[1,2]}.
        doStack(tools);
        if (name != null) {
            tools.appendString("\"");
            tools.appendString(StringUtils.escapeIntoJSONString(name));
            tools.appendString("\":");
        }
        tools.appendString("[");
        stack.push(0);
    }

    protected final void endArray(StreamBuilderToolKit tools) {
        tools.appendString("]");
        // Popping returns to the parent level, whose counter already includes this array. No comma
        // comes before the closing bracket.
        stack.pop();
    }

    protected final void startObject(String name, StreamBuilderToolKit tools) {
        // Works like startArray, with a new counter for the object's members. Pass a null name for
        // an object inside an array.
        doStack(tools);
        if (name != null) {
            tools.appendString("\"");
            tools.appendString(StringUtils.escapeIntoJSONString(name));
            tools.appendString("\":");
        }
        tools.appendString("{");
        stack.push(0);
    }

    protected final void endObject(StreamBuilderToolKit tools) {
        tools.appendString("}");
        // Discards the object's counter, so later writes continue the parent level's comma
        // sequence.
        stack.pop();
    }
}
