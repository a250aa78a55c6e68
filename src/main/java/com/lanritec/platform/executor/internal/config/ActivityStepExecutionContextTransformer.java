/*
 * Copies the six fields of an activity-step execution context onto a new clipboard page and reads
 * them back. The page is built by the caller-supplied factory, so this class never chooses the
 * page's class or name. toPage and fromPage must use the same six property names for a round trip
 * to give back equal values.
 */
package com.lanritec.platform.executor.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ActivityStepExecutionContext;

import java.util.function.BiFunction;

/**
 * Transforms {@link ActivityStepExecutionContext} instance to and from {@link ClipboardPage}
 */
public final class ActivityStepExecutionContextTransformer {
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ActivityStepExecutionContextTransformer() {
    }

    /**
     * Transforms {@link ActivityStepExecutionContext} instance to {@link ClipboardPage}
     */
    public static ClipboardPage toPage(
            BiFunction<String, String, ClipboardPage> pageFactory, ActivityStepExecutionContext context) {
        // The factory is called with both arguments null. Every field is then written as a string
        // property, so the page holds only text values.
        ClipboardPage page = pageFactory.apply(null, null);
        page.putString("pzClassName", context.getClassName());
        page.putString("pzActivityName", context.getActivityName());
        page.putString("pzActivityStep", context.getActivityStep());
        page.putString("pzRuleSet", context.getRuleSetName());
        page.putString("pzRuleSetVersion", context.getRuleSetVersion());
        page.putString("pzCircumstance", context.getCircumstance());
        return page;
    }

    /**
     * Transform {@link ClipboardPage} to {@link ActivityStepExecutionContext} instance
     */
    public static ActivityStepExecutionContext fromPage(ClipboardPage page) {
        // The constructor arguments are positional, so this order must match the constructor's
        // parameter order. A swap here would silently exchange values such as rule set name and
        // version.
        return new ActivityStepExecutionContext(
                page.getString("pzClassName"),
                page.getString("pzActivityName"),
                page.getString("pzActivityStep"),
                page.getString("pzRuleSet"),
                page.getString("pzRuleSetVersion"),
                page.getString("pzCircumstance"));
    }
}
