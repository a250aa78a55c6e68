/*
 * Stand-in for javax.wsdl.extensions.addressing.UsingAddressing, the WSDL extension element
 * <wsaw:UsingAddressing> of a WS-Addressing-aware WSDL4J; wsdl4j 1.6.x has no such package.
 * Called members only.
 */
package javax.wsdl.extensions.addressing;

import javax.wsdl.extensions.ExtensibilityElement;

/**
 * Marks a binding or port that declares the use of WS-Addressing.
 */
public interface UsingAddressing extends ExtensibilityElement
{
}
