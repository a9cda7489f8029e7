/*
 * Fills a JSON template in place from a data map by replacing primitive values with strings picked
 * by getJsonRealValue. parseJson walks each object's entries, goes into nested objects through
 * parseAsObject and into arrays through parseAsArray, and writes each replacement back through the
 * entry. The caller's tree is itself changed, so a template reused across calls keeps the values
 * of the previous fill.
 */
package com.weldanex.task.convert.util;

import cn.hutool.core.util.StrUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RegIndexUtil {
    private static final Logger log = LoggerFactory.getLogger(RegIndexUtil.class);

    /**
     * Returns the same root instance it received, now holding the replaced values.
     */
    public JsonObject parseObjectAndWrite(JsonObject root, String misaId, String documentId, Map<String, Object> dataMap) {
        parseJson(root, misaId, documentId, dataMap);
        return root;
    }

    private void parseJson(JsonObject root, String ecardID, String documentId, Map<String, Object> dataMap) {
        for (Map.Entry<String, JsonElement> element : root.entrySet()) {
            JsonElement value = element.getValue();
            String key = element.getKey();
            if (value.isJsonPrimitive()) {
                String realJson = getJsonRealValue(key, value.getAsString(), dataMap, ecardID, documentId);
                // A null replacement becomes JSON null; any other replacement is stored as a
                // string, so a number or boolean in the template comes back as a string.
                element.setValue(realJson == null ? JsonNull.INSTANCE : new JsonPrimitive(realJson));
            } else if (value.isJsonArray()) {
                parseAsArray(value.getAsJsonArray(), ecardID, documentId, dataMap);
            } else if (value.isJsonObject()) {
                parseAsObject(value.getAsJsonObject(), ecardID, documentId, dataMap);
            }
        }

    }

    /*
     * 结点是否为数组
     */
    private void parseAsArray(JsonArray array, String misaId, String documentId, Map<String, Object> dataMap) {

        // Only object elements are filled; primitive elements and nested arrays inside an array
        // keep their template values.
        for (JsonElement ele : array) {
            if (ele.isJsonObject()) {
                JsonObject jsonObject = ele.getAsJsonObject();
                parseAsObject(jsonObject, misaId, documentId, dataMap);
            }
        }
    }

    /*
     * 结点是否为对象
     */
    private void parseAsObject(JsonObject jsonObject, String misaId, String documentId, Map<String, Object> dataMap) {
        parseJson(jsonObject, misaId, documentId, dataMap);
    }

    /**
     * Special keys are checked first and win over the value; otherwise a value containing '#' is a
     * literal, and anything else names a map key. For example, key name with value "main_a" and
     * map {main_a=42} gives "42".
     */
    private String getJsonRealValue(String key, String value, Map<String, Object> mainTableData, String ecardId, String documentId) {
        if (StrUtil.isBlank(key)) {
            return "";
        }
        if (key.equals("sign")) {
            return (String) mainTableData.get("reportId");
        }
        if (key.equals("openMark")) {
            Object openMark = mainTableData.get("openMark");
            return openMark == null ? "" : openMark.toString();
        }
        if (key.equals("openOcr")) {
            Object openOcr = mainTableData.get("openOcr");
            return openOcr == null ? "" : openOcr.toString();
        }
        if (key.equals("semanticTreeId")) {
            return (String) mainTableData.get("semanticTreeId");
        }
        if (key.equals("base64Content")) {
            return (String) mainTableData.get("base64Content");
        }
        if (key.equals("eventTime")) {
            // Keeps the first 8 characters, so main_ywsj must be a non-null string of at least 8
            // characters or this throws; "12345678901" gives "12345678".
            String ywsj = (String) mainTableData.get("main_ywsj");
            return ywsj.substring(0, 8);
        }
        // Every '#' is removed, not only the ones at the ends: "#A#1" gives "A1".
        if (value.contains("#")) {
            return value.replace("#", "");
        }
        Object o = mainTableData.get(value);
        if (Objects.nonNull(o)) {
            return o.toString();
        }
        // A value with no map entry, or one mapped to null, becomes an empty string rather than
        // JSON null.
        return "";
    }

}
