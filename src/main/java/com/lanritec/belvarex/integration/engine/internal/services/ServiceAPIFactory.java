package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Chooses the ServiceAPI implementation by service type; cannot be instantiated.
 */
public class ServiceAPIFactory {
          
    private static final String VERSION = ModuleVersion.register("$Id$");
          
    private ServiceAPIFactory() {
        // Prevent instantiation
    }
    
    /**
     * Returns a ServiceAPI that can be used for handling all services implemented in 
     * the default fashion.
     * 
     * @return  a ServiceAPI instance for use in handling service requests
     */
    public static ServiceAPI getDefaultServiceAPI() {
        // Return a default instance with default processing mode
        return new ServiceAPI();
    }
    
    /**
     * Returns a ServiceAPI that can be used for handling a service implemented in the manner
     * indicated by the ServiceType enum.
     * 
     * @param type  The type of service whose implementation is being handled
     * @param mode  The processing mode of this service request
     * 
     * @return      a ServiceAPI instance for use in handling this service
     */
    public static ServiceAPI getServiceAPI(ServiceType type, ProcessingMode mode) {
        // Only REST has its own subclass; every other type gets the base ServiceAPI with the
        // requested mode.
        switch (type) {
            case REST:
                return new RESTServiceAPI(mode);
            default:
                // Return a default instance with the requested processing mode
                return new ServiceAPI(mode);
        }
    }
    
}
