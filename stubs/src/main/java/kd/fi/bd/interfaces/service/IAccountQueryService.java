// Stand-in for the finance base-data module's account query service.
package kd.fi.bd.interfaces.service;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IAccountQueryService {

    /** The selected fields of the accounts of the table that match the filters. */
    DataSet queryAccount(Set<Long> orgIds, long periodId, long accountTableId, List<QFilter> filters, String selectFields);
}
