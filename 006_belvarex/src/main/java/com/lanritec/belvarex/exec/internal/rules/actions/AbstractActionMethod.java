/*
 * Generates the Java source of one private helper method through the shared ModelAssembler, and
 * builds the expression that calls it. The constructor fixes the method's unique name and its
 * parameter map. generate() then temporarily changes the assembler's repeat and scope state, emits
 * the header, the subclass body and the closing brace, and restores that state even if emission
 * throws. Because the header and the call expression both walk the same sorted parameter map, call
 * arguments line up with the declared parameters.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractActionMethod implements ActionMethod {
    public static final String VERSION = ModuleVersion.register("$Id: AbstractActionMethod.java 0 2019-10-10 14:59:01Z - $");
    protected final Map<String, String> mContextClasses;
    protected final Map<String, String> mParameters;
    protected final ModelAssembler mAssembler;
    protected final Action.ActionType mActionType;
    protected final boolean mBeginRepeat;
    protected final String mReturnType;
    protected final String mName;

    public AbstractActionMethod(ModelAssembler aAssembler, Action.ActionType aActionType, String aReturnType, String aNamePrefix, Map<String, String> aParameters, Map<String, String> aContextClasses, boolean aBeginRepeat) {
        super();
        this.mContextClasses = aContextClasses;
        this.mBeginRepeat = aBeginRepeat;
        this.mActionType = aActionType;
        this.mReturnType = aReturnType;
        this.mAssembler = aAssembler;
        this.mName = aAssembler.getUniqueID(aNamePrefix);
        // Keys are parameter names and values are Java type text; the TreeMap sorts by name, so
        // the declaration order and the call order always agree.
        this.mParameters = new TreeMap<>();
        // Every generated method receives the trace info parameter, whatever parameters the caller
        // supplies.
        this.mParameters.put("pz_CurrentTraceInfo", RuleTraceInfo.class.getSimpleName());

        if ("embedded".equals(aAssembler.getCurrentRepeatType())) {
            this.mParameters.putAll(ActionForEach.gMethodArgTypes);
        }

        // Caller parameters are added last, so they replace a same-named entry from the trace or
        // repeat defaults.
        if (aParameters != null) {
            this.mParameters.putAll(aParameters);
        }

        aAssembler.addImport(RuleTraceInfo.class.getName());
    }

    @Override
    public final List<ActionMethod> generate() {
        String oldRepeatType = this.mAssembler.getCurrentRepeatType();
        if (this.mBeginRepeat) {
            this.mAssembler.setCurrentRepeatType("embedded");
        }

        boolean oldIsForEach = this.mAssembler.isRepeatTypeForEach();
        if (this.mActionType == Action.ActionType.FOR_EACH_PAGE_IN) {
            this.mAssembler.setRepeatTypeIsForEach(true);
        }

        if (this.mContextClasses != null) {
            this.mAssembler.pushScopedContext(this.mContextClasses);
        }

        List result = null;

        try {
            this.methodHeader();
            result = this.methodBody();
            this.methodFinish();
        } finally {
            if (this.mContextClasses != null) {
                this.mAssembler.popScopedContext();
            }

            if (this.mActionType == Action.ActionType.FOR_EACH_PAGE_IN) {
                this.mAssembler.setRepeatTypeIsForEach(oldIsForEach);
            }

            if (this.mBeginRepeat) {
                this.mAssembler.setCurrentRepeatType(oldRepeatType);
            }

        }

        return result != null ? result : Collections.EMPTY_LIST;
    }

    public final String generateMethodCallExpression() {
        return this.generateMethodCallExpression(Collections.EMPTY_MAP);
    }

    @Override
    public String generateMethodCallExpression(Map<String, String> aArgs) {
        if (aArgs == null) {
            aArgs = Collections.EMPTY_MAP;
        }

        StringBuffer result = StringBufferFactory.acquire(256);
        result.append(this.mName).append('(');
        Iterator i = this.mParameters.keySet().iterator();

        while (i.hasNext()) {
            String parameter = (String) i.next();
            // A parameter without a supplied argument is passed by its own name, which relies on a
            // same-named variable existing at the call site; e.g. parameters {a,
            // pz_CurrentTraceInfo} with args {a→"x"} give <name>(x, pz_CurrentTraceInfo).
            if (aArgs.containsKey(parameter)) {
                result.append((String) aArgs.get(parameter));
            } else {
                result.append(parameter);
            }

            if (i.hasNext()) {
                result.append(", ");
            }
        }

        result.append(')');
        return StringBufferFactory.exchangeForString(result);
    }

    protected abstract List<ActionMethod> methodBody();

    protected void methodFinish() {
        this.mAssembler.addCode("}");
    }

    protected void methodHeader() {
        // Emits "private <returnType> <name>(" followed by "Type key" pairs separated by commas,
        // e.g. "String a, RuleTraceInfo pz_CurrentTraceInfo", then ") {".
        this.mAssembler.addCode("private ").append(this.mReturnType).append(" ").append(this.mName).append("(");
        Iterator i = this.mParameters.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            this.mAssembler.addCode((String) entry.getValue()).append(" ").append((String) entry.getKey());
            if (i.hasNext()) {
                this.mAssembler.addCode(", ");
            }
        }

        this.mAssembler.addCode(") {\n");
    }
}
