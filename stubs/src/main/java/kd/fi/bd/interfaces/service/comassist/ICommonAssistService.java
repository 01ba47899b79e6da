// Stand-in for the finance base-data module's common-assist service.
package kd.fi.bd.interfaces.service.comassist;

import java.util.List;
import java.util.Set;

import com.google.common.collect.Table;

import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;

public interface ICommonAssistService {

    /** The common-assist group configured for each org (row) and book type (column). */
    Table<Long, Long, CommonAssistGroup> batchGetGroup(Set<Long> orgIds, List<Long> bookTypeIds, GroupOption option);
}
