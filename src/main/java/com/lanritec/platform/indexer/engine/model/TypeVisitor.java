/*
 * Visitor over property platform types, with one method per type that receives the visited
 * property. IndexableProperty.acceptType hands itself to its platform type, which dispatches to
 * the matching method and returns the visitor's result. A new type needs a method here and an
 * implementation in every visitor.
 */
package com.lanritec.platform.indexer.engine.model;

/**
 * @param <R> type of  returned object
 */
public interface TypeVisitor<R> {
    R visitText(IndexableProperty prop);

    R visitLiteral(IndexableProperty prop);

    R visitString(IndexableProperty prop);

    R visitIdentifier(IndexableProperty prop);

    R visitPassword(IndexableProperty prop);

    R visitTextEncrypted(IndexableProperty prop);

    R visitDouble(IndexableProperty prop);

    R visitNumber(IndexableProperty prop);

    R visitDecimal(IndexableProperty prop);

    R visitInteger(IndexableProperty prop);

    R visitAmount(IndexableProperty prop);

    R visitDate(IndexableProperty prop);

    R visitTimeOfDay(IndexableProperty prop);

    R visitDateTime(IndexableProperty prop);

    R visitTrueFalse(IndexableProperty prop);

    R visitStringList(IndexableProperty prop);

    R visitStringGroup(IndexableProperty prop);

    R visitPage(IndexableProperty prop);

    R visitPageList(IndexableProperty prop);

    R visitPageGroup(IndexableProperty prop);

    R visitInvalid(IndexableProperty prop);
}
