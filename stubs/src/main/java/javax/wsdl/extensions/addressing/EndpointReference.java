/*
 * Stand-in for javax.wsdl.extensions.addressing.EndpointReference, the WSDL extension element
 * <wsa:EndpointReference> of a WS-Addressing-aware WSDL4J; wsdl4j 1.6.x has no such package.
 * Called members only.
 */
package javax.wsdl.extensions.addressing;

import javax.wsdl.extensions.ExtensibilityElement;

/**
 * A WS-Addressing endpoint reference declared on a WSDL port.
 */
public interface EndpointReference extends ExtensibilityElement
{
    /**
     * @return the WS-Addressing namespace the endpoint reference is written in
     */
    String getNamespace();
}
