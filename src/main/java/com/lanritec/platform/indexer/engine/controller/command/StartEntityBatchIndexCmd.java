/*
 * Entity command with no extra state; instances for equal entities compare equal, while other
 * command classes for that entity do not.
 */
package com.lanritec.platform.indexer.engine.controller.command;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

public class StartEntityBatchIndexCmd extends AbstractEntityCommand {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public StartEntityBatchIndexCmd(final IndexableEntity entity) {
        super(entity);
    }
}
