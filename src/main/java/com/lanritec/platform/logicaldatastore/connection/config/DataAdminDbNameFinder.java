package com.lanritec.platform.logicaldatastore.connection.config;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Set;

/**
 * A Service Provider Interface that should be realized with a capability to
 * interrogate the current instance of Rules to get a complete list of all
 * Data-Admin-DB-Name pages.
 */
public interface DataAdminDbNameFinder
{
    /**
     * Implementations return every Data-Admin-DB-Name page; the result seeds the configuration
     * map.
     */
    static final String VERSION = "$Id:$";

    /**
     * Access all records of a certain class from the attached database.
     */
    Set<ClipboardPage> findAll();
}
