// Stand-in for the finance base-data module's account query facade.
package kd.fi.bd.interfaces.service.account;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public interface IAccountQueryFacadeService {

    /** The ids of the accounts of the table that match the filters. */
    Set<Long> queryId(List<Long> orgIds, Long accountTableId, Long periodId, List<QFilter> filters);
}
