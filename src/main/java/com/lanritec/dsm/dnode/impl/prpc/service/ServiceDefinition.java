/*
 * Describes one configured service instance through a clipboard page that holds its service name,
 * instance name and java class name, and creates the DsmService object from that page by
 * reflection on first use. The class comes from a fixed table for the services listed there and
 * otherwise from the page's pxJavaClassName. start registers a generic health check, runs the
 * service's Start operation in FORCE mode when this node is a server member and DEFAULT mode
 * otherwise, then finalizes the health check. ServiceModeResolver decides server membership from
 * node classification types, the dsm/services prconfig setting, or a flag on AbstractDsmService.
 * Equality and hashing use the service name, instance name and resolved class name, never the
 * service object.
 */
package com.lanritec.dsm.dnode.impl.prpc.service;

import com.google.common.base.MoreObjects;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.lanritec.dsm.dnode.api.prpc.service.AbstractDsmService;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.DsmServiceComposite;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.impl.prpc.service.health.ServiceHealthCheckRegistration;
import com.lanritec.dsm.dnode.util.Utils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ServiceDefinition {

    private static LogHelper log = new LogHelper(ServiceDefinition.class);
    
    private static final String JAVA_CLASS_NAME = "pxJavaClassName";
    private static final String NON_DEFAULT_SERVICE = "Non-Default";

    /**
     * This is the page given to the builder, not a copy, so the getters read its current values.
     */
    private final ClipboardPage serviceConfiguration;
    private final ServiceHealthCheckRegistration serviceHealthCheckRegistration;
    /**
     * Volatile so the double-checked locking in getDsmService publishes a fully built object. When
     * fromDsmService preset it, reflection never runs.
     */
    private volatile DsmService service;

    /*
    * Maps a service name and its instance kind (Default or Non-Default) to the java class implementing it.
    * For services listed here the configured java class name is not used.
    * */
    private static final Table<String, String, String> dsmServicesJavaClasses = HashBasedTable.create();

    static {
        // The row is the service name and the column is the instance kind. For these rows the
        // page's pxJavaClassName is ignored.
        dsmServicesJavaClasses.put("DataFlow", "Default", "com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowServiceManager");
        dsmServicesJavaClasses.put("DataFlow", "Non-Default", "com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowServiceInstanceImpl$DataFlowInstanceHolder");
    }

    private ServiceDefinition(Builder builder) {
        serviceConfiguration = builder.configuration;
        serviceHealthCheckRegistration = builder.serviceHealthCheckRegistration;
        service = builder.service;
    }

    /**
     * Renames the current thread for the duration so log lines show which service is starting.
     * Once the service object exists, failures are logged rather than thrown.
     */
    public void start(PublicAPI tools) {
        String threadName = Thread.currentThread().getName();
        try {
            Thread.currentThread().setName("DSM init service: " + getDsmService() );
            serviceHealthCheckRegistration.registerGenericServiceHealthCheck(tools, getDsmService());
            startService(tools);
        } catch (Exception e) {
            log.error(e, "Failed to start service: [%s]", getDsmService());
        } finally {
            // Restores the caller's thread name even when starting failed.
            Thread.currentThread().setName(threadName);
        }
    }

    /**
     * A service without a "Start" operation is only logged as started. Otherwise await blocks
     * until the bootstrap finishes, and the health check is finalized either way.
     */
    private void startService(PublicAPI tools) {
        log.info("Starting serviceDefinition: [%s]", getDsmService());
        try {
            if(getDsmService().isSupported("Start")) {
                StartOperation startOperation = (StartOperation) getDsmService().getOperationByName("Start");
                StartOperation.BootstrapMode mode = isServerMode() ? StartOperation.BootstrapMode.FORCE : StartOperation.BootstrapMode.DEFAULT;
                startOperation.bootstrap(mode, null).await(tools);
            }
            log.info("Started the service: [%s] and has member state: [%s]", getDsmService(),getDsmService().getMemberState());
        } finally {
            // Also finalize generic service if start fails
            serviceHealthCheckRegistration.finalizeHealthCheck(tools, getDsmService());
        }
    }

    public static Builder newBuilder(PublicAPI tools) {
        return new Builder(tools);
    }

    public String getServiceName() {
        return serviceConfiguration.getString("pxServiceName");
    }

    public String getInstanceName() {
        return serviceConfiguration.getString("pyInstanceName");
    }

    public ClipboardPage getServiceConfiguration() {
        return serviceConfiguration;
    }

    /**
     * The outer check skips the lock once the service exists. The inner check stops two threads
     * that both saw null from creating two instances. If instantiation throws, the field stays
     * null and the next call tries again.
     */
    public DsmService getDsmService() {
        if (service == null) {
            synchronized (this) {
                if (service == null) {
                    service = instantiateService();
                }
            }
        }
        return service;
    }

    /**
     * Determines whether the current node is a server member of this service, either directly
     * or, for a composite service, through any of its children services.
     *
     * @return whether the member is joining as a server or client
     */
    public boolean isServerMode() {
        if (ServiceModeResolver.isServerNode(getDsmService())) {
            return true;
        }
        // The call above has already filled the field, so it is non-null here. A composite counts
        // as server mode when any child would be a server node.
        if (service instanceof DsmServiceComposite) {
            final List<DsmService> childrenServices = ((DsmServiceComposite) service).getChildrenServices();
            return childrenServices.stream().anyMatch(ServiceModeResolver::isServerNode);
        }
        return false;
    }

    /**
     * Returns true, meaning startup is blocked, when the service has no Start operation.
     */
    public boolean blocksPlatformStartup() {
        if(getDsmService().isSupported("Start")) {
            StartOperation startOperation = (StartOperation) getDsmService().getOperationByName("Start");
            return startOperation.blocksPlatformStartup();
        }
        //default value is PlatformStartup is blocked
        return true;
    }

    /**
     * The resolved class needs a public constructor taking a ClipboardPage, or for composites a
     * ClipboardPage and a boolean that receives isRoot(). A missing class, a missing constructor
     * or a constructor failure is logged with the page's pzInsKey and rethrown as PRRuntimeError.
     */
    private DsmService instantiateService() {
        final ClipboardPage input = getServiceConfiguration();
        try {
            String javaClassName = resolveJavaClassName();
            log.debug("Resolved java class for [%s.%s] to: [%s]", getServiceName(), getInstanceName(), javaClassName);
            Class<?> clazz = Class.forName(javaClassName);
            DsmService dsmService;
            if (!Utils.isDescendantOf(clazz, DsmServiceComposite.class)) {
                dsmService = (DsmService) clazz.getConstructor(ClipboardPage.class).newInstance(input);
                log.debug("Created non-composite dsm service: [%s]", dsmService);
            } else {
                dsmService = (DsmService) clazz.getConstructor(ClipboardPage.class, boolean.class).newInstance(input, isRoot());
                log.debug("Created composite dsm service: [%s]", dsmService);
            }
            return dsmService;
        } catch (Exception e) {
            log.error(e, "Unable to create DSM service %s", input.getString("pzInsKey"));
            throw new PRRuntimeError(e);
        }
    }

    /**
     * For example, service "DataFlow" with instance "Default" gives DataFlowServiceManager, and
     * DataFlow with any other instance name gives the Non-Default holder class. A service absent
     * from the table returns the page's pxJavaClassName.
     */
    String resolveJavaClassName() {
        if (dsmServicesJavaClasses.containsRow(getServiceName())) {
            if (getInstanceName().equals("Default")) {
                return dsmServicesJavaClasses.get(getServiceName(), "Default");
            } else {
                return dsmServicesJavaClasses.get(getServiceName(), NON_DEFAULT_SERVICE);
            }
        } else {
            return serviceConfiguration.getString(JAVA_CLASS_NAME);
        }
    }

    public boolean isRoot() {
        return Utils.isDescendantOf(resolveJavaClassName(), DsmServiceComposite.class);
    }

    @Override
    public String toString() {
        // Reads the field instead of getDsmService, so printing never instantiates the service.
        // omitNullValues drops dsmService and isServerMode until the service exists.
        return MoreObjects.toStringHelper(this)
                .add("serviceName", getServiceName())
                .add("instanceName", getInstanceName())
                .add("dsmService", service)
                .add("isServerMode", service != null ? isServerMode() : null)
                .omitNullValues()
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ServiceDefinition)) return false;

        ServiceDefinition otherServiceDef = (ServiceDefinition) other;

        // The health-check registration and the service object take no part, so two definitions
        // built from equal pages are equal.
        return getServiceName().equals(otherServiceDef.getServiceName()) &&
                getInstanceName().equals(otherServiceDef.getInstanceName()) &&
                resolveJavaClassName().equals(((ServiceDefinition) other).resolveJavaClassName());
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal definitions get equal hashes.
        return getInstanceName().hashCode() * getServiceName().hashCode() * resolveJavaClassName().hashCode();
    }

    public static class Builder {
        private ServiceHealthCheckRegistration serviceHealthCheckRegistration;
        private ClipboardPage configuration;
        private DsmService service = null;

        private Builder(PublicAPI tools) {
            // Starts from a fresh Data-Decision-Service page. fromPage and fromDsmService replace
            // it, which discards values set earlier through the with-methods, while with-methods
            // called afterwards write into the replacing page.
            configuration = tools.createPage("Data-Decision-Service", StringUtils.EMPTY);
        }

        public Builder withServiceType(String serviceType) {
            configuration.putString("pxServiceName", serviceType);
            return this;
        }

        public Builder withServiceInstanceType(String instanceType) {
            configuration.putString("pyInstanceName", instanceType);
            return this;
        }

        public Builder withJavaClassName(String javaClassName) {
            configuration.putString(JAVA_CLASS_NAME, javaClassName);
            return this;
        }

        public Builder withServiceHealthCheckRegistration(ServiceHealthCheckRegistration serviceHealthCheckRegistration) {
            this.serviceHealthCheckRegistration = serviceHealthCheckRegistration;
            return this;
        }

        public Builder fromPage(ClipboardPage page) {
            this.configuration = page;
            return this;
        }

        /**
         * Presetting the service makes getDsmService return it without reflection. The page is the
         * one the service itself opens.
         */
        public Builder fromDsmService(DsmService service) {
            this.service = service;
            this.configuration = service.openConfigurationPage();
            return this;
        }

        public ServiceDefinition build() {
            return new ServiceDefinition(this);
        }
    }

    /**
     * Resolves whether the current node takes part in a service. A node joins a service when one of
     * its node classification types matches the type configured on the service, or when the service
     * is listed in the <code>dsm/services</code> prconfig setting.
     */
    public static class ServiceModeResolver {

        private ServiceModeResolver() {
            // static access
        }

        public static boolean isServiceConfiguredToJoin(DsmService service) {
            return isEnabledViaNodeType(service) || isEnabledViaPrConfig(service, getConfiguredServicesToJoin());
        }

        private static boolean isEnabledViaNodeType(DsmService service) {
            // A blank or absent classification type never matches, whatever types this node has.
            final Set<String> thisNodeTypes = ServiceHelper.getCurrentNodeClassificationTypes();
            String nodeClassificationType = service.getNodeClassificationType().orNull();
            return StringUtils.isNotBlank(nodeClassificationType) && thisNodeTypes.contains(nodeClassificationType);
        }

        /**
         * The prconfig setting is configured with two variants:
         * Variant 1: ServiceName
         * Variant 2: ServiceName/ServiceInstanceName
         */
        static boolean isEnabledViaPrConfig(DsmService service, String setting) {
            final String serviceType = service.getServiceName();
            final String instanceName = service.getInstanceName();

            // Entries are comma-separated. The service name is trimmed and compared ignoring case,
            // and the instance name is trimmed and compared exactly. For service DataFlow with
            // instance "Realtime": "ADM,DataFlow/Default" returns true on the second entry, while
            // "DataFlow" alone returns whether "Realtime" is among the service's default
            // instances. An entry with more than one slash never matches.
            if (setting != null) {
                for (String part : setting.split(",")) {
                    String[] definition = part.split("/");

                    if (hasNoInstanceNameDefined(definition, serviceType)) {
                        // The first bare-name match decides the result, even when it is false, so
                        // later entries are not checked.
                        return service.getDefaultInstances().contains(service.getInstanceName());
                    }
                    if (hasServiceInstanceOrDefaultInstanceDefined(definition, serviceType, instanceName)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static boolean hasNoInstanceNameDefined(String[] definition, String serviceType) {
            return definition.length == 1 && definition[0].trim().equalsIgnoreCase(serviceType);
        }

        private static boolean hasServiceInstanceOrDefaultInstanceDefined(String[] definition, String serviceType, String instanceName) {
            return definition.length == 2 && definition[0].trim().equalsIgnoreCase(serviceType) &&
                    (definition[1].trim().equals(instanceName) || definition[1].trim().equals("Default"));
        }

        private static String getConfiguredServicesToJoin() {
            // An unset setting yields null, which isEnabledViaPrConfig treats as no match.
            return ServiceHelper.getSettingsProvider().getPrConfigSetting("dsm/services", null);
        }

        static boolean isServerNode(DsmService service) {
            boolean serviceConfiguredToJoin = isServiceConfiguredToJoin(service);
            if(service instanceof AbstractDsmService) {
                // An AbstractDsmService can also make this node a member regardless of
                // configuration.
                return serviceConfiguredToJoin || ((AbstractDsmService) service).currentNodeIsAlwaysPartOfTheService();
            }
            return serviceConfiguredToJoin;
        }
    }
}
