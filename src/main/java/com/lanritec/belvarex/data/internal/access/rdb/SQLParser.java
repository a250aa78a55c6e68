/*
 * Rewrites user SQL in a single left-to-right scan. parse() copies ordinary characters and quoted
 * text unchanged, sends {class:...} directives to classTable and every other brace body to
 * insertFor. classTable resolves the class through DataProviderBridge, updates the best class and
 * records the first table. insertFor creates one IN insert per ? marker, and the inserts are kept
 * in order of appearance, so the n-th insert binds the n-th marker. Call parse() once per
 * instance, because the insert list is never cleared.
 */
package com.lanritec.belvarex.data.internal.access.rdb;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.PreparedStatementInsert;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns user SQL of RDB methods into the SQL sent to the database. Outside quoted text:
 * <ul>
 * <li>{class:Name} (any case of "class") becomes the fully qualified table of the class. The
 * classes so named pick the best class: a concrete class over an abstract one, otherwise the
 * more derived; the first class's table is the table of the query.</li>
 * <li>any other {Reference} or {Reference TYPE} becomes a ? marker, with an IN prepared
 * statement insert for the reference; TYPE (DATETIME, DATE, INTEGER, DECIMAL, DOUBLE) types the
 * bound value.</li>
 * </ul>
 * A brace or a quote left open is a ParseException. The query class given, if any, seeds the
 * best class. No tenant condition is added (aDisableMT and the list page are not read).
 */
public class SQLParser {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Compared case-insensitively against the start of the trimmed brace body.
     */
    private static final String CLASS_DIRECTIVE = "class:";

    private final String mSQL;
    private final EngineDatabase mDB;

    /**
     * Starts as the query class given to the constructor, which may be null, and is replaced by
     * classTable when a directive names a better class.
     */
    private ClassDefinitionImpl mBestClass;
    /**
     * The table of the first {class:} directive; later directives do not change it.
     */
    private DataStoreTable mTable;
    /**
     * Holds one entry per ? written to the post-parse SQL, in the same order.
     */
    private final List<PreparedStatementInsert> mInsertProperties = new ArrayList<PreparedStatementInsert>();
    private String mPostSQL;

    public SQLParser(String aSQL, EngineDatabase aDB, ClassDefinitionImpl aQueryClass) {
        this(aSQL, aDB, aQueryClass, false, null);
    }

    public SQLParser(String aSQL, EngineDatabase aDB, ClassDefinitionImpl aQueryClass, boolean aDisableMT, ClipboardPage aListPage) {
        mSQL = aSQL;
        mDB = aDB;
        mBestClass = aQueryClass;
    }

    /**
     * Parses the SQL and returns the post-parse SQL (also kept for getPostSQL).
     */
    public String parse() throws ParseException, DatabaseException {
        // Sized to the input length; the builder grows when table names make the output longer.
        StringBuilder out = new StringBuilder(mSQL.length());
        int i = 0;
        int n = mSQL.length();
        while (i < n) {
            char c = mSQL.charAt(i);
            if (c == '\'') {
                // Quoted text is copied as is; '' inside it is an escaped quote.
                int j = i + 1;
                // For 'it''s', the scan reaches the first inner quote, sees a second quote and
                // skips both, then stops at the closing quote; the whole literal, quotes included,
                // is copied.
                while (true) {
                    if (j >= n) {
                        // The position is the 1-based index of the opening quote.
                        throw new ParseException("Unterminated quoted text starting at position " + (i + 1));
                    }
                    if (mSQL.charAt(j) == '\'') {
                        if (j + 1 < n && mSQL.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                out.append(mSQL, i, j + 1);
                i = j + 1;
            } else if (c == '{') {
                // The body ends at the first '}', so braces cannot nest. A '{' inside quoted text
                // never reaches here, because the quoted text was consumed first.
                int close = mSQL.indexOf('}', i + 1);
                if (close < 0) {
                    throw new ParseException("Unterminated { starting at position " + (i + 1));
                }
                // Because the body is trimmed, { .Ref } and {.Ref} bind the same reference, and {
                // } is an error.
                String body = mSQL.substring(i + 1, close).trim();
                if (body.isEmpty()) {
                    throw new ParseException("Empty {} at position " + (i + 1));
                }
                // For example, {CLASS: My-Class} gives the class name "My-Class" once the prefix
                // is cut off and the rest trimmed.
                if (body.regionMatches(true, 0, CLASS_DIRECTIVE, 0, CLASS_DIRECTIVE.length())) {
                    out.append(classTable(body.substring(CLASS_DIRECTIVE.length()).trim()));
                } else {
                    mInsertProperties.add(insertFor(body));
                    out.append('?');
                }
                i = close + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        mPostSQL = out.toString();
        return mPostSQL;
    }

    private String classTable(String aClassName) throws DatabaseException {
        // An unknown class name is reported as BadClassDefinitionException, not as ParseException.
        ClassDefinitionImpl specified = (ClassDefinitionImpl) DataProviderBridge.get().getClass(aClassName);
        if (specified == null) {
            throw new BadClassDefinitionException(aClassName, "the class specified in the user SQL does not exist: " + aClassName);
        }
        // With no best class yet, the named class is taken. A concrete class beats an abstract one
        // in either order; between two of the same kind, the more derived wins. So abstract A then
        // concrete B ends with B, concrete B (extending A) then concrete A keeps B, and unrelated
        // classes of one kind keep the earlier.
        if (mBestClass == null) {
            mBestClass = specified;
        } else if (!mBestClass.isConcrete() && specified.isConcrete()) {
            mBestClass = specified;
        } else if (mBestClass.isConcrete() && !specified.isConcrete()) {
            // a concrete best class stays
        } else if (mBestClass.isAncestorOf(specified)) {
            mBestClass = specified;
        }
        // The table comes from the class named in this directive, not from the best class, and its
        // qualified name replaces the directive in the output.
        DataStoreTable table = (DataStoreTable) specified.getDBStorage(mDB);
        if (mTable == null) {
            mTable = table;
        }
        return table.getFullyQualifiedTableName();
    }

    private static PreparedStatementInsert insertFor(String aBody) {
        // The upper-case copy is used only to read the type tag, so tags match in any case, while
        // the reference keeps its original case.
        String upper = aBody.toUpperCase();
        Column type = null;
        String reference = aBody;
        // Only the last space-separated word can be a tag. Since the body is trimmed it never
        // starts with a space, so any space gives space > 0.
        int space = aBody.lastIndexOf(' ');
        if (space > 0) {
            String tag = upper.substring(space + 1);
            int sqlType = 0;
            // For example, {.Due datetime} gives the reference ".Due" with a TIMESTAMP column.
            // {.Name Text} has no known tag, so the whole body ".Name Text" is the reference and
            // the value is untyped.
            if ("DATETIME".equals(tag)) {
                sqlType = Types.TIMESTAMP;
            } else if ("DATE".equals(tag)) {
                sqlType = Types.DATE;
            } else if ("INTEGER".equals(tag)) {
                sqlType = Types.INTEGER;
            } else if ("DECIMAL".equals(tag)) {
                sqlType = Types.DECIMAL;
            } else if ("DOUBLE".equals(tag)) {
                sqlType = Types.DOUBLE;
            }
            if (sqlType != 0) {
                // Only the SQL type is taken from the tag; the other arguments carry no column
                // data.
                type = new Column(null, null, null, null, null, -1, sqlType, null, false, null, -1, true);
                reference = aBody.substring(0, space).trim();
            }
        }
        // The type stays null when no tag matched.
        return new PreparedStatementInsert(PreparedStatementInsert.Type.oIn, reference, null, type);
    }

    public String getPostSQL() {
        return mPostSQL;
    }

    public ClassDefinitionImpl getBestClass() {
        return mBestClass;
    }

    public DataStoreTable getTable() {
        return mTable;
    }

    /**
     * Returns the live list, in marker order.
     */
    public List getInsertProperties() {
        return mInsertProperties;
    }

    /** The parser reads a single statement, so one result set is expected. */
    public boolean isMultiSet() {
        return false;
    }

    /** Messages go to the list page itself (no separate message page is named in the SQL). */
    public String getMsgPageName() {
        return null;
    }
}
