package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.SymbolicDateService;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.search.searcher.FieldType;

import java.util.Calendar;
import java.util.Date;

/**
 * The class is responsible for adjusting runtime filters relates to <code>Date</code> and <code>Date Time</code> properties.
 */
class ESDateTimeValueResolver {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PRThread thread;
    private final ESLegacyResolvedQuery resolvedQuery;
    private final ReportContent content;

    /**
     * Helper class which describes time range starting from <code>startDate</code> and ending with <code>endDate</code>.
     * The param <code>nonSymbolicDate</code> describes if the range was created from non-symbolic date.
     */
    private static class DateRange {

        private final Calendar startDate;
        private final Calendar endDate;
        private final boolean nonSymbolicDate;

        /**
         * Creates empty range. Useful when a filter needs to be updated with calculated range in that instance.
         *
         * @param nonSymbolicDate describes whether the range was created from non-symbolic date
         */
        private DateRange(boolean nonSymbolicDate) {
            // Both calendars start at the current time and are expected to be overwritten by the
            // caller.
            this(Calendar.getInstance(), Calendar.getInstance(), nonSymbolicDate);
        }

        private DateRange(Calendar startDate, Calendar endDate) {
            this(startDate, endDate, false);
        }

        private DateRange(Calendar startDate, Calendar endDate, boolean nonSymbolicDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.nonSymbolicDate = nonSymbolicDate;
        }

        private Calendar getStartDate() {
            return startDate;
        }

        private Calendar getEndDate() {
            return endDate;
        }

        private boolean isNonSymbolicDate() {
            return nonSymbolicDate;
        }
    }

    /**
     * Constructs the resolver object.
     *
     * @param thread         the thread in which current resolution is performed
     * @param resolvedQuery  resolved query that will store prepared values
     * @param content        the report definition from which the query definition was created
     */
    ESDateTimeValueResolver(PRThread thread, ESLegacyResolvedQuery resolvedQuery, ReportContent content) {
        this.thread = thread;
        this.resolvedQuery = resolvedQuery;
        this.content = content;
    }

    /**
     * Performs resolution for the given filter parameter.
     *
     * @param filter      the filter which will be resolved
     * @param filterValue the filter value to be resolved
     */
    public void resolve(ESFilter filter, String filterValue) {
        DateRange dateRange = getRange(filter, filterValue);
        OperationType filterOperation = filter.getFilter().getOperationType();
        OperatorType runtimeFilterOperation = (OperatorType)filterOperation.getRuntimePrefixSuffixAndOperation()[0];

        // EQ and NEQ first add the start value with the base runtime operator. A symbolic range,
        // or one with a distinct end, then adds the end value and switches the operator to BETWEEN
        // or NOTBETWEEN, leaving two runtime values on the filter. LT and GTE compare against the
        // start of the range, and LTE and GT against its end.
        switch (filterOperation) {
            case EQ:
            case NEQ:
                setValue(filter, createValue(filter, dateRange.getStartDate()), runtimeFilterOperation);
                // A non-symbolic date whose start and end are the same instant keeps a single value
                // with the plain operator; a DATE_TIME range with a distinct end uses both values.
                if (!dateRange.isNonSymbolicDate()
                        || dateRange.getStartDate().getTimeInMillis() != dateRange.getEndDate().getTimeInMillis()) {
                    if (filterOperation == OperationType.EQ) {
                        runtimeFilterOperation = OperatorType.BETWEEN;
                    } else {
                        runtimeFilterOperation = OperatorType.NOTBETWEEN;
                    }
                    setValue(filter, createValue(filter, dateRange.getEndDate()), runtimeFilterOperation);
                }

                break;
            case LT:
            case GTE:
                setValue(filter, createValue(filter, dateRange.getStartDate()), runtimeFilterOperation);
                break;
            case LTE:
            case GT:
                setValue(filter, createValue(filter, dateRange.getEndDate()), runtimeFilterOperation);
                break;
        }
    }

    private Value createValue(ESFilter filter, Calendar date) {
        FieldType type = filter.getLeftOperand().getPropertyReference().getEsFieldType();
        return new Value(ESResolutionHelper.getDateTimeFormatter(type).apply(date), ESResolutionHelper.toRDBMSPropertyType(type));
    }

    /**
     * The value is added both to the filter and to the query's prepared values, and the filter's
     * runtime operator is overwritten on each call.
     */
    private void setValue(ESFilter filter, Value val, OperatorType runtimeFilterOperation) {
        filter.addRuntimeValue(val);
        filter.setRuntimeOperation(runtimeFilterOperation);
        resolvedQuery.addPreparedValue(val);
    }

    private DateRange getRange(ESFilter filter, String filterValue) {
        FieldType fnPropertyType = filter.getLeftOperand().getPropertyReference().getEsFieldType();

        // A symbolic reference is checked before the field type, so a symbolic value never reaches
        // the DATE or DATE_TIME parsing below.
        if (Services.getDefaultValidationsService().toSymbolicReference(filterValue).isPresent()) {
            return getSymbolicRange(filterValue, fnPropertyType);
        }
        switch (fnPropertyType) {
            case DATE:
                return getDateRange(filterValue);
            case DATE_TIME:
                return getDateTimeRange(filterValue);
            default:
                // Only DATE and DATE_TIME fields can be resolved here; any other field type fails.
                throw new IllegalStateException();
        }
    }

    private DateRange getSymbolicRange(String value, FieldType fnPropertyType) {
        SymbolicDateService symbolicDateSrv = Services.getDefaultSymbolicDateService();
        boolean isDate = fnPropertyType == FieldType.DATE;
        // The true flag requests the start of the symbolic period and false its end. Both
        // Optionals are unwrapped with get(), so an unresolvable symbol throws.
        return new DateRange(
                symbolicDateSrv.getDate(thread, value, true, isDate).get(),
                symbolicDateSrv.getDate(thread, value, false, isDate).get());
    }

    private DateRange getDateRange(String value) {
        Long requestedDate = thread.getDateTimeUtils().parseDateString(value);

        // A null result from parseDateString is a parse failure; a date before 1970 is negative.
        if (requestedDate == null) {
            ValidationUtils.throwException(getNotValidFilterMessage(), content);
        }

        // For a DATE field the start and end are the same instant.
        DateRange dateRange = new DateRange(true); //non-symbolic date
        dateRange.getStartDate().setTimeInMillis(requestedDate);
        dateRange.getEndDate().setTimeInMillis(requestedDate);
        return dateRange;
    }

    /**
     * Builds an inclusive range over one date-time value. When only a date was entered the end is
     * the last millisecond of that day; otherwise it is the last millisecond of the entered minute
     * or second. For example 10:15 gives 10:15:00.000 to 10:15:59.999, and 10:15:30 gives
     * 10:15:30.000 to 10:15:30.999.
     */
    private DateRange getDateTimeRange(String value) {
        Date requestedDateTime = thread.getDateTimeUtils().parseDateTimeString(value);

        if (requestedDateTime == null) {
            ValidationUtils.throwException(getNotValidFilterMessage(), content);
        }

        DateRange dateRange = new DateRange(true); //non-symbolic date
        dateRange.getStartDate().setTime(requestedDateTime);
        dateRange.getEndDate().setTime(requestedDateTime);

        if (PRDateFormat.isOnlyDateEnteredInDateTimeDataType(value, thread.getLocaleName(0), thread.getTimeZoneName())) {
            dateRange.getEndDate().add(Calendar.DATE, 1);
        } else {
            // A zero second field is taken to mean the seconds were not entered, so the range
            // covers the whole minute.
            if (dateRange.getEndDate().get(Calendar.SECOND) == 0) {
                dateRange.getEndDate().add(Calendar.MINUTE, 1);
            } else {
                dateRange.getEndDate().add(Calendar.SECOND, 1);
            }
        }

        // Stepping back one millisecond makes the end inclusive, so it never overlaps the start of
        // the next day, minute or second.
        dateRange.getEndDate().add(Calendar.MILLISECOND, -1);
        return dateRange;
    }

    private String getNotValidFilterMessage() {
        return thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue");
    }
}
