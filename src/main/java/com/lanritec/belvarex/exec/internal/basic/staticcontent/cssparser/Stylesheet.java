/*
 * Holds the ordered list of top-level containers for one parsed document. getNewContainer creates
 * a container of the given type, appends it and returns it, so the caller can keep filling a
 * container that is already in place.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates Containers for a single CSS document
 */
public class Stylesheet {
	
	// Module Version
    private static final String VERSION = ModuleVersion.register("$Id: Stylesheet.java 159332 2015-10-20 08:28:40Z JohnDoe $");

    List<Container> containers = new ArrayList<Container>();

    public Stylesheet() {
    }


    /**
     * Returns the live list rather than a copy.
     */
    public List<Container> getContainers() {
        return containers;
    }

    public void add(Container container) {
        containers.add(container);
    }

    public Container getNewContainer(Container.Type type) {
        Container container = new Container(type);
        containers.add(container);
        return container;
    }
}
