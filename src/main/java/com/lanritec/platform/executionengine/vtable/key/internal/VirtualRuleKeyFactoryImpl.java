/*
 * Produces VirtualRuleKey instances through the base AbstractObjectFactory's acquireObject and
 * releaseObject, supplying newProduct to create blank keys and clearObject to empty them. Apart
 * from acquireForExpressions, the acquire paths resolve a ClassDefinition and an instance id and
 * then call VirtualRuleKey.init with the class's rule-specific table key maker. The map-based
 * paths read pxObjClass, pxInsId and the declarative rule-name field. The doWithKey methods wrap
 * an acquire, apply the caller's operation and release the key in a finally block. The class also
 * serves as a RuleHandleFactory, turning a rule type name into a key.
 */
package com.lanritec.platform.executionengine.vtable.key.internal;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;
import com.lanritec.platform.executionengine.vtable.OperationOnInsId;
import com.lanritec.platform.executionengine.vtable.OperationOnKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.executionengine.vtable.rulespecific.RuleSpecificStrategyFactory;

import javax.inject.Inject;

public class VirtualRuleKeyFactoryImpl extends AbstractObjectFactory implements VirtualRuleKeyFactory, RuleHandleFactory {

	private static final String VERSION = ModuleVersion.register(
			"$Id: VirtualRuleKeyFactoryImpl.java 96446 2014-07-03 16:08:38Z SampleUser $");

	private static final LogHelper oLog = new LogHelper(VirtualRuleKeyFactoryImpl.class);

	/**
	 * Handed to the base factory constructor along with the factory name and the logger.
	 */
	private final static int POOL_SIZE = 128;

	private final ClassMap classDefinitionProvider;

	private final InstanceNameAPI instanceNameProvider;

	private final RuleSpecificStrategyFactory strategyFactory;

	@Inject
	public VirtualRuleKeyFactoryImpl(ClassMap classDefinitionProvider, InstanceNameAPI instanceNameProvider,
			RuleSpecificStrategyFactory strategyFactory) {
		super("VirtualRuleKeyFactoryImpl", POOL_SIZE, oLog);
		this.classDefinitionProvider = classDefinitionProvider;
		this.instanceNameProvider = instanceNameProvider;
		this.strategyFactory = strategyFactory;
	}

	@Override
	protected Object newProduct() {
		return new VirtualRuleKey();
	}

	/**
	 * Empties the key through clean; the cached hash stays until the key is initialised again.
	 */
	@Override
	protected void clearObject(Object aRef) {
		((VirtualRuleKey) aRef).clean();
	}

	@Override
	public VirtualRuleKey acquire(StringMap aRuleKeys) {
		VirtualRuleKey key = (VirtualRuleKey) acquireObject();
		populateFromKeys(aRuleKeys, key);
		return key;
	}

	/**
	 * Creates the key with new rather than through acquireObject, unlike the other acquire
	 * methods.
	 */
	@Override
	public VirtualRuleKey acquireForExpressions(String targetName) {
		VirtualRuleKey key = new VirtualRuleKey();
		populateForRDE(targetName, key);
		return key;
	}

	@Override
	public VirtualRuleKey acquire(String aHandle) throws DatabaseException {
		// The instance name provider turns the handle into a key map, and may throw
		// DatabaseException while doing so; the map is then handled like acquire(StringMap).
		return acquire(instanceNameProvider.getKeysFromRuleInsKey(aHandle));
	}

	@Override
	public VirtualRuleKey acquire(ClassDefinition definition, String aInsId) {
		return acquire(definition, aInsId, null);
	}

	public VirtualRuleKey acquire(ClassDefinition definition, String aInsId, String ruleName) {
		VirtualRuleKey keys = (VirtualRuleKey) acquireObject();
		// The group-by key comes from the class's table key maker; if that maker is null, init
		// upper-cases the id instead.
		keys.init(definition, aInsId, ruleName, strategyFactory.getRuleSpecificStrategy(definition.getUCName())
				.getTableKeyMaker());

		return keys;
	}

	@Override
	public void release(VirtualRuleKey aKey) {
		releaseObject(aKey);
	}

	private void populateFromKeys(StringMap aRuleKeys, VirtualRuleKey key) {
		// pxObjClass must name a known class, since classDef is dereferenced on the following
		// lines.
		ClassDefinition classDef = this.classDefinitionProvider.getDefOrNull(aRuleKeys.getString("pxObjClass"));
		String insId = aRuleKeys.getString("pxInsId");
		// For classes listed in oDeclarativeKeyNames, the entry names the map field that holds the
		// declarative rule name; other classes get a null rule name.
		String ruleNameKey = DictionaryName.oDeclarativeKeyNames.getString(classDef.getName());
		String ruleNameVal = ruleNameKey != null ? aRuleKeys.getString(ruleNameKey) : null;

		// A missing or empty pxInsId is derived from the whole key map for this class.
		if (Strings.isNullOrEmpty(insId)) {
			insId = this.instanceNameProvider.getJustInsId(aRuleKeys, classDef);
		}

		key.init(classDef, insId, ruleNameVal, strategyFactory.getRuleSpecificStrategy(classDef.getUCName())
				.getTableKeyMaker());
	}

	private void populateForRDE(String targetName, VirtualRuleKey key) {
		ClassDefinition classDef = this.classDefinitionProvider.getDefOrNull("Rule-Declare-Expressions");
		// Upper-cased here and passed with a null key maker, so init upper-cases it again with no
		// change; 'orderTotal' becomes 'ORDERTOTAL'.
		String tableKey = targetName.toUpperCase();

		key.init(classDef, tableKey, null, null);
	}

	@Override
	public RuleHandle create(String ruleType, String insId) {
		return create(ruleType, insId, null);
	}

	@Override
	public RuleHandle create(String ruleType, String insId, String ruleName) {
		// Resolves the rule type name to its class definition and returns a key taken through
		// acquireObject.
		ClassDefinition classDef = this.classDefinitionProvider.getDefOrNull(ruleType);
		return acquire(classDef, insId, ruleName);
	}

	@Override
	public <R, E extends Exception> R doWithKey(ClassDefinition defClass, String insId,
			OperationOnKey<R, E> anOperation) throws E {
		VirtualRuleKey tableKey = acquire(defClass, insId);
		// Release runs in finally, so the key goes back to the factory even when the operation
		// throws.
		try {
			return anOperation.apply(tableKey);
		} finally {
			release(tableKey);
		}
	}

	@Override
	public <R, E extends Exception> R doWithKey(String aRuleHandle, OperationOnKey<R, E> anOperation)
			throws E, DatabaseException {
		VirtualRuleKey tableKey = acquire(aRuleHandle);
		try {
			return anOperation.apply(tableKey);
		} finally {
			release(tableKey);
		}
	}

	@Override
	public <R, E extends Exception> R doWithKey(StringMap ruleKeys, OperationOnKey<R, E> anOperation) throws E {
		VirtualRuleKey tableKey = acquire(ruleKeys);
		try {
			return anOperation.apply(tableKey);
		} finally {
			release(tableKey);
		}
	}

	@Override
	public <R, E extends Exception> R doWithKey(StringMap aRuleKeys, OperationOnInsId<R, E> anOperation)
			throws E {
		// Resolves the class, insId and rule name as populateFromKeys does, but keeps insId so the
		// operation receives the resolved id next to the key, whose group-by key may be
		// transformed.
		ClassDefinition classDef = this.classDefinitionProvider.getDefOrNull(aRuleKeys.getString("pxObjClass"));
		String insId = aRuleKeys.getString("pxInsId");

		if (Strings.isNullOrEmpty(insId)) {
			insId = this.instanceNameProvider.getJustInsId(aRuleKeys, classDef);
		}

		String ruleNameKey = DictionaryName.oDeclarativeKeyNames.getString(classDef.getName());
		String ruleNameVal = ruleNameKey != null ? aRuleKeys.getString(ruleNameKey) : null;
		VirtualRuleKey tableKey = acquire(classDef, insId, ruleNameVal);
		try {
			return anOperation.apply(tableKey, insId);
		} finally {
			release(tableKey);
		}
	}

}
