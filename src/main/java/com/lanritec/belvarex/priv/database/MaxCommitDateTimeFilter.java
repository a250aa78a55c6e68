/*
 * Acts as an ExposeFilter that keeps rows whose pxCommitDateTime is strictly earlier than a given
 * date. It renders a condition with one placeholder and supplies the single matching Timestamp
 * bind value.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaxCommitDateTimeFilter implements ExposeFilter {

    public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp."; //$NON-NLS-1$

    public static final String VERSION = ModuleVersion.register("$Id: MaxCommitDateTimeFilter.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

    private static final long serialVersionUID = -11490386295741499L;
    private static final String COMMITDATETIME = "pxCommitDateTime"; //$NON-NLS-1$
    private Date maxDate;

    public MaxCommitDateTimeFilter(Date aDate) {
        this.maxDate = aDate;
    }

    @Override
    public String render() {
        StringBuilder sb = new StringBuilder();
        // The comparison is strict, so a row committed exactly at maxDate is excluded.
        sb.append(COMMITDATETIME).append(" < ? ");
        return sb.toString();
    }

    @Override
    public List<Object> getValues() {
        List<Object> inserts = new ArrayList<>();
        // The conversion uses epoch milliseconds. A null date given to the constructor only fails
        // here, with a NullPointerException.
        inserts.add(new Timestamp(this.maxDate.getTime()));
        return inserts;
    }

}
