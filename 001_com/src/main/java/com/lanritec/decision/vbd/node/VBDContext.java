/*
 * Gives process-wide access to the VBD parts held by the DSM service registered under "VBD". The
 * single instance is created on the first getInstance call, and its constructor looks that service
 * up once. Every getter then passes its call on to the looked-up service.
 */
package com.lanritec.decision.vbd.node;

import com.lanritec.decision.vbd.service.VBDService;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VBDContext is a singleton giving access to the VBD service registered with the ServiceManager.
 */
public class VBDContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(VBDContext.class);
    private final VBDDSMService vbdDsmService;
    private VBDService vbdService;

    private static class VBDContextHelper {
        /**
         * Class initialization runs only once, so the instance is built on first use and only
         * once.
         */
        private static final VBDContext INSTANCE = new VBDContext();
    }

    public static VBDContext getInstance() {
        return VBDContextHelper.INSTANCE;
    }

    private VBDContext() {
        vbdDsmService = (VBDDSMService) ServiceManager.getInstance().getService("VBD");
        if (vbdDsmService == null) {
            // Thrown during the holder's class initialization, this surfaces as
            // ExceptionInInitializerError, and later getInstance calls fail with
            // NoClassDefFoundError without retrying the lookup.
            throw new RuntimeException(String.format("Request to ServiceManager for %s service returned null", "VBD"));
        }
    }

    public VBDService getVBDService() {
        return vbdDsmService.getVBDService();
    }

    public VBDManagement getVBDManagement() {
        return vbdDsmService.getVBDManagement();
    }

    public VBDManagement getVBDManagement(UUID prpcMemberUuid) {
        return vbdDsmService.getVBDManagement(prpcMemberUuid);
    }

    public VBDTopology getVBDTopology() {
        return vbdDsmService.getVBDTopology();
    }

    public VBDSettingsProvider getVBDSettingsProvider() {
        return vbdDsmService.getVBDSettingsProvider();
    }

    public VBDNodeEventManager getVBDNodeEventManager() {
        return vbdDsmService.getVBDNodeEventManager();
    }
}
