/*
 * Resolves the activity a step refers to into its definition page. The reference text is split
 * into a class and a name, with the step page's class used when the text names no class. The pair
 * is then checked through the FUAHelper against the assembler. Any failure records validation
 * messages, adds a marker comment to the generated code and yields null.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerStepContext;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

class ActivityDefinitionReader {
    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ActivityDefinitionReader.java 0 2019-10-10 14:59:02Z - $");

    @VisibleForTesting
    static final String INVALID_ACTIVITY_STEP_MSG = "\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid Activity Name";

    @VisibleForTesting
    static final String INVALID_ACTIVITY_ASSEMBLER_MSG = "// Valid activity name must be specified.\n";

    private final Supplier<FUAHelper> fuaHelper;

    private final Assembler assembler;

    private final ActivityAssemblerStepContext stepContext;

    /**
     * The FUAHelper lookup is deferred through a supplier, so it is resolved only when
     * readDefinition reaches the check; the other constructor lets callers inject all three
     * collaborators.
     */
    ActivityDefinitionReader(final ActivityAssemblerContext ctx) {
        this(() -> PREngineProvider.getGen().getFUAHelper(), ctx.mFUA, ctx.mCurrentStepContext);
    }

    ActivityDefinitionReader(final Supplier<FUAHelper> fuaHelper, final Assembler assembler, final ActivityAssemblerStepContext stepContext) {
        this.fuaHelper = Objects.requireNonNull(fuaHelper);
        this.assembler = Objects.requireNonNull(assembler);
        this.stepContext = Objects.requireNonNull(stepContext);
    }

    /**
     * Returns null after recording errors in three cases: the name is blank, no class can be found
     * (no dot and a blank step page class), or checkActivityInstance itself returns null, because
     * Optional.map turns a null result into an empty Optional that reaches orElseGet.
     */
    ClipboardPage readDefinition(final ClipboardProperty definion) {
        return Optional.of(getActivityClassAndName(definion))
                .filter(info -> {
                    boolean result = StringUtils.isNotBlank(info.getValue());
                    // A blank name is reported on the reference property itself, and then again on
                    // the step page property by the fallback.
                    if (!result) {
                        definion.addMessage(INVALID_ACTIVITY_STEP_MSG);
                    }
                    return result;
                })
                .filter(info -> StringUtils.isNotBlank(info.getKey()))
                .map(info -> fuaHelper.get().checkActivityInstance(info.getKey(), null, info.getValue(), definion, assembler))
                .orElseGet(() ->
                {
                    stepContext.mStepPageProperty.addMessage(INVALID_ACTIVITY_STEP_MSG);
                    assembler.addCode(INVALID_ACTIVITY_ASSEMBLER_MSG);
                    return null;
                });
    }

    private Pair<String, String> getActivityClassAndName(ClipboardProperty inputActivityProperty) {
        String inputActivityRef = Strings.nullToEmpty(inputActivityProperty.getStringValue()).trim();
        // An index below 1 covers both no dot and a leading dot: 'Open' and '.Open' give (step
        // page class, 'Open'), while 'Work-A.Open' gives ('Work-A', 'Open'); only the first dot
        // splits, so 'A.B.C' gives ('A', 'B.C').
        int dotIndex = inputActivityRef.indexOf('.');
        return ImmutablePair.of(
                dotIndex < 1 ? stepContext.mStepPageClass : inputActivityRef.substring(0, dotIndex),
                inputActivityRef.substring(dotIndex + 1)
        );
    }
}
