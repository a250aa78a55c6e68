/*
 * Stand-in for com.wintertree.ssce.Lexicon of the commercial spelling checker library, which no
 * registry serves. Only the type is named by the program.
 */
package com.wintertree.ssce;

public interface Lexicon {
}
