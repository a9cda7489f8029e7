/*
 * Maps task_log rows and offers static factories that build a ready entry for each kind of event,
 * with log type, level, status and creation time already set. The time is taken from
 * LocalDateTime.now() when the entry is built, not when it is saved. The factories leave id null
 * so that MyBatis-Plus can assign it on insert. errorLog and callbackLog shorten long text through
 * truncate, while the other factories store their text as given.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 任务执行日志实体
 * <p>
 * logType: call(接口调用) / execute(执行) / callback(回调) / retry(重试) / file(文件操作) / sync(下游同步)
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("task_log")
@Schema(description = "任务执行日志实体")
public class TaskLogEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 堆栈/响应等长文本保存上限 */
    private static final int TEXT_MAX = 2000;

    /**
     * ASSIGN_ID makes MyBatis-Plus generate a numeric id on insert whenever this field is still
     * null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    @Schema(description = "日志ID")
    private Long id;

    @Schema(description = "任务ID")
    private String taskId;

    @Schema(description = "日志类型：call/execute/callback/retry/file/sync")
    private String logType;

    @Schema(description = "日志级别：info/warn/error")
    private String level;

    @Schema(description = "操作")
    private String action;

    @Schema(description = "状态：success/failed/retry_waiting")
    private String status;

    @Schema(description = "日志内容")
    private String message;

    @Schema(description = "请求数据（JSON）或回调地址")
    private String requestData;

    @Schema(description = "响应数据")
    private String responseData;

    @Schema(description = "耗时（毫秒）")
    private Long duration;

    @Schema(description = "异常堆栈")
    private String stackTrace;

    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    /**
     * 接口调用日志
     */
    public static TaskLogEntity callLog(String taskId, String action, String dataJson) {
        // A call entry is always info and success; message repeats action, and the raw JSON goes
        // into requestData without being shortened.
        return TaskLogEntity.builder()
                .taskId(taskId)
                .logType("call")
                .level("info")
                .action(action)
                .status("success")
                .message(action)
                .requestData(dataJson)
                .createTime(LocalDateTime.now())
                .build();
    }

    /**
     * 执行日志
     */
    public static TaskLogEntity executeLog(String taskId, String action, boolean success,
                                           String message, Long duration) {
        // Level and status follow the success flag: true gives info and success, false gives error
        // and failed; duration may be null.
        return TaskLogEntity.builder()
                .taskId(taskId)
                .logType("execute")
                .level(success ? "info" : "error")
                .action(action)
                .status(success ? "success" : "failed")
                .message(message)
                .duration(duration)
                .createTime(LocalDateTime.now())
                .build();
    }

    /**
     * 异常日志
     */
    public static TaskLogEntity errorLog(String taskId, String action, String errorMessage, String stackTrace) {
        // Uses the same execute log type as executeLog, so errors are told apart only by level
        // error and status failed; only the stack trace is shortened, not the message.
        return TaskLogEntity.builder()
                .taskId(taskId)
                .logType("execute")
                .level("error")
                .action(action)
                .status("failed")
                .message(errorMessage)
                .stackTrace(truncate(stackTrace))
                .createTime(LocalDateTime.now())
                .build();
    }

    /**
     * 重试日志
     */
    public static TaskLogEntity retryLog(String taskId, Integer retryCount, String reason) {
        // Always recorded as success. The message embeds the count and reason; for example,
        // retryCount 3 with reason timeout gives 第3次重试: timeout, and a null count is printed as
        // null.
        return TaskLogEntity.builder()
                .taskId(taskId)
                .logType("retry")
                .level("info")
                .action("重试任务")
                .status("success")
                .message("第" + retryCount + "次重试: " + reason)
                .createTime(LocalDateTime.now())
                .build();
    }

    /**
     * 回调日志
     */
    public static TaskLogEntity callbackLog(String taskId, String callbackUrl, boolean success,
                                            String responseBody, long duration) {
        // A failed callback is logged at warn rather than error; the callback URL goes into
        // requestData and the response body is cut to TEXT_MAX characters.
        return TaskLogEntity.builder()
                .taskId(taskId)
                .logType("callback")
                .level(success ? "info" : "warn")
                .action("任务回调")
                .status(success ? "success" : "failed")
                .message(success ? "回调成功" : "回调失败")
                .requestData(callbackUrl)
                .responseData(truncate(responseBody))
                .duration(duration)
                .createTime(LocalDateTime.now())
                .build();
    }

    /**
     * Keeps the first 2000 characters, so a 2500-character trace keeps indices 0 to 1999; null and
     * shorter text pass through unchanged.
     */
    private static String truncate(String text) {
        return text != null && text.length() > TEXT_MAX ? text.substring(0, TEXT_MAX) : text;
    }
}
