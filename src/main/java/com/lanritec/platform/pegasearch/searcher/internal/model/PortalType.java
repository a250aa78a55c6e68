/*
 * The two portals a search comes from; USER selects the work result class.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model;

/**
 * The portal a search is made from: a developer's (which may search rules) or a user's.
 */
public enum PortalType {
    DEVELOPER,
    USER
}
