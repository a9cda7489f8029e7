/*
 * Gives each dataset field type a fixed integer code for storage; use getCode rather than ordinal,
 * even though the two match for the current order.
 */
package com.weldanex.task.convert.enums;

/**
 * 数据集字段类型（存于 cj_data_model_field.type）：0=字段，1=数组子表，2=文本，3=对象
 */
public enum DataTypeEnum {

    FIELD(0),
    ARRAY(1),
    TEXT(2),
    OBJECT(3);

    private final int code;

    DataTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
