/*
 * Builds an OpenAPI model with a new OASDefinitionGen on each call and turns it into text with the
 * swagger Json or Yaml pretty printer, so nothing is kept between calls.
 */
package com.lanritec.platform.integrationengine.openapigen.internal;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.integrationengine.openapigen.OpenAPIGenerator;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.OpenAPI;

import javax.validation.constraints.NotNull;

public class OpenAPIGeneratorImpl implements OpenAPIGenerator {

    @Override
    @NotNull
    public String generateOASDefinitionforSvcPkg(@NotNull ClipboardPage servicePackagePage,
                                                 @NotNull ClipboardPage serviceMethods,
                                                 @NotNull OutputFormat outputFormat,
                                                 @NotNull PRThread prthread) {

        OASDefinitionGen oasDefinitionGen = new OASDefinitionGen(prthread);
        // Only the pxResults property of serviceMethods is passed on, not the page itself.
        OpenAPI openAPI = oasDefinitionGen.generateOASDefinitionforSvcPkg(servicePackagePage,serviceMethods.getProperty("pxResults"),prthread);
        return convertOpenAPItoString(openAPI,outputFormat);
    }

    @Override
    @NotNull
    public String generateOASDefinition(@NotNull ClipboardPage servicePage,
                                        @NotNull ClipboardPage servicePackagePage,
                                        @NotNull OutputFormat outputFormat,
                                        @NotNull PRThread prthread) {

        OASDefinitionGen oasDefinitionGen = new OASDefinitionGen(prthread);
        // The generator takes the package page first and the service page second, the reverse of
        // this method's parameter order.
        OpenAPI openAPI = oasDefinitionGen.generateOASDefinitionForSingleSvc(servicePackagePage, servicePage,prthread);
        return convertOpenAPItoString(openAPI, outputFormat);

    }

    @NotNull
    private static String convertOpenAPItoString(@NotNull OpenAPI openAPI,
                                                 @NotNull OutputFormat op) {
        // Only JSON is checked, so YAML and any other value, including null, produce YAML output.
        if (op== OutputFormat.JSON)
            return Json.pretty(openAPI);
        else
            return Yaml.pretty(openAPI);
    }
}
