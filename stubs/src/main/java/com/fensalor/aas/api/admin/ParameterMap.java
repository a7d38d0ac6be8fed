/* Stand-in for the application server's ParameterMap: option names to values; the operand is under "DEFAULT". */
package com.fensalor.aas.api.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ParameterMap extends LinkedHashMap<String, List<String>> {

    public void add(String name, String value) {
        computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public void set(String name, String value) {
        List<String> values = new ArrayList<>();
        values.add(value);
        put(name, values);
    }

    public String getOne(String name) {
        List<String> values = get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
