package com.weldanex.task.convert.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.weldanex.common.dto.PageResult;
import com.weldanex.task.convert.entity.ScheduleJobLogEntity;
import com.weldanex.task.convert.vo.ScheduleJobLogVO;

public interface ScheduleJobLogService extends IService<ScheduleJobLogEntity> {

    /**
     * status and keyword filter the log rows. page and size are primitive ints.
     */
    PageResult<ScheduleJobLogVO> page(Long jobId, String status, String keyword, int page, int size);

    ScheduleJobLogVO getVoById(Long id);
}
