package com.weldanex.task.collect.collector;

import lombok.Data;

import java.util.Map;

/**
 * HTTP 拉取得到的一条 HTML 报告：url 为 HTML 地址，raw 为条目原始数据（作为子任务 businessData）。
 */
@Data
public class HtmlPullItem {

    /** 条目ID */
    private String id;

    /** 条目名称 */
    private String name;

    /** HTML 地址（绝对地址） */
    private String url;

    /** 条目原始数据 */
    private Map<String, Object> raw;
}
