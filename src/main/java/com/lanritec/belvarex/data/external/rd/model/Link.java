/*
 * Immutable record of one link: seven strings naming a prefix, property and class, a page prefix
 * and page class, and a linked prefix and linked class. The class is final and every field is
 * final, so nothing changes a Link once it is built.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public final class Link {

    private static final String VERSION = ModuleVersion.register("$Id: Link.java 88335 2014-05-02 06:08:57Z JaneDoe $");

    private final String prefix;
    private final String propertyName;
    private final String className;
    private final String pagePrefix;
    private final String pageClass;
    private final String linkedPrefix;
    private final String linkedClass;

    /**
     * All seven arguments are strings taken by position, so swapping two still compiles; keep the
     * order prefix, propertyName, className, pagePrefix, pageClass, linkedPrefix, linkedClass.
     */
    public Link(String prefix, String propertyName, String className, String pagePrefix, String pageClass, String linkedPrefix, String linkedClass) {
        this.prefix = prefix;
        this.propertyName = propertyName;
        this.className = className;
        this.pagePrefix = pagePrefix;
        this.pageClass = pageClass;
        this.linkedPrefix = linkedPrefix;
        this.linkedClass = linkedClass;
    }

    public String getPrefix(){
        return this.prefix;
    }
    public String getPropertyName(){
        return this.propertyName;
    }

    public String getClassName(){
        return this.className;
    }

    public String getPagePrefix(){
        return this.pagePrefix;
    }

    public String getPageClass(){
        return this.pageClass;
    }

    public String getLinkedPrefix(){
        return this.linkedPrefix;
    }

    public String getLinkedClass(){
        return this.linkedClass;
    }

}
