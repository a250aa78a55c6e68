/*
 * Holds what the SOAP generator collects for one connector. The four name fields are fixed at
 * construction, while the request and response parameter collections start empty and are filled by
 * the generator afterwards.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What the SOAP rule generator collects for one connector (one WSDL operation): the operation
 * signature, the unique service name of the connector, the operation name, its style and the
 * request and response parameters with their connector properties.
 */
class SOAPConnectorDetails
{
    final String MethodSig;
    final String ServiceName;
    final String MethodName;
    final String Style;

    /**
     * Only the references are final: the lists stay mutable, and request and response parameters
     * are kept apart.
     */
    final Collection<SOAPMethodParameter> RequestParams = new ArrayList<>();
    final Collection<SOAPMethodParameter> ResponseParams = new ArrayList<>();

    SOAPConnectorDetails(String aMethodSig, String aServiceName, String aMethodName, String aStyle)
    {
        MethodSig = aMethodSig;
        ServiceName = aServiceName;
        MethodName = aMethodName;
        Style = aStyle;
    }
}
