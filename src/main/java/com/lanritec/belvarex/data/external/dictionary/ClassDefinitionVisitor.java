package com.lanritec.belvarex.data.external.dictionary;

/**
 * Applied by ClassMap.accept to each class definition the class map holds.
 */
public interface ClassDefinitionVisitor
{
    void visit(EngineClassDefinition.I aDef);
}
