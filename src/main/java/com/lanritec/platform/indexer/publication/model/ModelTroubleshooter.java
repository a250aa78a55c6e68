package com.lanritec.platform.indexer.publication.model;

/**
 * A <b>ModelTroubleshooter</b> is reported to by a model whenever the model is undergoing construction.
 * 
 * 
 */
public interface ModelTroubleshooter
{
	/**
	 * Queried by the model builder; the reporting methods below are called as properties are
	 * imported or clash across rulesets.
	 */
	public boolean isFresh();

	public void reportImportedProperty(PublishedProperty<?> recorded);

	public void reportRulesetConflict(PublishedProperty<?> property);
}
