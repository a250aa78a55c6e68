/*
 * Reduces a property's HTML string value to its plain text content.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueProvider;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

public class StrippedHTMLPropertyValueProvider implements PropertyValueProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public Object valueOf(final ClipboardProperty clipboardProperty) {
        String propertyValue = clipboardProperty.getStringValue();
        // Entities are decoded before parsing so that escaped markup is stripped too:
        // "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>", and text() then returns "Hi".
        String propertyValueUnescapeEntities = Parser.unescapeEntities(propertyValue, true);
        return Jsoup.parse(propertyValueUnescapeEntities).text();
    }
}
