package com.lanritec.platform.codegeneration.il.types.records;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;

import java.util.Map;

/**
 * Captures all the details to resolve and store information for a Page type + calculated value.
 */
public class ILPageCalculationType  extends ILPageRecordType {

    /**
     * Page type whose contents come from a calculation such as auto-population by a named rule.
     */
    private static final String VERSION = ModuleVersion.register("$Id$");

    private CalculationStrategy strategy;
    private String ruleName;
    private Map<String, String> calculationParams; // empty when no params are given

    private ILPageCalculationType(CalculationStrategy strategy, Dictionary dictionary,
                                  ClassInfo pageClass, TypeRoot typeRoot,
                                  String ruleName, Map<String, String> calculationParams) {

        super(dictionary, pageClass, typeRoot);
        this.strategy = strategy;
        this.ruleName = ruleName;
        // Copied into an immutable map so later changes to the caller's map cannot alter equality
        // or hashing; null becomes an empty map.
        this.calculationParams = calculationParams != null ?
                 ImmutableMap.copyOf(calculationParams) : ImmutableMap.of();
    }

    public CalculationStrategy getStrategy() {
        return strategy;
    }

    public String getRuleName() {
        return ruleName;
    }

    public Map<String, String> getCalculationParams() { return calculationParams; }

    @Override
    public <V> V accept(ILTypeVisitor<V> visitor) {
        return visitor.visit(this);
    }

    /**
     * Always builds a BASECLASS-rooted type; the declared return type is the page supertype.
     */
    public static ILPageRecordType resolve(CalculationStrategy strategy,
                                               Dictionary dictionary,
                                               ClassInfo calculationType,
                                               String ruleName, Map<String, String> params) {
        return new ILPageCalculationType(strategy, dictionary,
                calculationType, ILPageRecordType.TypeRoot.BASECLASS, ruleName, params);
    }


    // values for the calculation strategy
    public enum CalculationStrategy {
        AUTOPOPULATE
    }

    @Override
    public int hashCode() {
        // Uses only the base hash so it stays consistent with compareFields, which can treat a
        // calculation type as equal to a plain page type with the same class and root.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);   // comparison logic in compareFields()
    }

    @Override
    protected boolean compareFields(Object objOther) {
        // Against a plain page type only the base fields are compared, so a calculation type can
        // equal a plain page type with the same class and root while the reverse call compares the
        // same way; hashCode therefore uses only the base fields.
        boolean superEqual =  super.compareFields(objOther);
        if (objOther instanceof ILPageCalculationType) {
            return superEqual && thisEqual((ILPageCalculationType) objOther);
        }
        return superEqual;
    }

    /** Compare all the class fields */
    private boolean thisEqual(ILPageCalculationType that) {
        // Strategy is an enum, so identity comparison suffices; rule name may be null.
        return strategy == that.strategy  &&
                Objects.equal(ruleName, that.ruleName) &&
                Objects.equal(calculationParams, that.calculationParams);
    }

    @Override
    public String toString() {
        return String.format("ILCalculationType[pageClass=%s, typeRoot=%s, strategy=%s, rulename=%s, params=%s]",
                pageClass.getClassName(), typeRoot, strategy, ruleName, calculationParams);
    }
}
