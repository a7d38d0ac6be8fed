/* Stand-in for the application server's ParameterMapExtractor: turns the @Param fields of objects back into a ParameterMap. */
package com.fensalor.aas.common.util.admin;

import com.fensalor.aas.api.Param;
import com.fensalor.aas.api.admin.ParameterMap;

import java.lang.reflect.Field;

public class ParameterMapExtractor {

    private final Object[] targets;

    public ParameterMapExtractor(Object... targets) {
        this.targets = targets;
    }

    public ParameterMap extract() throws IllegalAccessException {
        ParameterMap map = new ParameterMap();
        for (Object target : targets) {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Param param = field.getAnnotation(Param.class);
                    if (param == null) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (value != null) {
                        String name = param.primary() ? "DEFAULT" : param.name().isEmpty() ? field.getName() : param.name();
                        map.set(name, value.toString());
                    }
                }
            }
        }
        return map;
    }
}
