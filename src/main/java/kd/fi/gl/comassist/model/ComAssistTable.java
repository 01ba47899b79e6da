/*
 * Loads the common-dimension group for one org and book type through the base-data common-assist
 * service. Each field becomes a CommonAssist holding its slot number, value source and assistant
 * type, and the list keeps the group's field order.
 */
package kd.fi.gl.comassist.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistField;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.vo.CommonAssist;

/**
 * 组织、账簿类型的公共维度表：按字段序号（comassist序号）排列的公共维度
 */
public class ComAssistTable {

    private final List<CommonAssist> commonAssists;

    private ComAssistTable(List<CommonAssist> commonAssists) {
        this.commonAssists = commonAssists;
    }

    /**
     * @return 该组织、账簿类型配置的公共维度；未配置时为空
     */
    public static Optional<ComAssistTable> get(long orgId, long bookTypeId) {
        // Asks the batch API for a single org and book type with the COMMON option, then picks
        // that pair's group from the result.
        CommonAssistGroup group = BDGLServiceFactory.getService(ICommonAssistService.class)
                .batchGetGroup(Collections.singleton(orgId), Collections.singletonList(bookTypeId), GroupOption.COMMON)
                .get(orgId, bookTypeId);
        // No group gives an empty Optional; a group with zero fields still gives a table, whose
        // list is empty.
        if (group == null) {
            return Optional.empty();
        }
        List<CommonAssist> commonAssists = new ArrayList<>(group.getFields().size());
        for (CommonAssistField field : group.getFields()) {
            // The slot number is the key text after the "comassist" prefix, e.g. comassist3 gives
            // 3. A key shorter than the prefix throws StringIndexOutOfBoundsException, and
            // non-digit text after it throws NumberFormatException.
            commonAssists.add(new CommonAssist(Integer.parseInt(field.getKey().substring("comassist".length())),
                    field.getProperty().getValueSource(), field.getProperty().getAssistantType()));
        }
        return Optional.of(new ComAssistTable(commonAssists));
    }

    public List<CommonAssist> getCommonAssists() {
        return commonAssists;
    }
}
