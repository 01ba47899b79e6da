// Stand-in for the finance base-data module's common-assist service, over the configuration
// bd_comassistconfig: for an org and book type, the common assist of each field seq (comassist<seq>).
package kd.fi.bd.business.service.comassist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.comassist.CommonAssistProperty;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;

public class CommonAssistServiceImpl implements ICommonAssistService {

    @Override
    public Table<Long, Long, CommonAssistGroup> batchGetGroup(Set<Long> orgIds, List<Long> bookTypeIds, GroupOption option) {
        Map<List<Long>, List<CommonAssistField>> fieldsByBook = new LinkedHashMap<>();
        Map<List<Long>, List<String>> idsByBook = new LinkedHashMap<>();
        for (DynamicObject config : QueryServiceHelper.query("bd_comassistconfig",
                "org, booktype, seq, comassist, comassist.number number, comassist.name name, comassist.valuesource valuesource,"
                        + " comassist.assistanttype assistanttype",
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("booktype", "in", bookTypeIds)}, "seq")) {
            List<Long> book = List.of(config.getLong("org"), config.getLong("booktype"));
            CommonAssistProperty property = new CommonAssistProperty();
            property.setNumber(config.getString("number"));
            property.setName(config.getString("name"));
            property.setValueSource(config.getString("valuesource"));
            property.setAssistantType(config.getLong("assistanttype"));
            fieldsByBook.computeIfAbsent(book, k -> new ArrayList<>()).add(new CommonAssistField("comassist" + config.getInt("seq"), property));
            idsByBook.computeIfAbsent(book, k -> new ArrayList<>()).add(config.getInt("seq") + ":" + config.getLong("comassist"));
        }
        Table<Long, Long, CommonAssistGroup> groups = HashBasedTable.create();
        fieldsByBook.forEach((book, fields) -> groups.put(book.get(0), book.get(1),
                new CommonAssistGroup(String.join(",", idsByBook.get(book)), fields)));
        return groups;
    }
}
