/*
 * Stamps a rule definition page with declarative metadata through one shared instance.
 * addDeclarativeMetadata runs three steps in order. First it registers the rule's when references
 * through DeclarativeCommonImpl, using the container and list property names that the metadata
 * supplies. Then it marks the definition as declarative. Finally it records the definition's
 * execution class name.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.internal.declare.DeclarativeRuleMetadataBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.IDeclarativeRuleMetadata;
import com.lanritec.belvarex.priv.declare.IDeclarativeRuleMetadataBuilder;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

public class DeclarativeMetadataUtilImpl implements DeclarativeMetadataUtil {
	public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativeMetadataUtilImpl.java 0 2019-10-10 14:59:00Z - $");

	/**
	 * Both names are properties set on the rule definition page: the first receives true, and the
	 * second receives the execution class.
	 */
	public static final String EXECUTION_IDENTIFIER_PROP_NAME = "pyIsDeclarative";
	public static final String EXECUTION_JAVA_CLASS_PROP_NAME = "pyDeclarativeExecutionClass";

	private static DeclarativeMetadataUtil gInstance = null;

	/**
	 * Created lazily on the first call; the constructor is private, so this is the only way to get
	 * an instance.
	 */
	public static DeclarativeMetadataUtil getInstance() {
		if (gInstance == null) {
			gInstance = new DeclarativeMetadataUtilImpl();
		}

		return gInstance;
	}

	private DeclarativeMetadataUtilImpl() {
	}

	/**
	 * Returns a new builder on each call, so no builder state is shared between callers.
	 */
	public IDeclarativeRuleMetadataBuilder getDeclarativeRuleMetadataBuilder() {
		return new DeclarativeRuleMetadataBuilder();
	}

	public void addDeclarativeMetadata(IDeclarativeRuleMetadata aRuleMetadata, PRThread aThread) {
		addWhenRefsToMetadata(aRuleMetadata, aThread);
		addDeclarativeIdentifierToMetadata(aRuleMetadata);
		addJavaClassNameToMetadata(aRuleMetadata);
	}

	public void addWhenRefsToMetadata(IDeclarativeRuleMetadata aRuleMetadata, PRThread aThread) {
		DeclarativeCommonImpl.getInstance().addWhenRefsForRule(aRuleMetadata.getRuleDefinition(),
															   aRuleMetadata.getWhenChangeContainerPropName(),
															   aRuleMetadata.getWhenChangeListPropName(),
															   aThread);
	}

	/**
	 * The identifier property is set to true and is not read first, so calling this again leaves
	 * the same result.
	 */
	public void addDeclarativeIdentifierToMetadata(IDeclarativeRuleMetadata aRuleMetadata) {
		ClipboardProperty lDeclarativeIdentifierProp = aRuleMetadata.getRuleDefinition().getProperty(EXECUTION_IDENTIFIER_PROP_NAME);
		lDeclarativeIdentifierProp.setValue(true);
	}

	public void addJavaClassNameToMetadata(IDeclarativeRuleMetadata aRuleMetadata) {
		ClipboardProperty lPropExecutionClassFullName = aRuleMetadata.getRuleDefinition().getProperty(EXECUTION_JAVA_CLASS_PROP_NAME);
		lPropExecutionClassFullName.setValue(aRuleMetadata.getExecutionClass());
	}
}
