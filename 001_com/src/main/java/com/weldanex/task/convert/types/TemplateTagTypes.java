package com.weldanex.task.convert.types;

public enum TemplateTagTypes {
    TextBox,//文本框
    RadioButtonGroup,//单选框组
    CheckBoxGroup,//多选框组
    BarCode,//条形码
    Column,// 列表绑定的列
    /**
     * Constant names are the tag type values, so renaming a constant changes what name() and
     * valueOf() match.
     */
    QrCode//二维码
}
