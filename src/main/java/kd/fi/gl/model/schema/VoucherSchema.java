/*
 * Names voucher fields by their full path in query rows and reads typed values from a row;
 * instance is the shared holder.
 */
package kd.fi.gl.model.schema;

import java.util.Date;

import kd.bos.algo.Row;

/**
 * 凭证字段：在凭证数据行中的全名
 */
public class VoucherSchema {

    public static final VoucherSchema instance = new VoucherSchema();

    /** 分录业务日期 */
    public final DateField entryBizDate = new DateField("entries.ebizdate");

    /**
     * 日期字段
     */
    public static class DateField {

        private final String fullName;

        DateField(String fullName) {
            this.fullName = fullName;
        }

        /**
         * Reads the date stored under the full path, e.g. entries.ebizdate.
         */
        public Date dateOf(Row row) {
            return row.getDate(fullName);
        }
    }
}
