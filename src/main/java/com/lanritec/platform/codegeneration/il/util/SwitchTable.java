/*
 * Implements a two-dimensional lookup keyed by a row enum constant and a column enum constant,
 * with one default for every cell that has no value. The table is declared with the static
 * factories: column pairs a column constant with a value, row groups columns under a row constant,
 * and switchTable builds the table from rows. The constructor copies these declarations into
 * nested EnumMaps, which nothing changes afterwards. lookup then reads a cell, and toMarkdown
 * prints the whole grid for debugging.
 */
package com.lanritec.platform.codegeneration.il.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.EnumMap;
import java.util.Set;
import java.util.TreeSet;

public class SwitchTable<R extends Enum<R>, C extends Enum<C>, V> {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Outer map keyed by row constant; each inner map holds the values for that row keyed by
     * column constant.
     */
    private final EnumMap<R, EnumMap<C, V>> table;
    /**
     * Returned by lookup for every missing or null-valued cell, so a stored null cannot be told
     * apart from an absent cell.
     */
    private final V defaultValue;

    public static class Column<C, V> {
        final C column;
        final V value;

        Column(C column, V value) {
            this.column = column;
            this.value = value;
        }

        C getColumn() {
            return column;
        }

        V getValue() {
            return value;
        }
    }

    public static class Row<R, C, V> {
        final Column<C, V>[] columns;
        final R row;

        Row(R row, Column<C, V>... columns) {
            this.columns = columns;
            this.row = row;
        }

        Column<C, V>[] getColumns() {
            return columns;
        }

        R getRow() {
            return row;
        }
    }

    public static <C, V> Column<C, V> column(C column, V value) {
        return new Column<>(column, value);
    }

    /**
     * Takes the columns as varargs, so a row with no columns is legal and then yields the default
     * for every column.
     */
    public static <R, C, V> Row<R, C, V> row(R row, Column<C, V>... columns) {
        return new Row<>(row, columns);
    }

    public static <R extends Enum<R>, C extends Enum<C>, V> SwitchTable<R, C, V> switchTable(Class<R> rowClass,
            Class<C> colClass, V defaultValue, Row<R, C, V>... rows) {
        return new SwitchTable<>(rowClass, colClass, defaultValue, rows);
    }

    /**
     * Later declarations win: a repeated row replaces the whole earlier row map, and a repeated
     * column within one row replaces the earlier value. A null row or column constant makes the
     * EnumMap put throw NullPointerException.
     */
    private SwitchTable(Class<R> rowClass, Class<C> colClass, V defaultValue, Row<R, C, V>... rows) {
        this.defaultValue = defaultValue;
        this.table = new EnumMap<>(rowClass);
        for (Row<R, C, V> row:rows) {
            EnumMap<C, V> columns = new EnumMap<>(colClass);
            for (Column<C, V> col:row.getColumns()) {
                columns.put(col.getColumn(), col.getValue());
            }
            table.put(row.getRow(), columns);
        }
    }

    /**
     * Example with default 0 and one row A holding {X=1}: lookup(A, X) gives 1, lookup(A, Y) gives
     * 0 because the row lacks Y, and lookup(B, X) gives 0 because row B is absent.
     */
    public V lookup(R row, C column) {
        EnumMap<C, V> rowMap = table.get(row);
        V result = null;
        if (rowMap!= null){
            result = rowMap.get(column);
        }
        return result == null ? defaultValue: result;
    }

    /**
     * debug method for converting the table to markdown format
     * copy the output string into markdown to view
     */
    public String toMarkdown() {
        // A TreeSet over enum constants sorts them by ordinal, and it collects only the columns
        // that appear in at least one row.
        Set<C> columns = new TreeSet<>();
        for (EnumMap<C,V> cols: this.table.values()) {
            for (C e:cols.keySet()) {
                columns.add(e);
            }
        }
        // For columns X and Y, this yields a header line "|row x col|X|Y|" followed by the
        // separator "|-|-|-|", which has one dash cell per header cell.
        StringBuilder headerBreak = new StringBuilder("|-");
        StringBuilder mk = new StringBuilder("|row x col");
        for (C col:columns) {
            mk.append('|').append(col.name());
            headerBreak.append("|-");
        }
        mk.append("|\n");
        headerBreak.append("|\n");
        mk.append(headerBreak);
        // EnumMap iterates its rows in ordinal order, and cells absent from a row print the
        // default through lookup; a null default prints as "null".
        for (R row:this.table.keySet()) {
            mk.append('|').append(row.name());
            for (C col:columns) {
                V value = this.lookup(row, col);
                mk.append('|').append(value);
            }
            mk.append("|\n");
        }
        return mk.toString();
    }

}
