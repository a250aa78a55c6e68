/*
 * Turns a When rule schema into an ASTUnit of aspect When. parse reads the applies-to class, rule
 * name and rule class from the schema, and uses the block name when the rule name is null.
 * buildLogic supplies the unit's block by first running WhenParserHelper.validate, which must pass
 * before the helper's parsed logic line and expression map are read. It then hands both to
 * RecursiveDescentLogicLineParser and wraps the built expression in a return. A failed validation
 * and an UnsupportedOperationException both come out as ParserException.
 */
package com.lanritec.platform.coreassemblers.when;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.Parser;
import com.lanritec.platform.codegeneration.ast.ParserException;
import com.lanritec.platform.codegeneration.ast.RuleMetadata;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.ASTReturn;
import com.lanritec.platform.codegeneration.ast.nodes.ASTStatement;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTBlockBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTPageTypeBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.builders.ASTUnitBuilder;
import com.lanritec.platform.coreassemblers.ParserHelper;
import com.lanritec.platform.coreassemblers.internal.logicline.RecursiveDescentLogicLineParser;
import com.lanritec.platform.executionengine.runtime.Aspect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WhenParser implements Parser<WhenSchema> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public ASTUnit parse(ValueLocation<WhenSchema> schema, RuleMetadata ruleMetadata) {
        String appliesToClass = schema.value().getClassName().value();
        String ruleName = schema.value().getRuleName().value();
        // Rules without a name take the block name; if that is also null the unit is built with a
        // null name.
        if (ruleName == null) {
            ruleName = schema.value().getBlockName().value();
        }
        String pxObjClass = schema.value().getRuleType().value();
        // The applies-to class and the rule class become page types, parameters are fetched with
        // false as the second argument to ParserHelper.getParameters, and the unit gets an empty
        // trailing list.
        return ASTUnitBuilder.unit(Aspect.When,
                ruleName,
                ASTPageTypeBuilder.pageType(appliesToClass),
                ASTPageTypeBuilder.pageType(pxObjClass),
                ASTBlockBuilder.block(buildLogic(schema)),
                ParserHelper.getParameters(schema.value(), false),
                ParserHelper.getPagesAndClasses(schema.value()),
                ruleMetadata,
                schema,
                Collections.emptyList()
        );
    }

    private List<ASTStatement> buildLogic(ValueLocation<WhenSchema> schema) {
        WhenParserHelper helper = new WhenParserHelper();
        try {
            // validate records its detailed errors on the condition list, so only a generic
            // message is thrown here.
            if (!helper.validate(schema)) {
                throw new ParserException("Invalid When rule contents");
            }
            List<ASTStatement> statementList = new ArrayList<ASTStatement>();
            statementList.add(createExpression(helper.getLogicLineResult(), helper.getExpressionMap(), schema));
            return statementList;
        } catch (UnsupportedOperationException e) {
            throw new ParserException(e.getMessage(), e);
        }
    }

    private ASTStatement createExpression(LogicLineResult logicLineResult, Map<String, String> conditions, ValueLocation<WhenSchema> schema) {
        RecursiveDescentLogicLineParser recursiveDescentLogicLineParser = new RecursiveDescentLogicLineParser(logicLineResult, conditions, schema);
        // The whole When logic compiles to a single return of the built expression, so
        // buildLogic's list always holds exactly one statement.
        return new ASTReturn(recursiveDescentLogicLineParser.build());
    }

    @Override
    public Class getSchemaClass() {
        return WhenSchema.class;
    }
}
