/*
 * Serves two read-only HTTP endpoints over scheduled-job execution logs and hands all filtering,
 * joining and paging to ScheduleJobLogService. Each outcome is wrapped in Result. The list
 * endpoint passes its optional filters through untouched, with pageNum defaulting to 1 and
 * pageSize to 20. The detail endpoint turns a missing record into a failed Result.
 */
package com.weldanex.task.controller;

import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.task.convert.service.ScheduleJobLogService;
import com.weldanex.task.convert.vo.ScheduleJobLogVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 定时任务执行日志查询（联表 schedule_job）
 */
@RestController
@RequestMapping("/schedule/job-log")
@RequiredArgsConstructor
@Tag(name = "定时任务日志", description = "定时任务执行日志管理")
public class ScheduleJobLogController {

    private final ScheduleJobLogService scheduleJobLogService;

    @GetMapping("/list")
    @Operation(
            summary = "分页查询定时任务日志",
            description = "jobId 精准匹配；startTime/endTime 按 create_time 闭区间筛选；"
                    + "联表返回 schedule_job 配置到 scheduleJob；logId/jobId 等为字符串。"
                    + "支持 yyyy-MM-dd HH:mm:ss、yyyy-MM-dd 及 URL 中的 +、T"
    )
    public Result<PageResult<ScheduleJobLogVO>> list(
            @RequestParam(value = "jobId", required = false) Long jobId,
            @RequestParam(value = "startTime", required = false) String startTime,
            @RequestParam(value = "endTime", required = false) String endTime,
            @RequestParam(value = "pageNum", defaultValue = "1") Integer pageNum,
            @RequestParam(value = "pageSize", defaultValue = "20") Integer pageSize) {
        // startTime and endTime reach the service as raw strings, and the controller does no
        // parsing or checking of them, so which date formats are accepted is decided entirely by
        // the service.
        return Result.success(scheduleJobLogService.page(jobId, startTime, endTime, pageNum, pageSize));
    }

    @GetMapping("/{logId}")
    @Operation(summary = "根据ID查询任务日志详情", description = "联表 schedule_job，字段同列表项")
    public Result<ScheduleJobLogVO> info(@PathVariable("logId") Long logId) {
        ScheduleJobLogVO vo = scheduleJobLogService.getVoById(logId);
        // A null from getVoById means no matching log; it is reported through Result.fail with a
        // message rather than by throwing.
        return vo != null ? Result.success(vo) : Result.fail("日志记录不存在");
    }
}
