/*
 * Gathers the settings of a declarative rule into one metadata object through chained setters,
 * then checks them together when it is built. Each setter writes straight into the single
 * DeclarativeRuleMetadata created by the constructor and returns the builder, so calls can be
 * chained in any order. build forces the scope to 1 before validating, collects every failed check
 * into one message and throws IllegalStateException if any failed. The same metadata object is
 * returned, so setter calls made on the builder after build still change that result.
 */
package com.lanritec.belvarex.exec.internal.declare;

import com.lanritec.belvarex.priv.declare.DeclarativeAction;
import com.lanritec.belvarex.priv.declare.IDeclarativeRuleMetadata;
import com.lanritec.belvarex.priv.declare.IDeclarativeRuleMetadataBuilder;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Default implementation for the Builder pattern.
 */
public class DeclarativeRuleMetadataBuilder implements IDeclarativeRuleMetadataBuilder {
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";
    public static final String VERSION = "$Id: DeclarativeRuleMetadataBuilder.java 0 2019-10-10 14:59:00Z - $";

    // Error messages thrown during validations.
    public static final String SCOPE_NOT_SET = "Scope for the declarative is not set";
    public static final String EXECUTION_CLASS_NOT_SET = "Execution class for the declarative is not set";
    public static final String EXECUTION_CLASS_IS_INVALID = "Execution class provided doesn't implement ";
    public static final String EXECUTION_CLASS_NOT_FOUND = "Could not find the provided Execution class ";
    public static final String CONTAINER_PROPERTY_NOT_SET = "Container Property Name is not set";
    public static final String PAGELIST_PROPERTY_NAME_NOT_SET = "Pagelist Property Name is not set";
    public static final String IMMEDIATE_SCOPE_SUPPORTED = "Only Immediate scope(1) is supported";
    public static final String RULE_INSTANCE_NOT_SET = "Rule instance must be provided";

    // Separates error messages
    public static final String MESSAGE_SEPARATOR = "\n";

    /**
     * The only state; every setter writes into it and build returns this same object.
     */
    DeclarativeRuleMetadata mMetadata;

    /**
     * Public constructor.
     */
    public DeclarativeRuleMetadataBuilder() {
        mMetadata = new DeclarativeRuleMetadata();
    }

    /**
     * Creates and returns the built {@link IDeclarativeRuleMetadata} object.
     */
    public IDeclarativeRuleMetadata build() {
        // Scope is always set here rather than by the caller
        setScope(1);
        // validate throws before the return, so a caller never receives metadata that failed a
        // check.
        validate();
        return mMetadata;
    }

    private void validate() {
        // Each failure is appended with a leading separator, so one missing container name gives
        // "\nContainer Property Name is not set"; the text stays empty only when every check
        // passes.
        StringBuilder sbMessage = StringBuilderFactory.acquire();

        // Zero counts as unset; because build calls setScope(1) first, this check cannot fail when
        // reached from build.
        if (mMetadata.getScope() == 0) {
            sbMessage.append(MESSAGE_SEPARATOR).append(SCOPE_NOT_SET);
        }

        //Validate if ExecutionClass is set and if it returns an object of the correct interface
        if (mMetadata.getExecutionClass() == null) {
            sbMessage.append(MESSAGE_SEPARATOR).append(EXECUTION_CLASS_NOT_SET);
        } else {
            try {
                // Class.forName loads the named class, and asSubclass throws ClassCastException
                // when that class is not assignable to DeclarativeAction, which selects the
                // invalid-class message.
                Class declarativeActionClass = Class.forName(mMetadata.getExecutionClass());
                // Given className does represent a valid class
                declarativeActionClass.asSubclass(DeclarativeAction.class);
            } catch (ClassNotFoundException e) {
                // Class Name given is not a valid class
                sbMessage.append(MESSAGE_SEPARATOR).append(EXECUTION_CLASS_NOT_FOUND)
                        .append(mMetadata.getExecutionClass());
            } catch (ClassCastException e) {
                // Class doesn't implement DeclarativeAction
                sbMessage.append(MESSAGE_SEPARATOR).append(EXECUTION_CLASS_IS_INVALID)
                        .append(DeclarativeAction.class.getCanonicalName());
            }
        }

        // The property names and the rule definition are checked only for null, so an empty string
        // passes.
        if (mMetadata.getWhenChangeContainerPropName() == null) {
            sbMessage.append(MESSAGE_SEPARATOR).append(CONTAINER_PROPERTY_NOT_SET);
        }

        if (mMetadata.getWhenChangeListPropName() == null) {
            sbMessage.append(MESSAGE_SEPARATOR).append(PAGELIST_PROPERTY_NAME_NOT_SET);
        }

        if (mMetadata.getRuleDefinition() == null) {
            sbMessage.append(MESSAGE_SEPARATOR).append(RULE_INSTANCE_NOT_SET);
        }

        // An empty result here means no check failed.
        String errorMessage = StringBuilderFactory.exchangeForString(sbMessage);

        // Example: with no execution class and no rule definition set, the message holds both
        // texts, each after a newline, and a single exception reports both.
        if (!errorMessage.isEmpty()) {
            throw new IllegalStateException(errorMessage);
        }
    }

    /**
     * Sets the scope.
     */
    private IDeclarativeRuleMetadataBuilder setScope(int aScope) {
        mMetadata.setScope(aScope);
        return this;
    }

    /**
     * Sets the executable class canonical name.
     *
     * @return this
     */
    public IDeclarativeRuleMetadataBuilder setExecutionClass(String aExecutionClass) {
        // Stored without checking; a null or unloadable class name is caught only by validate
        // during build.
        mMetadata.setExecutionClass(aExecutionClass);
        return this;
    }

    public IDeclarativeRuleMetadataBuilder setWhenChangeContainerPropertyName(String aWhenChangeContainerPropName) {
        mMetadata.setWhenChangeContainerPropName(aWhenChangeContainerPropName);
        return this;
    }

    public IDeclarativeRuleMetadataBuilder setWhenChangeListPropertyName(String aWhenChangeListPropName) {
        mMetadata.setWhenChangeListPropName(aWhenChangeListPropName);
        return this;
    }

    @Override
    public IDeclarativeRuleMetadataBuilder setRuleDefinition(ClipboardPage aRuleDefinition) {
        // Stored as given; validate rejects only a null page.
        mMetadata.setRuleDefinition(aRuleDefinition);
        return this;
    }
}
