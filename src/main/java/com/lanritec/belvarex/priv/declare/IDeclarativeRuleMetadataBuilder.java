/*
 * Fluent builder for IDeclarativeRuleMetadata, where each setter returns the builder for chaining
 * and build yields the metadata. No setter for scope is declared here, so scope is not set through
 * this builder.
 */
package com.lanritec.belvarex.priv.declare;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface IDeclarativeRuleMetadataBuilder {

	public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";

	public static final String VERSION = "$Id: IDeclarativeRuleMetadataBuilder.java 0 2019-10-10 14:59:43Z - $";

	public IDeclarativeRuleMetadataBuilder setRuleDefinition(ClipboardPage ruleDefinition);

	public IDeclarativeRuleMetadataBuilder setWhenChangeListPropertyName(String changeListPropN);

	public IDeclarativeRuleMetadataBuilder setWhenChangeContainerPropertyName(String changeContainerPropertyN);

	public IDeclarativeRuleMetadataBuilder setExecutionClass(String executionClass);

	public IDeclarativeRuleMetadata build();
}
