package com.lanritec.belvarex.priv.rulemgmt;

/**
 * What RuleMgmtUtils.fetchArchiveInfo and fetchArchiveContents read from an archive. No caller
 * reads any part of it yet.
 */
public interface ArchiveMetaInfo
{
}
