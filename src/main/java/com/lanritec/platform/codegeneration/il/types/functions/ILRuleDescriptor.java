/*
 * Describes a call to a resolved rule: the signature from ResolvedFunctionDescriptor plus the
 * dispatcher's stack behavior, an aspect and a RuleHandle naming the rule. A RuleHandle identifies
 * the rule by a page record type and an array of key expressions. A key may be a literal string
 * wrapped as an ILConstant or any other expression. equals and hashCode compare constant keys by
 * their string values, so a handle built from strings matches one built from the equivalent
 * constants.
 */
package com.lanritec.platform.codegeneration.il.types.functions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.types.ILFunctionType;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;

import java.util.Arrays;

public class ILRuleDescriptor extends ResolvedFunctionDescriptor {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final RuleDispatcher.StackBehavior stackBehavior;
    private final RuleHandle ruleHandle;
    private final Aspect aspect;

    public ILRuleDescriptor(final ILFunctionType signature, final RuleDispatcher.StackBehavior stackBehavior, final RuleHandle ruleHandle, final Aspect aspect) {
        super(signature);
        this.stackBehavior = stackBehavior;
        this.ruleHandle = ruleHandle;
        this.aspect = aspect;
    }

    public RuleDispatcher.StackBehavior getStackBehavior() {
        return this.stackBehavior;
    }

    public RuleHandle getRuleHandle() {
        return this.ruleHandle;
    }

    public Aspect getAspect() {
        return this.aspect;
    }

    @Override
    public <V> V accept(final ILFunctionDescriptorVisitor<V> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return String.format("ILRuleDescriptor[signature=%s, ruleHandle=%s, aspect=%s stackBehavior=%s]", this.signature, this.ruleHandle, this.aspect,
                this.stackBehavior);
    }


    public static class RuleHandle {

        private final ILPageRecordType ruleType;
        /**
         * Stored as given and not copied; getExpressionKeys returns this same array.
         */
        private ILExpression[] keys;

        /**
         * Each string is wrapped by ILConstant.create, so {"A","B"} becomes two ILConstant keys; a
         * null keys array throws NullPointerException from Arrays.stream.
         */
        public RuleHandle (final ILPageRecordType ruleType, final String[] keys) {
            this(ruleType, Arrays.stream(keys).map(ILConstant::create).toArray(ILExpression[]::new));
        }

        public RuleHandle (final ILPageRecordType ruleType, final ILExpression[] keys) {
            this.ruleType = ruleType;
            this.keys = keys;
        }

        public ILPageRecordType getRuleType () {
            return this.ruleType;
        }

        public String[] getKeys () {

            // Returns the string values only when every key is an ILConstant; if any key is some
            // other expression the result is an empty array, not a partial list. An empty keys
            // array counts as all-constant and also yields an empty array.
            return areKeysConstant() ? Arrays.stream(this.keys).map(RuleHandle::apply).toArray(String[]::new) : new String [0];
        }

        public ILExpression[] getExpressionKeys () {
            return this.keys;
        }

        /**
         * Stops scanning at the first key that is not an ILConstant.
         */
        private boolean areKeysConstant() {
            boolean areConstantKeys = true;
            for(ILExpression expr : keys) {
                if (!(expr instanceof ILConstant)){
                    areConstantKeys = false;
                    break;
                }
            }
            return areConstantKeys;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RuleHandle that = (RuleHandle) o;

            if (ruleType != null ? !ruleType.equals(that.ruleType) : that.ruleType != null)
                return false;
            // The choice between string and expression form is made from this handle's keys and
            // applied to both sides. Constant keys are compared as strings element by element;
            // otherwise Arrays.equals uses each expression's equals.
            return Arrays.equals(areKeysConstant() ? getKeys() : getExpressionKeys(),
                    areKeysConstant() ? that.getKeys() : that.getExpressionKeys());

        }

        /**
         * Expects the ILConstant to hold a String; any other value type throws ClassCastException.
         */
        private static String apply(ILExpression ele){
            return (String)(((ILConstant)ele).getValue());
        }

        @Override
        public int hashCode() {
            int result = ruleType != null ? ruleType.hashCode() : 0;
            // For non-constant keys getKeys is empty and Arrays.hashCode of an empty array is 1,
            // so the hash becomes 31 times the rule type's hash plus 1 and depends only on the
            // rule type.
            result = 31 * result + Arrays.hashCode(getKeys());
            return result;
        }

        @Override
        public String toString() {
            // Prints the expression form, so non-constant keys still show up.
            return "RuleHandle[ruleType=" + ruleType + ", keys=" + Arrays.toString(getExpressionKeys()) + ']';
        }
    }

}
