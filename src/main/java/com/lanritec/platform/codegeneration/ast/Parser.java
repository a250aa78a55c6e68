package com.lanritec.platform.codegeneration.ast;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;

/**
 *
 * Interface for the "parse and normalize" part of rule compilation phase. Implement
 * this interface to create specific parsers for different types of rules.
 *
 */
public interface Parser<T> {
    /**
     * Registers this source file's version id with the module version registry when the interface
     * is first initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * When extending this interface you must annotate your schema class with {@code @Schema}.
     * 
     * @return the class annotated with {@code @Schema}
     */
    Class getSchemaClass();
    
    /**
     * Parses an input definition and produces an AST. This process may perform user verification for valid configuration and data. All of these are considered "front end
     * errors" that we report errors for.
     * <p>
     * The requirement for implementers is that the parse signature doesn't change when new features are added to the parser
     *
     * @param input a {@link ValueLocation} that contains parseable information for the rule
     * @param meta the metadata object of the current {@link ValueLocation}
     * @return An AST for this rule
     */

    public ASTUnit parse(final ValueLocation<T> input, final RuleMetadata meta);

}
