/*
 * Pages and fetches schedule job log views, turning loosely formatted start and end time strings
 * into a closed time range before querying the mapper. page runs each string through
 * normalizeTimeParam and then parseLowerBound or parseUpperBound. It converts each result to
 * java.util.Date in the Asia/Shanghai zone and passes both bounds plus jobId to selectLogVoPage. A
 * bound that is blank or cannot be parsed becomes null and is passed to the mapper as null.
 */
package com.weldanex.task.convert.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.weldanex.common.dto.PageResult;
import com.weldanex.task.convert.entity.ScheduleJobLogEntity;
import com.weldanex.task.convert.mapper.ScheduleJobLogMapper;
import com.weldanex.task.convert.service.ScheduleJobLogService;
import com.weldanex.task.convert.vo.ScheduleJobLogVO;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class ScheduleJobLogServiceImpl extends ServiceImpl<ScheduleJobLogMapper, ScheduleJobLogEntity> implements ScheduleJobLogService {

    private static final DateTimeFormatter DTF =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Fixed zone, so a given wall-clock time maps to the same instant whatever the server's
     * default zone is.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    @Override
    public PageResult<ScheduleJobLogVO> page(Long jobId, String startTime, String endTime, int pageNum, int pageSize) {
        LocalDateTime start = parseLowerBound(startTime);
        LocalDateTime end = parseUpperBound(endTime);
        // Null bounds stay null rather than failing, so a missing or unparseable time is handed to
        // the mapper as an absent filter value.
        Date startDate = start != null ? toDate(start) : null;
        Date endDate = end != null ? toDate(end) : null;

        Page<ScheduleJobLogVO> page = new Page<>(pageNum, pageSize);
        IPage<ScheduleJobLogVO> result = baseMapper.selectLogVoPage(page, jobId, startDate, endDate);

        // The total and records come from the query result, while pageNum and pageSize are echoed
        // from the caller's input.
        return PageResult.of(result.getTotal(), pageNum, pageSize, result.getRecords());
    }

    @Override
    public ScheduleJobLogVO getVoById(Long logId) {
        // A null id short-circuits to null without touching the database.
        if (logId == null) {
            return null;
        }
        return baseMapper.selectLogVoById(logId);
    }

    private static Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZONE).toInstant());
    }

    /**
     * Tries "yyyy-MM-dd HH:mm:ss" first, then a plain ISO date taken as that day's 00:00:00, and
     * logs and returns null if neither fits.
     */
    private static LocalDateTime parseLowerBound(String raw) {
        String s = normalizeTimeParam(raw);
        if (s == null) {
            return null;
        }
        try {
            return LocalDateTime.parse(s, DTF);
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(s, ISO_DATE).atStartOfDay();
            } catch (DateTimeParseException e2) {
                log.warn("无法解析调度日志 startTime: {}", raw);
                return null;
            }
        }
    }

    /**
     * Mirrors parseLowerBound but widens whole-day values to the last instant of the day, so the
     * upper bound is inclusive of that day.
     */
    private static LocalDateTime parseUpperBound(String raw) {
        String s = normalizeTimeParam(raw);
        if (s == null) {
            return null;
        }
        try {
            LocalDateTime dt = LocalDateTime.parse(s, DTF);
            // A value at exactly 00:00:00 is read as a whole day: "D 00:00:00" becomes D at
            // 23:59:59.999999999, while any other time, such as 10:30:00, is kept as given.
            if (!LocalTime.MIDNIGHT.equals(dt.toLocalTime())) {
                return dt;
            }
            return dt.toLocalDate().atTime(LocalTime.MAX);
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(s, ISO_DATE).atTime(LocalTime.MAX);
            } catch (DateTimeParseException e2) {
                log.warn("无法解析调度日志 endTime: {}", raw);
                return null;
            }
        }
    }

    private static String normalizeTimeParam(String raw) {
        if (!StringUtils.hasText(raw)) {
            return null;
        }
        // '+' and 'T' both become spaces, so "yyyy-MM-ddTHH:mm:ss" and values with '+' in place of
        // the space both match the DTF pattern.
        String s = raw.trim().replace('+', ' ');
        if (s.contains("T")) {
            s = s.replace('T', ' ');
        }
        return s;
    }
}
