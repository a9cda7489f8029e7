/*
 * Lists the document processing types, each with a lowercase code, a display name and a
 * description. fromCode turns a code back into its constant.
 */
package com.weldanex.task.enums;

public enum ProcessType {
    CONVERT("convert", "OFD转换", "将PDF/Word等文档转换为OFD文档"),
    TEMPLATE("template", "OFD模板生成", "将XML数据按模板填充生成OFD文件(FastConver套打)"),
    OFDDEV("ofddev", "OFDDev模板生成", "通过SC_OFDDev命令行将HTML+CSS模板+JSON数据生成OFD/PDF文件"),
    HTML("html", "HTML转OFD", "将HTML(URL/内联/文件)转换为OFD文件");

    private final String code;
    /**
     * Read through getName(); it is separate from Enum.name(), which still returns the constant
     * identifier such as CONVERT.
     */
    private final String name;
    private final String description;

    ProcessType(String code, String name, String description) {
        this.code = code;
        this.name = name;
        this.description = description;
    }

    public String getCode() { return code; }
    public String getName() { return name; }
    public String getDescription() { return description; }

    /**
     * Matching is exact and case-sensitive, and null or unrecognised codes end in
     * IllegalArgumentException.
     */
    public static ProcessType fromCode(String code) {
        for (ProcessType type : values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("未知的处理类型: " + code);
    }
}
