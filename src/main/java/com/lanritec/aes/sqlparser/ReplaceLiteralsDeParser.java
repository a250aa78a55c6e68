/*
 * Turns SQL text into a normalised form: replaceLiterals parses the statement, then prints it back
 * through jsqlparser's deparsers with this class as the expression printer, and each visit
 * override for a constant writes the placeholder in place of the value. Example: SELECT a FROM t
 * WHERE b = 5 AND c = 'x' comes out as SELECT a FROM t WHERE b = 'literal' AND c = 'literal'.
 */
package com.lanritec.aes.sqlparser;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.HexValue;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;
import net.sf.jsqlparser.util.deparser.SelectDeParser;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

/**
 * Writes a statement back out with every constant value replaced by 'literal', so statements
 * that differ only in their values give the same text.
 */
class ReplaceLiteralsDeParser extends ExpressionDeParser {

    static final String LITERAL = "'literal'";

    /**
     * Each call starts a fresh buffer and rewires this object to it, so calls must not overlap on
     * one instance; text the parser rejects raises JSQLParserException and nothing is printed.
     */
    String replaceLiterals(String sqlStatement) throws JSQLParserException {
        Statement statement = CCJSqlParserUtil.parse(sqlStatement);
        StringBuilder buffer = new StringBuilder();
        SelectDeParser selectDeParser = new SelectDeParser(this, buffer);
        // The select printer and the buffer are set on this object before printing, so a subquery
        // met inside an expression is printed by the same select printer into the same buffer.
        setSelectVisitor(selectDeParser);
        setBuffer(buffer);
        statement.accept(new StatementDeParser(this, selectDeParser, buffer));
        return buffer.toString();
    }

    @Override
    public void visit(StringValue stringValue) {
        getBuffer().append(LITERAL);
    }

    @Override
    public void visit(LongValue longValue) {
        getBuffer().append(LITERAL);
    }

    @Override
    public void visit(DoubleValue doubleValue) {
        getBuffer().append(LITERAL);
    }

    @Override
    public void visit(HexValue hexValue) {
        getBuffer().append(LITERAL);
    }

    @Override
    public void visit(DateValue dateValue) {
        getBuffer().append(LITERAL);
    }

    @Override
    public void visit(TimeValue timeValue) {
        getBuffer().append(LITERAL);
    }

    @Override
    public void visit(TimestampValue timestampValue) {
        getBuffer().append(LITERAL);
    }
}
