/*
 * Describes one conversion between two accounting books: the source and destination GLBook, and
 * whether destination local amounts are recalculated. A GLBook is built only through of, which
 * reads the book row for an org and book type. The constructor then queries the book's base
 * currency, so each GLBook costs two queries. isCrossOrg compares the org IDs of the two books.
 */
package kd.fi.gl.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿间凭证转换：源账簿、目标账簿，以及目标本位币金额是否按汇率重算
 */
public class VoucherConvertInfo {

    private final GLBook srcBook;

    private final GLBook destBook;

    private final boolean calcLocal;

    public VoucherConvertInfo(GLBook srcBook, GLBook destBook, boolean calcLocal) {
        this.srcBook = srcBook;
        this.destBook = destBook;
        this.calcLocal = calcLocal;
    }

    public GLBook getSrcBook() {
        return srcBook;
    }

    public GLBook getDestBook() {
        return destBook;
    }

    public boolean needCalcLocal() {
        return calcLocal;
    }

    /** @return 源、目标账簿是否属于不同组织 */
    public boolean isCrossOrg() {
        // Compares boxed Longs with equals rather than ==, so equal IDs match whatever their size.
        return !srcBook.getBookOrgId().equals(destBook.getBookOrgId());
    }

    /**
     * 总账账簿：组织、账簿类型、本位币及汇率表
     */
    public static class GLBook {

        private final Long bookOrgId;

        private final Long bookTypeId;

        private final String booksTypeName;

        private final Long exRateTable;

        private final DynamicObject locCurrency;

        /**
         * Reads the fields selected in of by name or alias; booktypename is the alias given to
         * bookstype.name.
         */
        private GLBook(DynamicObject book) {
            this.bookOrgId = book.getLong("org");
            this.bookTypeId = book.getLong("bookstype");
            this.booksTypeName = book.getString("booktypename");
            this.exRateTable = book.getLong("exratetable");
            // Looks up the currency by the book's basecurrency ID, with its precision; an unknown
            // ID leaves locCurrency null.
            this.locCurrency = QueryServiceHelper.queryOne("bd_currency", "id, number, name, amtprecision",
                    new QFilter("id", "=", book.getLong("basecurrency")).toArray());
        }

        /**
         * @return 组织在该账簿类型下的账簿
         */
        public static GLBook of(long orgId, long bookTypeId) {
            // Fetches the one book for this org and book type; if none exists, null reaches the
            // constructor, which then throws on getLong.
            return new GLBook(QueryServiceHelper.queryOne("gl_accountbook", "org, bookstype, bookstype.name booktypename, exratetable, basecurrency",
                    new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)}));
        }

        public Long getBookOrgId() {
            return bookOrgId;
        }

        public Long getBookTypeId() {
            return bookTypeId;
        }

        public String getBooksTypeName() {
            return booksTypeName;
        }

        public Long getExRateTable() {
            return exRateTable;
        }

        /** @return 本位币：id、name、amtprecision */
        public DynamicObject getLocCurrency() {
            return locCurrency;
        }
    }
}
