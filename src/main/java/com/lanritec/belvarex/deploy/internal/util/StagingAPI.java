/*
 * Declares a serializable contract for staging rule changes given as clipboard pages and
 * committing them to a database, with both steps throwing DatabaseException.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.Serializable;

import javax.annotation.Nonnull;

public interface StagingAPI extends Serializable {

    String VERSION = "$Id: $";

    void stageRuleChange(ClipboardPage aRuleChange) throws DatabaseException;

    void commit(@Nonnull Database aDatabase) throws DatabaseException;
}
