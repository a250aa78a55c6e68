package com.lanritec.platform.codegeneration.ast.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.visitor.AbstractPropertyVisitor;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.codegeneration.ast.GroupLocation;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.ParserException;
import com.lanritec.platform.codegeneration.ast.Schema;
import com.lanritec.platform.codegeneration.ast.ValueLocation;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instantiates {@link ValueLocation}s from annotated Schema-POJOs, creating all the values inside of them.
 */
public class LocationFactory {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    static final Logger oLog = LoggerFactory.getLogger(LocationFactory.class);

    /**
     * Instantiates a {@code schemaType} with all fields initialized with a {@link ValueLocation} based on its type
     * 
     * @param schemaType class object with the base-schema class (a "POJO") we wish to instantiate
     * @param input {@link Page} to initialize the {@link ValueLocation}s with (if page is null, the fields are left unset)
     * @return a {@link ValueLocation} holding an instance of type {@code schemaType} with all its fields set.
     * @throws ReflectiveOperationException
     */
    public <T> ValueLocation<T> create(java.lang.Class<T> schemaType, com.lanritec.platform.clipboard.property.Page input) throws ReflectiveOperationException {

        // Requires a schema class with an accessible no-arg constructor.
        T value = schemaType.newInstance();
        if (input != null) {
            // Enables messaging on the page so registerError on the locations built below can add
            // messages.
            input.addFeatures(Feature.MESSAGES);
            for (Field javaField : getAllFields(schemaType)) {
                set(javaField, value, input);
            }
        }
        // With a null page, every location field of the instance stays null and prop() returns
        // null.
        return new ValueLocationImpl<T>(value, input);
    }

    private void set(Field thisField, Object onThisObject, Page usingThisPage) throws ReflectiveOperationException {
        final ValueLocation value = createLocation(thisField, usingThisPage);
        // Fields of any visibility are set.
        thisField.setAccessible(true);
        thisField.set(onThisObject, value);
    }

    private ValueLocation createLocation(Field thisField, Page usingThisPage) throws ReflectiveOperationException {
        // The exact declared type decides the shape; a field typed as a subtype of these
        // interfaces falls through to the single case.
        if (thisField.getType().equals(ListLocation.class)) {
            return calculateList(thisField, usingThisPage);
        } else if (thisField.getType().equals(GroupLocation.class)) {
            return calculateGroup(thisField, usingThisPage);
        } else {
            return calculateSingle(thisField, usingThisPage);
        }
    }

    /**
     * Creates a ValueLocation for a single property
     */
    private ValueLocation calculateSingle(Field thisField, Page usingThisPage) throws ReflectiveOperationException {
        String propertyName = thisField.getName();
        // The field must be parameterized, e.g. ValueLocation<String>, or javaTypeOf fails with a
        // ClassCastException.
        Class javaType = javaTypeOf(thisField);
        ValueType valueType = reduxTypeOf(javaType);
        if (valueType == ValueType.PAGE) {
            // Recurses into the nested schema; if the page has no such page, the child location
            // has no fields set.
            return create(javaType, usingThisPage.getPage(propertyName));
        } else if (valueType == ValueType.SCALAR) {
            return new ValueLocationImpl<>(usingThisPage.getScalarValue(propertyName), usingThisPage.getScalar(propertyName));
        } else {
            throw new IllegalStateException("Not reachable -- reduxTypeOf can only return PAGE or SCALAR");
        }
    }

    /**
     * Creates a GroupLocation for a grouping
     */
    private GroupLocation calculateGroup(Field thisField, Page usingThisPage) throws ReflectiveOperationException {
        String propertyName = thisField.getName();
        Class javaType = javaTypeOf(thisField);
        Map<String, ValueLocation> map = new HashMap<String, ValueLocation>();

        // Only groups of @Schema types are accepted; scalar groups are rejected below.
        switch (reduxTypeOf(javaType)) {
        case PAGE:
            final Page pageGroup = usingThisPage.getPage(propertyName);
            if (pageGroup != null) {
                processPageGroup(pageGroup, map, javaType);
            }
            // An absent group yields an empty map with a null property.
            return new GroupLocationImpl(map, pageGroup);
        case SCALAR:
            // currently do not support Groups of scalars
            throw new IllegalArgumentException(String.format("Currently do not support Groups of type Scalar (we only support Page) for property: %s", propertyName));
        default:
            throw new IllegalStateException("Not reachable -- reduxTypeOf can only return PAGE or SCALAR");
        }
    }

    /**
     * Creates a {@link ListLocation} for a list property
     */
    private ListLocation calculateList(Field thisField, Page usingThisPage) throws ReflectiveOperationException {
        String propertyName = thisField.getName();
        Class javaType = javaTypeOf(thisField);
        List<ValueLocation> elements = null;
        com.lanritec.platform.clipboard.property.List list;
        switch (reduxTypeOf(javaType)) {
        case PAGE:
            list = usingThisPage.getPageList(propertyName);
            if (list != null) {
                elements = new ArrayList<ValueLocation>();
                // Clipboard lists are 1-based, so indexes run from 1 to size inclusive.
                for (int i = 1; i <= list.size(); ++i) {
                    elements.add(create(javaType, (Page) list.get(i)));
                }
            }
            // elements stays null when the page has no such list
            break;
        case SCALAR:
            list = usingThisPage.getScalarList(propertyName);
            if (list != null) {
                elements = new ArrayList<ValueLocation>();
                for (int i = 1; i <= list.size(); ++i) {
                    Scalar value = (Scalar) list.get(i);
                    elements.add(new ValueLocationImpl(value.getValue(), value));

                }
            }
            // elements stays null when the page has no such list
            break;
        default:
            throw new IllegalStateException("Not reachable -- reduxTypeOf can only return PAGE or SCALAR");

        }

        // The list property is passed as prop, so errors on the whole list attach to it.
        return new ListLocationImpl(elements, list);

    }

    private ValueType reduxTypeOf(Class valueType) {
        if (valueType.getAnnotation(Schema.class) != null) {
            return ValueType.PAGE;
        }
        return ValueType.SCALAR;
    }

    /**
     * We are in the assumption that the container-ValueLocation, {@link ListLocation} and {@link GroupLocation} all have their generic type set for the items they contain
     */
    private Class javaTypeOf(Field thisField) {
        ParameterizedType fieldGenericType = (ParameterizedType) thisField.getGenericType();
        // Only the first type argument is used, e.g. Foo for ListLocation<Foo>.
        final Class entryType = (Class) fieldGenericType.getActualTypeArguments()[0];
        return entryType;
    }

    /**
     * Collects the {@link ValueLocation} fields declared in {@code schemaType} and its superclasses.
     */
    private <T> List<Field> getAllFields(Class<T> schemaType) {
        List<Field> outputList = new ArrayList<Field>();
        Class current = schemaType;
        // Includes inherited location fields; fields shadowed by name in a subclass are both
        // collected.
        while (!current.equals(Object.class)) { // walk up class hierarchy until Object.class
            for (Field field : current.getDeclaredFields()) {
                // we only consider ValueLocations which we allow ourselves to initialize. Field visibility doesn't matter.
                if (ValueLocation.class.isAssignableFrom(field.getType())) {
                    outputList.add(field);
                }
            }
            current = current.getSuperclass();
        }

        return outputList;
    }

    private void processPageGroup(final Page pageGroup, final Map<String, ValueLocation> map, final Class javaType) {
        final AbstractPropertyVisitor propertyVisitor = new AbstractPropertyVisitor() {
            @Override
            public void visitStart(String aKey, Page pageDataProvider) {
                if ((aKey != null) && !aKey.isEmpty()) {
                    // Only pages that are direct entries of the group are taken; nested pages met
                    // during the visit fail this check.
                    if (pageDataProvider.equals(pageGroup.getPage(aKey))) {
                        try {
                            map.put(aKey, create(javaType, pageGroup.getPage(aKey)));
                        } catch (ReflectiveOperationException e) {
                            oLog.error("In LocationFactory.processPageGroup: could not process key: {} of pageGroup: {}", aKey, pageGroup);
                            throw new ParserException("Could not process key: " + aKey + " of pageGroup: " + pageGroup, e);
                        }
                    }
                }
            }

            @Override
            public void visitStart(Page page) {
                // Routes key-less visits through the empty-key path, which the key check then
                // skips.
                visitStart("", page);
            }

        };
        pageGroup.accept(propertyVisitor);
    }
}
