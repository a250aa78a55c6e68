/*
 * Describes the field mapping for the "rule" search index. Rule set, rule name, class name,
 * availability and lock owner are mapped as analyzed, stored strings carrying the shared string
 * multi fields, while rule set version is mapped without multi fields. The base class decides when
 * addPropertyMapping is called.
 */
package com.lanritec.platform.pegasearch.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.Field;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.StringField;

import java.util.List;

public class RuleIndexBuilder extends AbstractIndexBuilder {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Created eagerly at class initialization; the private constructor makes this the only
	 * instance.
	 */
	private static final RuleIndexBuilder INSTANCE = new RuleIndexBuilder();

	private RuleIndexBuilder() {
	};

	/**
	 * Declared to return the IndexBuilder type, so callers depend on the interface rather than
	 * this class.
	 */
	public static IndexBuilder getInstance() {
		return INSTANCE;
	}

	@Override
	protected IndexRequestContent addPropertyMapping(IndexRequestContent builder, boolean useDataTypes,
			boolean storeAllProps) {
		// Built once per call from the two flags, then attached to every string field below except
		// pyRuleSetVersion.
		List<Field> multiFields = createStringMultiFields(useDataTypes, storeAllProps);
		builder.addField(new StringField("pyRuleSet").analyzeField(true).storeField(true).addMultiFields(multiFields));
		builder.addField(new StringField("pyRuleSetVersion").analyzeField(true).storeField(true));
		builder.addField(new StringField("pyRuleName").analyzeField(true).storeField(true).addMultiFields(multiFields));
		builder.addField(new StringField("pyClassName").analyzeField(true).storeField(true).addMultiFields(multiFields));
		builder.addField(new StringField("pyRuleAvailable").analyzeField(true).storeField(true).addMultiFields(multiFields));
		builder.addField(new StringField("pxInstanceLockedBy").analyzeField(true).storeField(true).addMultiFields(multiFields));
		// Returns the same builder it received, now holding the added fields, so calls can be
		// chained.
		return builder;
	}

	@Override
	public String getIndexName() {
		return "rule";
	}
}
