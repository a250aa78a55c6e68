package com.lanritec.belvarex.session.external.mgmt.autostreams.packaging.replication;

/**
 * The data of a replicated page, as handed out by {@link IReplicatedPage#getData()} for a
 * negotiated id and, optionally, a subset of its properties.
 */
public interface IReplicatedPageData
{
}
