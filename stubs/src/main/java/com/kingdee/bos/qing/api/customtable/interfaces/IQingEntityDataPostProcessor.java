// Stand-in for the BI platform's hook that post-processes one record of a custom table.
package com.kingdee.bos.qing.api.customtable.interfaces;

import java.util.List;
import java.util.Map;

import com.kingdee.bos.qing.api.customtable.model.FieldData;

public interface IQingEntityDataPostProcessor {

    List<Map<String, FieldData>> process(Map<String, FieldData> map);
}
