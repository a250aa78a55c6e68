/*
 * Produces an OpenAPI model for a whole service package or for one of its services; both generator
 * methods throw UnsupportedOperationException whatever their arguments, so no OpenAPI object is
 * returned.
 */
package com.lanritec.platform.integrationengine.openapigen.internal;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import io.swagger.v3.oas.models.OpenAPI;

/**
 * Builds the OpenAPI definition of a service package's services. How service rules map to the
 * definition was not shipped.
 */
public class OASDefinitionGen {

    /**
     * The thread argument is not kept; each generator method takes its own.
     */
    public OASDefinitionGen(PRThread prthread) {
    }

    public OpenAPI generateOASDefinitionforSvcPkg(ClipboardPage servicePackagePage, ClipboardProperty serviceMethods, PRThread prthread) {
        throw new UnsupportedOperationException("OASDefinitionGen.generateOASDefinitionforSvcPkg: not shipped");
    }

    public OpenAPI generateOASDefinitionForSingleSvc(ClipboardPage servicePackagePage, ClipboardPage servicePage, PRThread prthread) {
        throw new UnsupportedOperationException("OASDefinitionGen.generateOASDefinitionForSingleSvc: not shipped");
    }
}
