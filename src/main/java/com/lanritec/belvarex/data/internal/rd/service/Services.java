/*
 * Static registry that creates one default instance of each service when the class loads and
 * returns that same instance from every getter. Most services are built with no arguments; the
 * health-check service is wired from the modules-bridge supplier and the search-event service.
 * Static initialisers run in declaration order, so those two fields must stay above
 * HEALTH_CHECK_SERVICE. Callers of the same getter share one object, so any state a service keeps
 * is shared too.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.data.external.service.ClipboardService;
import com.lanritec.belvarex.data.external.service.CommonsService;
import com.lanritec.belvarex.data.external.service.HealthCheckService;
import com.lanritec.belvarex.data.external.service.LogicService;
import com.lanritec.belvarex.data.external.service.ModelConversionService;
import com.lanritec.belvarex.data.external.service.ObjClassFilterService;
import com.lanritec.belvarex.data.external.service.PreparedValueService;
import com.lanritec.belvarex.data.external.service.ResolverService;
import com.lanritec.belvarex.data.external.service.SearchEventService;
import com.lanritec.belvarex.data.external.service.SecurityPolicyService;
import com.lanritec.belvarex.data.external.service.SymbolicDateService;
import com.lanritec.belvarex.data.external.service.ValidationsService;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.function.Supplier;

public class Services {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * A method reference, so PRModulesProvider.get runs each time the supplier is called, not when
     * this class loads.
     */
    private static final Supplier<ModulesBridge> MODULES_BRIDGE_SUPPLIER = PRModulesProvider::get;

    /**
     * Created eagerly at class load; a constructor that throws here fails initialisation of the
     * whole registry, and every getter with it.
     */
    private static final CommonsService COMMONS_SERVICE = new DefaultCommonsService();

    private static final ClipboardService CLIPBOARD_SERVICE = new DefaultClipboardService();

    private static final PreparedValueService PREPARED_VALUE_SERVICE = new DefaultPreparedValueService();

    private static final ResolverService RESOLVER_SERVICE = new DefaultResolverService();

    private static final SecurityPolicyService SECURITY_POLICY_SERVICE = new DefaultSecurityPolicyService();

    private static final ValidationsService VALIDATIONS_SERVICE = new DefaultValidationsService();

    private static final LogicService LOGIC_SERVICE = new DefaultLogicService();

    private static final SymbolicDateService SYMBOLIC_DATE_SERVICE = new DefaultSymbolicDateService();

    private static final ObjClassFilterService OBJ_CLASS_FILTER_SERVICE = new DefaultObjClassFilterService();

    private static final ModelConversionService MODEL_CONVERSION_SERVICE = new DefaultModelConversionService();

    private static final SearchEventService SEARCH_EVENT_SERVICE = new DefaultSearchEventService();

    /**
     * Receives the same search-event instance that getDefaultSearchEventService returns, so events
     * it raises reach every holder of that service.
     */
    private static final HealthCheckService HEALTH_CHECK_SERVICE = new DefaultIndexHealthCheckService(MODULES_BRIDGE_SUPPLIER, SEARCH_EVENT_SERVICE);

    /**
     * Private so the registry is only used through its static getters.
     */
    private Services() {
    }

    /**
     * Returns the supplier itself; each call to get on it asks PRModulesProvider afresh.
     */
    public static Supplier<ModulesBridge> getDefaultModulesBridgeSupplier() {
        return MODULES_BRIDGE_SUPPLIER;
    }

    public static CommonsService getDefaultCommonsService() {
        return COMMONS_SERVICE;
    }

    public static ClipboardService getDefaultClipboardService() {
        return CLIPBOARD_SERVICE;
    }

    public static PreparedValueService getDefaultPreparedValueService() {
        return PREPARED_VALUE_SERVICE;
    }

    public static ResolverService getDefaultResolverService() {
        return RESOLVER_SERVICE;
    }

    public static SecurityPolicyService getDefaultSecurityPolicyService() {
        return SECURITY_POLICY_SERVICE;
    }

    public static ValidationsService getDefaultValidationsService() {
        return VALIDATIONS_SERVICE;
    }

    public static LogicService getDefaultLogicService() {
        return LOGIC_SERVICE;
    }

    public static SymbolicDateService getDefaultSymbolicDateService() {
        return SYMBOLIC_DATE_SERVICE;
    }

    public static ObjClassFilterService getDefaultObjClassFilterService() {
        return OBJ_CLASS_FILTER_SERVICE;
    }

    public static ModelConversionService getDefaultModelConversionService() {
        return MODEL_CONVERSION_SERVICE;
    }

    /**
     * The instance created with the shared supplier and search-event service above.
     */
    public static HealthCheckService getDefaultHealthCheckService() {
        return HEALTH_CHECK_SERVICE;
    }

    public static SearchEventService getDefaultSearchEventService() {
        return SEARCH_EVENT_SERVICE;
    }
}
