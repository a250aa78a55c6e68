/*
 * Works out the list of service definitions for a configuration. The list is either handed in
 * directly or loaded from the platform database as the configuration instances of every child
 * class of Data-Decision-Service, optionally filtered by service name. The builder keeps both
 * sources, and the one chosen last before build wins, because each setter either sets or clears
 * platformTools. Only build runs the database lookup. Every definition it creates shares the
 * builder's health-check registration, so any replacement registration must be set before build.
 */
package com.lanritec.dsm.dnode.impl.prpc.service;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.lanritec.dsm.dnode.impl.core.PegaObjectBrowser;
import com.lanritec.dsm.dnode.impl.prpc.service.health.ServiceHealthCheckRegistration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceConfiguration {

    private static Logger log = LoggerFactory.getLogger(ServiceConfiguration.class);

    /**
     * Holds the builder's list object as is, without copying it, so with useServiceDefinitions
     * this is the caller's own list.
     */
    private final List<ServiceDefinition> serviceDefinitions;
    private final ServiceHealthCheckRegistration serviceHealthCheckRegistration;

    private ServiceConfiguration(Builder builder) {
        serviceDefinitions = builder.definitions;
        serviceHealthCheckRegistration = builder.serviceHealthCheckRegistration;
    }

    /**
     * Returns the service definitions collected when this configuration was built.
     *
     * @return a list of service definitions
     */
    public List<ServiceDefinition> getAllAvailableServices() {
        // Returns the stored list itself, so changes made through it are seen by every other
        // holder of this configuration.
        return serviceDefinitions;
    }

    public ServiceHealthCheckRegistration getServiceHealthCheckRegistration() {
        return serviceHealthCheckRegistration;
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    public static class Builder {

        /**
         * Starts empty, so a build with neither source chosen yields a configuration with no
         * services.
         */
        private List<ServiceDefinition> definitions = new ArrayList<>();
        private ServiceHealthCheckRegistration serviceHealthCheckRegistration = new ServiceHealthCheckRegistration();
        /**
         * A non-null value is the only signal that build should query the database.
         */
        private PublicAPI platformTools;
        private String[] platformServiceNames;

        private Builder() {}

        public Builder withServiceHealthCheckRegistration(ServiceHealthCheckRegistration serviceHealthCheckRegistration) {
            this.serviceHealthCheckRegistration = serviceHealthCheckRegistration;
            return this;
        }

        public Builder useServiceDefinitions(List<ServiceDefinition> serviceDefinitions) {
            this.definitions = serviceDefinitions;
            // Clearing platformTools makes this list win even if usePlatformRegisteredServices was
            // called earlier.
            this.platformTools = null;
            return this;
        }

        public Builder usePlatformRegisteredServices(PublicAPI tools, String... serviceNames) {
            platformTools = tools;
            // An empty name array means no filtering, because getServiceDefinitions keeps every
            // configuration when the name set is empty.
            platformServiceNames = serviceNames;
            return this;
        }

        public ServiceConfiguration build() {
            if (platformTools != null) {
                // Replaces any list given through useServiceDefinitions and uses whatever
                // registration is current at this point.
                definitions = InstantiateServices.getRegisteredServicesFromDatabase(platformTools, serviceHealthCheckRegistration, platformServiceNames);
            }
            return new ServiceConfiguration(this);
        }
    }

    private static class InstantiateServices {

        /**
         * Walks the child classes of Data-Decision-Service and collects their definitions. Any
         * exception ends the walk and is only logged, so the caller gets the definitions gathered
         * before the failure, possibly an empty list.
         */
        private static List<ServiceDefinition> getRegisteredServicesFromDatabase(PublicAPI tools, ServiceHealthCheckRegistration serviceHealthCheckRegistration, String... serviceNames) {
            List<ServiceDefinition> registeredServices = new ArrayList<>();
            try {
                ClassDefinition def = tools.getDatabase().getClassDef("Data-Decision-Service");
                Iterator<ClassDefinition> iterator = def.getChildrenIter();
                while (iterator.hasNext()) {
                    ClassDefinition service = iterator.next();
                    // Duplicate names collapse in the set, and the set is rebuilt for each child
                    // class.
                    List<ServiceDefinition> serviceDefinitions = getServiceDefinitions(tools, service, serviceHealthCheckRegistration, Sets.newHashSet(serviceNames));
                    registeredServices.addAll(serviceDefinitions);
                }

            } catch (Exception e) {
                log.error("Unable to get list of DSM services", e);
            }
            return registeredServices;
        }

        private static List<ServiceDefinition> getServiceDefinitions(PublicAPI tools, ClassDefinition dsmServiceClassDef, ServiceHealthCheckRegistration serviceHealthCheckRegistration, Set<String> services) {
            ClipboardPage[] configurations = getDefinedConfigurationsForService(tools, dsmServiceClassDef);
            // A class with no configuration instances contributes nothing.
            if(configurations.length == 0) {
                return Collections.emptyList();
            }

            List<ServiceDefinition> serviceDefinitions = new ArrayList<>();
            for(ClipboardPage configuration : configurations) {
                String serviceName = configuration.getString("pxServiceName", true);
                // The match is exact. For example, names {"DataFlow"} keep only pages whose
                // pxServiceName is exactly "DataFlow", while an empty set keeps every page.
                if (services.isEmpty() || services.contains(serviceName)) {
                    ServiceDefinition serviceDefinition = ServiceDefinition.newBuilder(tools)
                            .fromPage(configuration)
                            .withServiceHealthCheckRegistration(serviceHealthCheckRegistration).build();
                    log.debug("Found registered service definition for [{}]: [{}]", dsmServiceClassDef, serviceDefinition);
                    serviceDefinitions.add(serviceDefinition);
                }
            }
            return serviceDefinitions;
        }

        private static ClipboardPage[] getDefinedConfigurationsForService(PublicAPI tools, ClassDefinition service) {
            // Runs an object-browser query built from the class name and copies the results into
            // an array so that its length can be checked.
            Iterable<ClipboardPage> serviceInstances = PegaObjectBrowser.getBuilderWithWhereClause(service.getName()).build(tools).execute(tools);
            return Iterables.toArray(serviceInstances, ClipboardPage.class);
        }
    }

}
