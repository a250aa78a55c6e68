/*
 * Gathers ten service interfaces behind one accessor interface. The nested
 * InjectedResolutionServices implements it by receiving every service through one @Inject
 * constructor and returning the stored reference from the matching getter. Once the injector has
 * built it, the holder never changes what it references, because every field is final and nothing
 * reassigns it. A caller holding this single object can reach all ten services.
 */
package com.lanritec.belvarex.data.external.service;

import javax.inject.Inject;

public interface ResolutionServices {
    CommonsService getCommonsService();

    ValidationsService getValidationsService();

    LogicService getLogicService();

    ClipboardService getClipboardService();

    ResolverService getResolverService();

    PreparedValueService getPreparedValueService();

    SecurityPolicyService getSecurityPolicyService();

    ObjClassFilterService getObjClassFilterService();

    ModelConversionService getModelConversionService();

     HealthCheckService getHealthCheckService();
    
/**
 * Holds the ten references passed to the constructor. Each getter returns its stored reference
 * with no lookup, copy or null check, so a null passed in is returned as null.
 */
public static class InjectedResolutionServices implements ResolutionServices {

        private final CommonsService commonsService;
        private final ValidationsService validationsService;
        private final LogicService logicService;
        private final ClipboardService clipboardService;
        private final ResolverService resolverService;
        private final PreparedValueService preparedValueService;
        private final SecurityPolicyService securityPolicyService;
        private final ObjClassFilterService objClassFilterService;
        private final ModelConversionService modelConversionService;
        private final HealthCheckService healthCheckService;

        /**
         * javax.inject.Inject marks this as the constructor the injector uses. The FastClass
         * newInstance and getIndex(Class[]) expect the arguments in exactly this parameter order,
         * so reordering parameters requires matching changes there.
         */
        @Inject
        public InjectedResolutionServices(final CommonsService commonsService,
                                          final ValidationsService validationsService,
                                          final LogicService logicService,
                                          final ClipboardService clipboardService,
                                          final ResolverService resolverService,
                                          final PreparedValueService preparedValueService,
                                          final SecurityPolicyService securityPolicyService,
                                          final ObjClassFilterService objClassFilterService,
                                          final ModelConversionService modelConversionService,
                                          final HealthCheckService healthCheckService) {
            this.commonsService = commonsService;
            this.validationsService = validationsService;
            this.logicService = logicService;
            this.clipboardService = clipboardService;
            this.resolverService = resolverService;
            this.preparedValueService = preparedValueService;
            this.securityPolicyService = securityPolicyService;
            this.objClassFilterService = objClassFilterService;
            this.modelConversionService = modelConversionService;
            this.healthCheckService = healthCheckService;
        }

        @Override
        public CommonsService getCommonsService() {
            return commonsService;
        }

        @Override
        public ValidationsService getValidationsService() {
            return validationsService;
        }

        @Override
        public LogicService getLogicService() {
            return logicService;
        }

        @Override
        public ClipboardService getClipboardService() {
            return clipboardService;
        }

        @Override
        public ResolverService getResolverService() {
            return resolverService;
        }

        @Override
        public PreparedValueService getPreparedValueService() {
            return preparedValueService;
        }

        @Override
        public SecurityPolicyService getSecurityPolicyService() {
            return securityPolicyService;
        }

        @Override
        public ObjClassFilterService getObjClassFilterService() {
            return objClassFilterService;
        }

        @Override
        public ModelConversionService getModelConversionService() {
            return modelConversionService;
        }

        @Override
        public HealthCheckService getHealthCheckService() {
            return healthCheckService;
        }
    }
}
