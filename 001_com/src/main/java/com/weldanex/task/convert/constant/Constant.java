/*
 * Holds shared column names and lookup lists for converting report rows to OFD. They record which
 * main-table columns are system fields, how each maps to a DTO field and group, which columns are
 * left out of conversion, and which sub-table columns are kept. Static initializers fill every
 * list when the class loads, and they run in textual order, so each list is declared above the
 * block that fills it. The lists are public and shared by the whole program: the ArrayLists can be
 * changed by any caller, while the Arrays.asList suffix lists are fixed-size.
 */
package com.weldanex.task.convert.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Constant {

    //转ofd时  需要排除的字段
    public static final List<String> excludeFieldsList = new ArrayList<>();

    //转ofd时  需要包含的字段
    public static final List<String> convertLineInclueFieldList = new ArrayList<>();


    /**
     * Suffixes are listed only in all-lower and all-upper case, so an exact match such as
     * List.contains accepts "png" and "PNG" but not "Png". Arrays.asList makes the list
     * fixed-size, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> convertImageToOFDSuffix = Arrays.asList("jpg", "jpeg", "png", "bmp", "JPG", "JPEG", "PNG", "BMP");

    /**
     * Same two-spelling rule as the image list: "pdf" and "PDF" match, "Pdf" does not.
     */
    public static final List<String> convertPDFToOFDSuffix = Arrays.asList("PDF", "pdf");

    // 同步时时间 数据库字段
    public static final String SYNC_DATA_TIME_FIELD = "sync_data_time";

    // 主表 主键
    public static final String MAIN_TABLE_ID = "id";

    // 子表外键
    public static final String SUB_TABLE_FK_COLUMN = "main_id";

    // 主表 文档id
    public static final String MAIN_DOC_ID = "doc_id";

    // 主表 报告下载url地址字段
    public static final String REPORT_DOWNLOAD_URL = "reportdownloadurl";

    // 主表 文件类型字段
    public static final String REPORT_FILE_SUFFIX = "suffix";

    // 患者信息
    public static final String MAIN_ECARD_ID = "ecard_id"; // 电子健康卡ID

/**
 * These values are main-table column names, not DTO names; the DTO name for each is set in
 * SYSTEM_FIELD_DTO_MAPPING, e.g. sourceorgcode maps to orgId under docIdentity.
 */
public static final String MAIN_YLJGDM = "sourceorgcode"; // 医疗机构编码
public static final String MAIN_YWSJ = "ywsj"; // 业务时间(就诊流水号)


    // 证件信息
    public static final String MAIN_ZJLX = "zjlx"; // 证件类型
    public static final String MAIN_ZJHM = "zjhm"; // 证件号码

    // 临床信息
    public static final String MAIN_HZXM = "hzxm"; // 患者姓名
    public static final String MAIN_VISIT_TYPE = "visit_type"; // 就诊类型
    public static final String MAIN_DIAGNOSIS_NAME = "diagnosis_name"; // 主要诊断名称
    public static final String MAIN_YLJGMC = "sourceorgname"; // 医疗机构名称


    // 提供方信息
    public static final String MAIN_KSMC = "ksmc";           // 科室名称
    public static final String MAIN_KSDM = "ksdm";           // 科室代码
    public static final String MAIN_KDYSID = "kdysid";       // 开单医生ID（创建者ID）
    public static final String MAIN_KDYSXM = "kdysxm";       // 开单医生姓名（创建者姓名）


    // 主表系统字段定义
    public static final List<FieldDef> MAIN_TABLE_SYSTEM_FIELDS = new ArrayList<>();
    static {
        // Four column definitions (name, SQL type, comment) whose names repeat the MAIN_KSMC,
        // MAIN_KSDM, MAIN_KDYSID and MAIN_KDYSXM values as literals, so renaming one of those
        // constants also needs the matching entry here changed.
        MAIN_TABLE_SYSTEM_FIELDS.add(new FieldDef("ksmc", "varchar(100)", "科室名称"));
        MAIN_TABLE_SYSTEM_FIELDS.add(new FieldDef("ksdm", "varchar(50)", "科室代码"));
        MAIN_TABLE_SYSTEM_FIELDS.add(new FieldDef("kdysid", "varchar(50)", "开单医生ID(创建者)"));
        MAIN_TABLE_SYSTEM_FIELDS.add(new FieldDef("kdysxm", "varchar(50)", "开单医生姓名(创建者)"));
    }

    // 定义主表字段与DTO字段的映射关系
    public static final List<FieldMapping> SYSTEM_FIELD_DTO_MAPPING = new ArrayList<>();
    
    static {
        // Fourteen entries, each tying a main-table column to a DTO field and the DTO group it
        // sits under (docIdentity, patientInfo, clinicalInfo or providerInfo). List order is
        // insertion order, and every column named here is also added to excludeFieldsList further
        // down.
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_DOC_ID, "docId", "docIdentity", "文档唯一标识符"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_ECARD_ID, "ecardId", "patientInfo", "电子健康卡ID"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_YLJGDM, "orgId", "docIdentity", "医疗机构编码"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_YLJGMC, "orgName", "docIdentity", "医疗机构名称"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_YWSJ, "visitId", "docIdentity", "业务时间(就诊流水号)"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_ZJLX, "idCardType", "patientInfo", "证件类型"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_ZJHM, "idCardNo", "patientInfo", "证件号码"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_HZXM, "patientName", "patientInfo", "患者姓名"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_VISIT_TYPE, "visitType", "clinicalInfo", "就诊类型"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_DIAGNOSIS_NAME, "diagnosisName", "clinicalInfo", "主要诊断名称"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_KSMC, "creatorDeptName", "providerInfo", "科室名称"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_KSDM, "creatorDeptCode", "providerInfo", "科室代码"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_KDYSID, "creatorId", "providerInfo", "开单医生ID(创建者)"));
        Constant.SYSTEM_FIELD_DTO_MAPPING.add(new FieldMapping(Constant.MAIN_KDYSXM, "creatorName", "providerInfo", "开单医生姓名(创建者)"));

    }

    // 主表字段与DTO字段的映射关系
    public static class FieldMapping {
        /**
         * Column name in the main table; the other fields give the matching DTO field name, its
         * DTO group and a readable label.
         */
        public final String tableColumn;
        public final String dtoField;
        public final String dtoPath;
        public final String description;
        
        public FieldMapping(String tableColumn, String dtoField, String dtoPath, String description) {
            this.tableColumn = tableColumn;
            this.dtoField = dtoField;
            this.dtoPath = dtoPath;
            this.description = description;
        }
    }

    
    // 字段定义内部类
    public static class FieldDef {
        /**
         * Column name, the SQL type text as written (e.g. varchar(100)) and the column comment.
         */
        public final String name;
        public final String columnType;
        public final String comment;
        
        public FieldDef(String name, String columnType, String comment) {
            this.name = name;
            this.columnType = columnType;
            this.comment = comment;
        }
    }
    
    static {
        // Sixteen entries. The three literals equal SYNC_DATA_TIME_FIELD, MAIN_TABLE_ID and
        // MAIN_DOC_ID, and the rest are exactly the columns of SYSTEM_FIELD_DTO_MAPPING, so a
        // column added to that mapping but not here stays included. This block must stay below the
        // declarations of excludeFieldsList and convertLineInclueFieldList.
        excludeFieldsList.add("sync_data_time");
        excludeFieldsList.add("id");
        excludeFieldsList.add("doc_id");
    // 患者信息
    excludeFieldsList.add(MAIN_ECARD_ID); // 电子健康卡ID
    
        excludeFieldsList.add(MAIN_YLJGDM); // 机构编码
        excludeFieldsList.add(MAIN_YLJGMC);
    excludeFieldsList.add(MAIN_YWSJ); // 业务时间(就诊流水号)
    
    // 证件信息
    excludeFieldsList.add(MAIN_ZJLX); // 证件类型
    excludeFieldsList.add(MAIN_ZJHM); // 证件号码
    
    // 临床信息
    excludeFieldsList.add(MAIN_HZXM); // 患者姓名
    excludeFieldsList.add(MAIN_VISIT_TYPE); // 就诊类型
    excludeFieldsList.add(MAIN_DIAGNOSIS_NAME); // 主要诊断名称

    
    // 提供方信息
    excludeFieldsList.add(MAIN_KSMC); // 科室名称
    excludeFieldsList.add(MAIN_KSDM); // 科室代码
    excludeFieldsList.add(MAIN_KDYSID); // 开单医生ID（创建者ID）
    excludeFieldsList.add(MAIN_KDYSXM); // 开单医生姓名（创建者姓名）
        
        // 转ofd时 子表需要包含的字段
        convertLineInclueFieldList.add(REPORT_DOWNLOAD_URL);
        // Unlike excludeFieldsList, this list names columns to keep, and it holds exactly the
        // download URL and file suffix columns.
        convertLineInclueFieldList.add(REPORT_FILE_SUFFIX);
    }
}
