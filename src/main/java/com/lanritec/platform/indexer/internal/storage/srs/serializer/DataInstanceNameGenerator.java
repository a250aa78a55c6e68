/*
 * Builds a display name for a data instance from its clipboard page. Social tags use their tag
 * name. Other instances use pyRuleName, or failing that their key property values joined by
 * spaces, or failing that a re-capitalised pxInsName. A leading applies-to class name followed by
 * a space is then removed. The class-info facade supplies the key property names for the
 * instance's class.
 */
package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class DataInstanceNameGenerator
implements PropertyValueGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ClassInfoFacade classInfoFacade;

    @Inject
    public DataInstanceNameGenerator(ClassInfoFacade classInfoFacade) {
        this.classInfoFacade = classInfoFacade;
    }

    @Override
    public String getGeneratorName() {
        return "DataInstanceNameGenerator";
    }

    @Override
    public Object generateValue(IndexableProperty property, ClipboardPage clipboardPage) {
        String instanceClass = clipboardPage.getStringIfPresent("pxObjClass");
        if (this.isDataSocialTag(instanceClass)) {
            return clipboardPage.getString("pyTagName");
        }
        String ruleName = clipboardPage.getStringIfPresent("pyRuleName");
        // A present pyRuleName, even an empty one, takes priority over any generated name.
        String name = null != ruleName ? ruleName : this.generateInstanceName(clipboardPage);
        String appliesToClass = clipboardPage.getStringIfPresent("pyClassName");
        // Strips a class-name prefix, e.g. class "Data-X" with name "Data-X  Foo" gives "Foo":
        // substring drops the class and trim removes the spaces.
        if (null != appliesToClass && name.startsWith(appliesToClass + " ")) {
            return name.substring(appliesToClass.length()).trim();
        }
        return name;
    }

    private boolean isDataSocialTag(String instanceClass) {
        return "Data-Social-Tag".equals(instanceClass);
    }

    private String generateInstanceName(ClipboardPage instancePage) {
        String instanceName = this.generateInstanceNameUsingKeyValues(instancePage);
        // A blank result from the key values, such as when all key properties are empty, falls
        // back to pxInsName.
        return StringUtils.isNotBlank(instanceName) ? instanceName : this.generateInstanceNameUsingPxInsName(instancePage);
    }

    private String generateInstanceNameUsingKeyValues(ClipboardPage instancePage) {
        // Blank key values are dropped before joining, so keys "A", "", "B" give "A B" rather than
        // a doubled space.
        return this.getKeyProperties(instancePage).stream().map(instancePage::getString).filter(StringUtils::isNotBlank).collect(Collectors.joining(" ")).trim();
    }

    private List<String> getKeyProperties(ClipboardPage instancePage) {
        String instanceClass = instancePage.getStringIfPresent("pxObjClass");
        return this.classInfoFacade.getKeyProperties(instanceClass);
    }

    private String generateInstanceNameUsingPxInsName(ClipboardPage instancePage) {
        String instanceName = instancePage.getStringIfPresent("pxInsName");
        // A blank or missing pxInsName yields an empty string, never null.
        return StringUtils.isBlank(instanceName) ? "" : this.parse(instanceName);
    }

    // Capitalizes each word; separators are kept, except '!' which becomes a space
    private String parse(String instanceName) {
        // Trimming first means a leading space cannot count as a separator, so the first real
        // character is always upper-cased.
        char[] name = instanceName.trim().toCharArray();
        boolean makeUpperCase = true;
        for (int i = 0; i < name.length; ++i) {
            boolean isSeparator = this.isSeparator(name[i]);
            if (isSeparator) {
                if (this.isExlamationMark(name[i])) {
                    name[i] = ' ';
                }
            } else {
                name[i] = makeUpperCase ? Character.toUpperCase(name[i]) : Character.toLowerCase(name[i]);
            }
            // The flag carries over only one character, so every letter right after any separator,
            // including after a run of separators, is upper-cased; e.g. "my_item!two" becomes
            // "My_Item Two".
            makeUpperCase = isSeparator;
        }
        return String.valueOf(name);
    }

    private boolean isSeparator(char c) {
        return ' ' == c || '-' == c || '_' == c || this.isExlamationMark(c);
    }

    private boolean isExlamationMark(char c) {
        return '!' == c;
    }
}
