// Stand-in for the finance base-data module's common DAO: loads entity rows into value objects,
// one property of the object per field.
package kd.fi.bd.business.dao;

import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;

import kd.bos.orm.EntitySql;
import kd.bos.orm.query.QFilter;

public class BaseDataCommonDAO {

    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public static <T> List<T> load(String entityName, Class<T> voClass, QFilter[] filters, String orderBy, int top) {
        String fields = MAPPER.getDeserializationConfig().introspect(MAPPER.constructType(voClass)).findProperties().stream()
                .map(BeanPropertyDefinition::getName).collect(Collectors.joining(","));
        return EntitySql.query(entityName, fields, filters, orderBy, top).toMaps().stream()
                .map(row -> MAPPER.convertValue(row, voClass)).collect(Collectors.toList());
    }
}
