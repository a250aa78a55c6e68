package com.lanritec.platform.codegeneration.il.internal.generator.java;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.RuleMetadata;
import com.lanritec.platform.codegeneration.il.nodes.ILUnit;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.inject.Singleton;

/*
    Generates the Java class name from the IL unit. It follows the following pattern:

    <prefix>_<aspect>_<class>_<rule>_<checksum>

    where 
        prefix:     "sh" for transient classes, "ra" otherwise
        aspect:     aspect of the unit
        class:      applies to class name

        rule:       rule name

        checksum:   checksum from the rule metadata

    The resulting class name is lowercase and does not contain any "illegal" characters, like space, hyphen, comma, replaced by underscore "_".
 */
@Singleton
public class JavaClassNameGenerator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public JavaClassNameGenerator()
    {
    }

    /**
     * Builds prefix_aspect_class_rule_checksum in lowercase. For example, a non-transient "When"
     * unit for class "Data-Foo" and rule "Is Ok" with checksum "ab-1" gives
     * "ra_when_data_foo_is_ok_ab_1".
     */
    public String generate(ILUnit ilUnit, boolean isTransientMethod)
    {
        RuleMetadata rulemetadata = ilUnit.getRuleMetadata();

        // compute prefix
        String prefix = isTransientMethod ? "sh" : "ra";
        String aspect = ilUnit.getAspect().toString(); 
        // \W replaces every non-word character, such as space, hyphen, comma or dot, with an
        // underscore so the result is a legal Java identifier part. Different names can therefore
        // collapse to the same identifier.
        String appliesToClass = ilUnit.getSelfType().getPageClass().getClassName().replaceAll("\\W", "_");
        String rulename = ilUnit.getRuleName().replaceAll("\\W", "_");
        String checksum = rulemetadata.getChecksum().replaceAll("\\W", "_");

        String parts[] = {prefix, aspect, appliesToClass, rulename, checksum};

        // Lowercasing runs after the join, so the aspect is lowercased too.
        return Arrays.stream(parts).collect(Collectors.joining("_")).toLowerCase();
    }
}
