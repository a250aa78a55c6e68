package com.lanritec.platform.environment.configuration.internal;

import javax.naming.RefAddr;

/**
 * A javax.naming reference address whose content is a plain string value held with its property
 * name as the address type.
 */
class RefAddrPropertyData extends RefAddr {

    private static final long serialVersionUID = 1L;
    private String propertyValue;

    /**
     * Creates a new instance of RefAddrPropertyData.
     *
     * @param aPropertyName  The name of the property represented by this instance.
     * @param aPropertyValue The value of the property represented by this instance.
     */
    RefAddrPropertyData(String aPropertyName, String aPropertyValue) {
        super(aPropertyName);
        this.propertyValue = aPropertyValue;
    }

    @Override
    public Object getContent() {
        // Returns the stored String, which may be null if null was given.
        return propertyValue;
    }
}
