package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.common.dto.PageResult;
import com.weldanex.task.convert.entity.ScheduleJobLogEntity;
import com.weldanex.task.convert.vo.ScheduleJobLogVO;

public interface ScheduleJobLogService extends IService<ScheduleJobLogEntity> {

    /**
     * startTime and endTime filter create_time (closed interval). pageNum and pageSize are primitive ints.
     */
    PageResult<ScheduleJobLogVO> page(Long jobId, String startTime, String endTime, int pageNum, int pageSize);

    ScheduleJobLogVO getVoById(Long id);
}
