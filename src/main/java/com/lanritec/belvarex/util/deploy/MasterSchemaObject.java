/*
 * Base for classes that read a schema XML document and gather names into a set. A subclass fills
 * the set in populateElements, uses retrieveType to filter tables by their schematype attribute,
 * and calls addElement to store each name; getElements hands the set back. The constants hold the
 * XML tag and attribute names the subclasses look up.
 */
package com.lanritec.belvarex.util.deploy;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import org.w3c.dom.Document;

public abstract class MasterSchemaObject {

    private static final String VERSION = "$Id: MasterSchemaObject.java 75334 2013-12-05 19:45:51Z DevUserD $";

    /**
     * Stored the schema values as constants.
     */
    protected static final String VIEW = "viewGroup";
    protected static final String TABLE = "table";
    protected static final String COLUMN = "column";
    protected static final String SCHEMA = "schematype";
    protected static final String TRUNCATE = "truncate";
    protected static final String DELETE = "delete";
    protected static final String NAME = "name";
    protected static final String RULESET = "ruleset";
    protected static final String RULES = "rules";
    protected static final String DATA = "data";

    /**
     * An empty type set means no filtering by schema type.
     */
    private final Set<SchemaType> types = Sets.newHashSet();
    private final Set<String> elements = Sets.newHashSet();

    public MasterSchemaObject(){

    }

    public MasterSchemaObject(SchemaType...schemaTypes){
        types.addAll(Arrays.asList(schemaTypes));
    }

    public abstract void populateElements(Document aDocument);

    /**
     * Accepts any value when no types were given. Otherwise the attribute must contain the
     * lower-cased string form of one of the types anywhere within it, since the match is by
     * substring.
     */
    protected boolean retrieveType(final String possibleType){

        if(types.isEmpty()) return true;

        return types.stream().anyMatch(type -> possibleType.contains(type.toString().toLowerCase()));

    }

    protected void addElement(String element){
        this.elements.add(element);
    }

    /**
     * Returns the set itself rather than a copy, so callers see later additions and can change its
     * contents.
     */
    protected Set<String> getElements(){
        return this.elements;
    }


}
