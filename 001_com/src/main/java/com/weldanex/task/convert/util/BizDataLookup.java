/*
 * Finds one value in a business-data map and returns it as text. It tries the top-level primary
 * key, then the fallback key, then the same two keys inside each named container map in turn. It
 * stops at the first non-null hit.
 */
package com.weldanex.task.convert.util;

import java.util.Map;

/**
 * 业务数据中的嵌套字段查找。
 */
public final class BizDataLookup {

    private BizDataLookup() {
    }

    /**
     * 优先顶层 primaryKey / fallbackKey，再查指定 container 下的字段。
     */
    public static String nestedString(Map<String, Object> bizData,
                                      String primaryKey,
                                      String fallbackKey,
                                      String... containers) {
        if (bizData == null) {
            return null;
        }
        Object value = bizData.get(primaryKey);
        if (value == null && fallbackKey != null) {
            value = bizData.get(fallbackKey);
        }
        // Containers that are missing or not maps are skipped. With containers ("a", "b"), a hit
        // inside "a" ends the search before "b" is read.
        if (value == null && containers != null) {
            for (String container : containers) {
                Object obj = bizData.get(container);
                if (obj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) obj;
                    value = map.get(primaryKey);
                    if (value == null && fallbackKey != null) {
                        value = map.get(fallbackKey);
                    }
                }
                if (value != null) {
                    break;
                }
            }
        }
        // Non-string values are turned into text, so a number 5 becomes "5". No hit anywhere gives
        // null.
        return value != null ? String.valueOf(value) : null;
    }
}
