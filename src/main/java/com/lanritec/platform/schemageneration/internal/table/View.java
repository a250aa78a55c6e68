package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.table.ViewQueryManipulationUtils;

import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Model class representing a view inside the database. Unlike tables it has a
 * string containing its query, nothing else.
 *
 * This is effectively immutable.
 */
public class View extends AbstractSQLObject<View> {
    /**
     * Registered once per class load so the module version registry can report this file's
     * revision.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final String storedSelectQuery;

    public View(String name,
                String databaseName,
                @Nullable String overrideSchema,
                DBPlatform sourceDBType,
                String storedSelectQuery) {
        super(name, databaseName, overrideSchema, sourceDBType);
        // The query is stored exactly as given, with no parsing or validation; it can only be
        // changed through replaceQuery or cloneWithNewQualifiers.
        this.storedSelectQuery = storedSelectQuery;
    }

    public String getStoredSelectQuery() {
        return storedSelectQuery;
    }

    @Override
    public boolean isView() {
        return true;
    }

    @Override
    public View cloneWithNewQualifiers(String name, String databaseName, @Nullable String overrideSchema) {
        // The new name is also substituted into the stored query text, so a query that refers to
        // the view by its own name keeps pointing at the renamed view.
        return new View(name,
                        databaseName,
                        overrideSchema,
                        getSourceDBType(),
                        ViewQueryManipulationUtils.replaceViewName(storedSelectQuery, getName(), name));
    }

    /**
     * Creates a new view with different query string.
     *
     * @param newQuery New query for the view
     * @return New view
     */
    public View replaceQuery(String newQuery) {
        // The Optional schema is unwrapped back to null because the constructor takes the override
        // schema as a nullable value.
        return new View(getName(), getDatabaseName(), getOverrideSchema().orElse(null), getSourceDBType(), newQuery);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "name='" + getName() + '\'' +
                ", dbName='" + getDatabaseName() + '\'' +
                ", overrideSchema='" + getOverrideSchema() + '\'' +
                ", sourceDBType='" + getSourceDBType() + '\'' +
                ", storedSelectQuery='" + storedSelectQuery + '\'' +
                '}';
    }

    /**
     * Creates a new View
     *
     * @param view XML element of the view. Should have a length 1 getElementsByTagName("select")
     * @param databaseName The name to map the new view to
     * @param overrideSchema The name of the schema to override, if any
     * @param sourceDBType The platform that supplied the view in XML
     * @return A new View object
     */
    public static View fromDom(Element view, String databaseName, @Nullable String overrideSchema, DBPlatform sourceDBType) {
        // A view without a name attribute is rejected here, before its query is read.
        String name = DOMHelper.getStringAttribute(view, "name")
                .orElseThrow(() -> new IllegalArgumentException("Views must have a name"));
        String selectQuery = extractViewSelectQuery(view);
        return new View(name, databaseName, overrideSchema, sourceDBType, selectQuery);
    }

    /**
     * Extracts a view query from the XML and returns it as a string.
     *
     * @param view XML element of the view. Should have a length 1 getElementsByTagName("select")
     * @return Query contained on the view as a string
     */
    private static String extractViewSelectQuery(Element view) {
        // Only the first select element is used, and any later ones are ignored; if none is
        // present, the call throws with the view name in the message.
        return DOMHelper.nodeListToElementStream(view.getElementsByTagName("select"))
                .findFirst()
                .map(Node::getTextContent)
                .orElseThrow(() -> new IllegalArgumentException("Could not find select query for view " + view.getAttribute("name")));
    }

    @Override
    protected void writeObjectToDom(Document doc, Element dbElement) {
        Element viewElement = doc.createElement("view");
        viewElement.setAttribute("name", getName());

        Element selectElement = doc.createElement("select");
        // The query goes into a text node, so the DOM escapes any markup characters on output and
        // fromDom can read the same text back.
        selectElement.appendChild(doc.createTextNode(storedSelectQuery));
        viewElement.appendChild(selectElement);

        dbElement.appendChild(viewElement);
    }
}
