package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * html 定时任务的 HTTP 数据源（schedule_http_source）：HttpPullFetcher 按此配置拉取 HTML 报告清单。
 * 返回体为 JSON：itemsPath 指向条目数组（空则整个返回体即数组），每个条目按 urlField/idField/nameField 取值。
 */
@Data
@TableName("schedule_http_source")
@Schema(description = "定时任务HTTP数据源")
public class HttpSourceEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids go out as strings so JSON clients keep full 64-bit precision.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long id;

    /** 所属定时任务ID */
    @JsonSerialize(using = ToStringSerializer.class)
    private Long jobId;

    /** 数据源名称 */
    private String sourceName;

    /** 清单接口地址 */
    private String url;

    /** 请求方式 GET/POST（默认 GET） */
    private String method;

    /** 请求头（JSON 对象） */
    private String headers;

    /** POST 请求体（JSON） */
    private String body;

    /** 条目数组在返回 JSON 中的路径（如 data.items），空表示返回体本身为数组 */
    private String itemsPath;

    /** 条目中 HTML 地址字段（默认 url），相对地址按 url 解析 */
    private String urlField;

    /** 条目ID字段（默认 id） */
    private String idField;

    /** 条目名称字段（默认 name） */
    private String nameField;

    /** 增量游标的请求参数名：配置后以上次拉取的最后条目ID作为该参数传给接口；空则不带游标 */
    private String cursorParam;

    /** 是否启用 */
    private Boolean enabled;

    private LocalDateTime createTime;
}
