package com.lanritec.dsm.dnode.api.dataset.operation;

import com.lanritec.dsm.dnode.api.stream.DataObservable;

/**
 * Drop the dataset.
 * 
 */
public abstract class DropDatasourceOperation extends Operation<Void> {

    public static final String NAME = "DropOperation";

    public DropDatasourceOperation() {
        super(NAME);
    }

    @Override
    public boolean isExposed() {
        // Returns false to hide this operation. Operation.isExposed returns true by default.
        return false;
    }

    /**
     * 
     * @return drop the datasource setup from the runtime
     */
    public abstract DataObservable<Void> drop();
}
