/*
 * Holds one row of the task_info table as a MyBatis-Plus entity and adds a few status checks on
 * top of its plain fields. Status and task type are kept as code strings, and the enum accessors
 * convert them through TaskStatus.fromCode and TaskType.fromCode. The retry and completion checks
 * all read the status through getStatusEnum: canRetry and canManualRetry depend on the status
 * alone, canAutoRetry also compares retryCount with maxRetryCount, and isCompleted relies on
 * canAutoRetry for failed tasks. The nested Builder fills a single instance through the ordinary
 * setters and returns that same instance from build. Through the table annotations, the id is
 * assigned on insert when left unset, three columns are written on update even when null, and
 * deletes are logical through the deleted column.
 */
package com.weldanex.task.convert.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.weldanex.task.convert.enums.TaskStatus;
import com.weldanex.task.convert.enums.TaskType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 任务信息实体类
 */
@TableName("task_info")
@Schema(description = "任务信息实体")
public class TaskEntity implements Serializable {

    /**
     * 序列化版本号
     */
    private static final long serialVersionUID = 1L;

    /**
     * 任务ID，自动生成UUID
     */
    @TableId(type = IdType.ASSIGN_UUID)
    @Schema(description = "任务ID")
    private String taskId;

    /**
     * 任务类型
     * generate/convert/push/merge/split/other
     */
    @Schema(description = "任务类型(generate/convert/push/merge/split/other)")
    private String taskType;

    /**
     * 任务状态码
     * 参见 TaskStatus 枚举定义的各状态码
     */
    @Schema(description = "任务状态码")
    private String status;

    /**
     * 任务优先级(1-10)
     * 数值越大优先级越高，默认为5，用户可通过API设置优先级来调整任务执行顺序
     */
    @Schema(description = "任务优先级(1-10,数值越大优先级越高，默认为5，用户可通过API设置优先级来调整任务执行顺序)")
    private Integer priority;

    /**
     * 业务ID，全局唯一标识
     * 关联外部系统的业务单据号
     */
    @Schema(description = "业务ID(全局唯一标识，关联外部系统的业务单据号)")
    private String bizId;

    /**
     * 业务类型
     */
    @Schema(description = "业务类型")
    private String bizType;

    /**
     * 应用密钥，标识调用方
     * 调用方的AppKey，用于权限校验
     */
    @Schema(description = "应用密钥(调用方AppKey，用于权限校验)")
    private String appKey;

    /**
     * 任务输入参数（JSON格式）
     */
    @Schema(description = "任务输入参数(JSON格式)")
    private String inputParams;

    /**
     * 任务执行结果（JSON格式）
     */
    @Schema(description = "任务执行结果(JSON格式)")
    private String result;

    /**
     * 结果文件存储路径
     */
    @Schema(description = "结果文件存储路径")
    private String resultFilePath;

    /**
     * 结果文件名
     */
    @Schema(description = "结果文件名")
    private String resultFileName;

    /**
     * 结果文件大小(字节)
     */
    @Schema(description = "结果文件大小(字节)")
    private Long resultFileSize;

    /**
     * 错误信息
     */
    @Schema(description = "错误信息")
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String errorMessage;

    /**
     * 重试次数
     */
    @Schema(description = "重试次数")
    private Integer retryCount;

    /**
     * 最大重试次数
     */
    @Schema(description = "最大重试次数")
    private Integer maxRetryCount;

    /**
     * 下次重试时间
     */
    @Schema(description = "下次重试时间")
    private LocalDateTime nextRetryTime;

    /**
     * 回调URL
     * 为空时表示不需要回调
     */
    @Schema(description = "回调URL")
    private String callbackUrl;

    /**
     * 回调状态(pending-待回调/success-成功/failed-失败)
     */
    @Schema(description = "回调状态(pending/success/failed)")
    private String callbackStatus;

    /**
     * 回调重试次数
     */
    @Schema(description = "回调重试次数")
    private Integer callbackRetryCount;

    /**
     * 创建时间
     */
    @Schema(description = "创建时间")
    private LocalDateTime createTime;

    /**
     * 开始执行时间
     */
    @Schema(description = "开始执行时间")
    private LocalDateTime startTime;

    /**
     * 完成时间
     */
    @Schema(description = "完成时间")
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private LocalDateTime endTime;

    /**
     * 任务更新时间
     */
    @Schema(description = "更新时间")
    private LocalDateTime updateTime;

    /**
     * 文件过期时间(用于定时清理已完成的任务结果文件)
     */
    @Schema(description = "文件过期时间(用于定时清理已完成的任务结果文件)")
    private LocalDateTime fileExpireTime;

    /**
     * 执行耗时(毫秒)
     */
    @Schema(description = "执行耗时(毫秒)")
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private Long duration;

    /**
     * 执行节点
     * 分布式环境下标识任务在哪个节点执行
     */
    @Schema(description = "执行节点(分布式环境下标识任务在哪个节点执行)")
    private String executorNode;

    /**
     * 备注
     */
    @Schema(description = "备注")
    private String remark;

    /**
     * 源数据源ID
     * 任务从哪个数据源读取数据，对应模板的数据来源
     */
    @Schema(description = "源数据源ID(任务从哪个数据源读取数据，对应模板的数据来源)")
    private Long sourceDatasourceId;

    /**
     * 目标数据源ID
     * 任务将结果写入哪个数据源，对应模板的目标存储位置
     */
    @Schema(description = "目标数据源ID(任务将结果写入哪个数据源，对应模板的目标存储位置)")
    private Long targetDatasourceId;

    /**
     * 数据源分类(0-源数据源,1-目标数据源,2-双向数据源)
     */
    @Schema(description = "数据源分类(0-源数据源,1-目标数据源,2-双向数据源)")
    private Integer datasourceCategory;

    /**
     * 父任务ID
     * 标识当前任务是否为子任务，子任务通过parentTaskId关联到主任务
     */
    @Schema(description = "父任务ID(标识当前任务是否为子任务，子任务通过parentTaskId关联到主任务)")
    private String parentTaskId;

    /**
     * 目录ID
     * 关联监控目录，仅在目录监控模式下有效
     */
    @Schema(description = "目录ID(关联监控目录，仅在目录监控模式下有效)")
    private Long directoryId;

    /**
     * 任务链ID
     */
    @Schema(description = "任务链ID")
    private String chainId;

    /**
     * 当前步骤索引
     */
    @Schema(description = "当前步骤索引")
    private Integer currentStepIndex;

    /**
     * 当前步骤
     */
    @Schema(description = "当前步骤")
    private String currentStep;

    /**
     * 各步骤执行结果JSON
     */
    @Schema(description = "各步骤执行结果JSON")
    private String stepResults;

    /**
     * OFD文件路径
     */
    @Schema(description = "OFD文件路径")
    private String ofdFilePath;

    /**
     * 语义分析结果路径
     */
    @Schema(description = "语义分析结果路径")
    private String semanticResultPath;

    /**
     * 是否需要语义分析
     */
    @Schema(description = "是否需要语义分析")
    private Boolean needSemantic;

    /**
     * 是否需要签名
     */
    @Schema(description = "是否需要签名")
    private Boolean needSign;

    /**
     * 是否需要OCR
     */
    @Schema(description = "是否需要OCR")
    private Boolean needOcr;

    /**
     * 任务执行进度(0-100)
     * 实时反映当前任务的执行进度百分比
     */
    @Schema(description = "任务执行进度(0-100,实时反映当前任务的执行进度百分比)")
    private Integer progress;

    /**
     * 逻辑删除字段
     */
    @Schema(description = "逻辑删除标记")
    @TableLogic
    private Integer deleted;

    /**
     * 获取任务类型枚举
     *
     * @return 任务类型枚举
     */
    public TaskType getTaskTypeEnum() {
        // Converts the stored code string through TaskType.fromCode on every call, so nothing is
        // cached and a code changed through setTaskType is seen at once.
        return TaskType.fromCode(this.taskType);
    }

    /**
     * 获取任务状态枚举
     *
     * @return 任务状态枚举
     */
    public TaskStatus getStatusEnum() {
        // Parses the status code again on each call; canManualRetry, canAutoRetry and isCompleted
        // all read the status through this method, so their answers always follow the raw status
        // string.
        return TaskStatus.fromCode(this.status);
    }

    /**
     * 设置任务类型
     *
     * @param taskType 任务类型枚举
     */
    public void setTaskTypeEnum(TaskType taskType) {
        // Stores only the enum's code, so the entity keeps a plain string column; a null argument
        // throws a NullPointerException before the field is touched.
        this.taskType = taskType.getCode();
    }

    /**
     * 设置任务状态
     *
     * @param status 任务状态枚举
     */
    public void setStatusEnum(TaskStatus status) {
        // Writes the code form of the status, the same string that getStatus returns and
        // getStatusEnum parses back; a null argument fails with a NullPointerException and leaves
        // the old status in place.
        this.status = status.getCode();
    }

    /**
     * 检查任务是否可以重试
     *
     * @return true-可重试，false-不可重试
     */
    public boolean canRetry() {
        // Answers exactly like canManualRetry and ignores the retry counters, so a caller that
        // must respect the retry limit has to use canAutoRetry instead.
        return canManualRetry();
    }

    /**
     * 检查任务是否允许手动重试
     *
     * @return true-允许手动重试，false-不允许
     */
    public boolean canManualRetry() {
        // A manual retry is decided by the status alone, through TaskStatus.canRetry; retryCount
        // and maxRetryCount play no part, so a task that has used up its automatic retries can
        // still qualify here.
        return getStatusEnum().canRetry();
    }

    /**
     * 检查任务是否可以自动重试
     * 自动重试额外要求未达最大重试次数
     *
     * @return true-可自动重试，false-不可自动重试
     */
    public boolean canAutoRetry() {
        // Adds the retry limit to the status rule, and a null maxRetryCount or a null retryCount
        // counts as no limit. With retryCount 2 and maxRetryCount 3 the limit check passes, with 3
        // and 3 it fails, and with maxRetryCount null it passes whatever retryCount holds.
        return getStatusEnum().canRetry()
            && (maxRetryCount == null || retryCount == null || retryCount < maxRetryCount);
    }

    /**
     * 检查任务是否需要回调
     *
     * @return true-需要回调，false-不需要回调
     */
    public boolean needCallback() {
        // trim() makes blank URLs count as absent, so null, an empty string and a string of spaces
        // all give false; any other text gives true, and it is not checked for being a well-formed
        // URL.
        return callbackUrl != null && !callbackUrl.trim().isEmpty();
    }

    /**
     * 检查任务是否已完成（终态）
     *
     * @return true-已完成，false-未完成
     */
    public boolean isCompleted() {
        // Reads the status once into a local that shadows the field; canAutoRetry, called below,
        // parses it again on its own.
        TaskStatus status = getStatusEnum();
        // SUCCESS, CANCELLED and CALLBACK_SUCCESS are always terminal, while FAILED is terminal
        // only once canAutoRetry is false. For example, a FAILED task with retryCount 3 and
        // maxRetryCount 3 counts as finished. Every other status returns false.
        return status == TaskStatus.SUCCESS || status == TaskStatus.CANCELLED
            || status == TaskStatus.CALLBACK_SUCCESS
            || (status == TaskStatus.FAILED && !canAutoRetry());
    }

    /**
     * Null on a new entity until MyBatis-Plus assigns the UUID on insert, unless a caller set it
     * first.
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * An id set before insert is kept, because ASSIGN_UUID only fills the id while it is still
     * null.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    /**
     * Stores the code as given without checking it against TaskType; how it maps is left to
     * TaskType.fromCode when getTaskTypeEnum runs.
     */
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The raw counterpart of setStatusEnum: the string is stored unchecked, yet it drives every
     * status-based check in this class.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * No range check is made here, so keeping the value within the documented 1 to 10 is up to the
     * caller.
     */
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getInputParams() {
        return inputParams;
    }

    public void setInputParams(String inputParams) {
        this.inputParams = inputParams;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResultFilePath() {
        return resultFilePath;
    }

    public void setResultFilePath(String resultFilePath) {
        this.resultFilePath = resultFilePath;
    }

    public String getResultFileName() {
        return resultFileName;
    }

    public void setResultFileName(String resultFileName) {
        this.resultFileName = resultFileName;
    }

    public Long getResultFileSize() {
        return resultFileSize;
    }

    public void setResultFileSize(Long resultFileSize) {
        this.resultFileSize = resultFileSize;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The column uses FieldStrategy.ALWAYS, so an update writes this value even when it is null;
     * setting null and then updating clears an earlier error message, whereas fields without that
     * strategy are skipped when null.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    /**
     * Feeds canAutoRetry and therefore isCompleted: raising it to maxRetryCount turns a FAILED
     * task from retryable into finished.
     */
    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public Integer getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * Setting null removes the limit in canAutoRetry, so a FAILED task then stays retryable as far
     * as its status allows.
     */
    public void setMaxRetryCount(Integer maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    public LocalDateTime getNextRetryTime() {
        return nextRetryTime;
    }

    public void setNextRetryTime(LocalDateTime nextRetryTime) {
        this.nextRetryTime = nextRetryTime;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * needCallback reads this value, and a blank string there behaves the same as null.
     */
    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getCallbackStatus() {
        return callbackStatus;
    }

    public void setCallbackStatus(String callbackStatus) {
        this.callbackStatus = callbackStatus;
    }

    public Integer getCallbackRetryCount() {
        return callbackRetryCount;
    }

    public void setCallbackRetryCount(Integer callbackRetryCount) {
        this.callbackRetryCount = callbackRetryCount;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    /**
     * Also written with FieldStrategy.ALWAYS, so a null here on update resets the stored
     * completion time instead of leaving the old one in place.
     */
    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }

    public LocalDateTime getFileExpireTime() {
        return fileExpireTime;
    }

    public void setFileExpireTime(LocalDateTime fileExpireTime) {
        this.fileExpireTime = fileExpireTime;
    }

    public Long getDuration() {
        return duration;
    }

    /**
     * Written with FieldStrategy.ALWAYS as well, so a null duration clears the column on update
     * rather than being skipped.
     */
    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getExecutorNode() {
        return executorNode;
    }

    public void setExecutorNode(String executorNode) {
        this.executorNode = executorNode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getSourceDatasourceId() {
        return sourceDatasourceId;
    }

    public void setSourceDatasourceId(Long sourceDatasourceId) {
        this.sourceDatasourceId = sourceDatasourceId;
    }

    public Long getTargetDatasourceId() {
        return targetDatasourceId;
    }

    public void setTargetDatasourceId(Long targetDatasourceId) {
        this.targetDatasourceId = targetDatasourceId;
    }

    public Integer getDatasourceCategory() {
        return datasourceCategory;
    }

    public void setDatasourceCategory(Integer datasourceCategory) {
        this.datasourceCategory = datasourceCategory;
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public void setParentTaskId(String parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public Long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(Long directoryId) {
        this.directoryId = directoryId;
    }

    public String getChainId() {
        return chainId;
    }

    public void setChainId(String chainId) {
        this.chainId = chainId;
    }

    public Integer getCurrentStepIndex() {
        return currentStepIndex;
    }

    public void setCurrentStepIndex(Integer currentStepIndex) {
        this.currentStepIndex = currentStepIndex;
    }

    public String getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(String currentStep) {
        this.currentStep = currentStep;
    }

    public String getStepResults() {
        return stepResults;
    }

    public void setStepResults(String stepResults) {
        this.stepResults = stepResults;
    }

    public String getOfdFilePath() {
        return ofdFilePath;
    }

    public void setOfdFilePath(String ofdFilePath) {
        this.ofdFilePath = ofdFilePath;
    }

    public String getSemanticResultPath() {
        return semanticResultPath;
    }

    public void setSemanticResultPath(String semanticResultPath) {
        this.semanticResultPath = semanticResultPath;
    }

    public Boolean getNeedSemantic() {
        return needSemantic;
    }

    public void setNeedSemantic(Boolean needSemantic) {
        this.needSemantic = needSemantic;
    }

    public Boolean getNeedSign() {
        return needSign;
    }

    public void setNeedSign(Boolean needSign) {
        this.needSign = needSign;
    }

    public Boolean getNeedOcr() {
        return needOcr;
    }

    public void setNeedOcr(Boolean needOcr) {
        this.needOcr = needOcr;
    }

    public Integer getProgress() {
        return progress;
    }

    /**
     * Stored as given; the 0 to 100 range is not enforced in this class.
     */
    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    /**
     * 构建器模式，便于链式创建实例
     *
     * @return Builder实例
     */
    public static Builder builder() {
        // Each call starts a fresh Builder with its own empty entity, so separate builders never
        // share state.
        return new Builder();
    }

    /**
     * 任务实体构建器
     */
    public static class Builder {
        /**
         * The one instance that every builder method writes into; it is created along with the
         * builder and never replaced, which is why build returns this same object.
         */
        private TaskEntity entity = new TaskEntity();

        /**
         * Each builder method delegates to the matching entity setter and returns this for
         * chaining; nothing is validated, and a later call for the same field overwrites an
         * earlier one.
         */
        public Builder taskId(String taskId) {
            entity.setTaskId(taskId);
            return this;
        }

        /**
         * Takes the raw code string; there is no enum variant here, so a TaskType value has to be
         * passed through its getCode.
         */
        public Builder taskType(String taskType) {
            entity.setTaskType(taskType);
            return this;
        }

        /**
         * Follows the same raw-string rule as setStatus, and the value decides every status check
         * on the built entity.
         */
        public Builder status(String status) {
            entity.setStatus(status);
            return this;
        }

        public Builder priority(Integer priority) {
            entity.setPriority(priority);
            return this;
        }

        public Builder bizId(String bizId) {
            entity.setBizId(bizId);
            return this;
        }

        public Builder bizType(String bizType) {
            entity.setBizType(bizType);
            return this;
        }

        public Builder appKey(String appKey) {
            entity.setAppKey(appKey);
            return this;
        }

        public Builder inputParams(String inputParams) {
            entity.setInputParams(inputParams);
            return this;
        }

        public Builder result(String result) {
            entity.setResult(result);
            return this;
        }

        public Builder resultFilePath(String resultFilePath) {
            entity.setResultFilePath(resultFilePath);
            return this;
        }

        public Builder resultFileName(String resultFileName) {
            entity.setResultFileName(resultFileName);
            return this;
        }

        public Builder resultFileSize(Long resultFileSize) {
            entity.setResultFileSize(resultFileSize);
            return this;
        }

        /**
         * Goes through setErrorMessage, so a null passed here is still written as null if the
         * built entity is later used for an update.
         */
        public Builder errorMessage(String errorMessage) {
            entity.setErrorMessage(errorMessage);
            return this;
        }

        /**
         * Sets the starting point for canAutoRetry's limit: with retryCount(0) and
         * maxRetryCount(3), the limit check keeps passing until retryCount reaches 3.
         */
        public Builder retryCount(Integer retryCount) {
            entity.setRetryCount(retryCount);
            return this;
        }

        public Builder maxRetryCount(Integer maxRetryCount) {
            entity.setMaxRetryCount(maxRetryCount);
            return this;
        }

        public Builder nextRetryTime(LocalDateTime nextRetryTime) {
            entity.setNextRetryTime(nextRetryTime);
            return this;
        }

        /**
         * A blank value here makes needCallback return false, the same as leaving it unset.
         */
        public Builder callbackUrl(String callbackUrl) {
            entity.setCallbackUrl(callbackUrl);
            return this;
        }

        public Builder callbackStatus(String callbackStatus) {
            entity.setCallbackStatus(callbackStatus);
            return this;
        }

        public Builder callbackRetryCount(Integer callbackRetryCount) {
            entity.setCallbackRetryCount(callbackRetryCount);
            return this;
        }

        public Builder createTime(LocalDateTime createTime) {
            entity.setCreateTime(createTime);
            return this;
        }

        public Builder startTime(LocalDateTime startTime) {
            entity.setStartTime(startTime);
            return this;
        }

        /**
         * A null end time from the builder is also written on update, because the column uses
         * FieldStrategy.ALWAYS.
         */
        public Builder endTime(LocalDateTime endTime) {
            entity.setEndTime(endTime);
            return this;
        }

        public Builder updateTime(LocalDateTime updateTime) {
            entity.setUpdateTime(updateTime);
            return this;
        }

        public Builder fileExpireTime(LocalDateTime fileExpireTime) {
            entity.setFileExpireTime(fileExpireTime);
            return this;
        }

        public Builder duration(Long duration) {
            entity.setDuration(duration);
            return this;
        }

        public Builder executorNode(String executorNode) {
            entity.setExecutorNode(executorNode);
            return this;
        }

        public Builder remark(String remark) {
            entity.setRemark(remark);
            return this;
        }

        public Builder sourceDatasourceId(Long sourceDatasourceId) {
            entity.setSourceDatasourceId(sourceDatasourceId);
            return this;
        }

        public Builder targetDatasourceId(Long targetDatasourceId) {
            entity.setTargetDatasourceId(targetDatasourceId);
            return this;
        }

        public Builder datasourceCategory(Integer datasourceCategory) {
            entity.setDatasourceCategory(datasourceCategory);
            return this;
        }

        public Builder parentTaskId(String parentTaskId) {
            entity.setParentTaskId(parentTaskId);
            return this;
        }

        public Builder directoryId(Long directoryId) {
            entity.setDirectoryId(directoryId);
            return this;
        }

        public Builder chainId(String chainId) {
            entity.setChainId(chainId);
            return this;
        }

        public Builder currentStepIndex(Integer currentStepIndex) {
            entity.setCurrentStepIndex(currentStepIndex);
            return this;
        }

        public Builder currentStep(String currentStep) {
            entity.setCurrentStep(currentStep);
            return this;
        }

        public Builder stepResults(String stepResults) {
            entity.setStepResults(stepResults);
            return this;
        }

        public Builder ofdFilePath(String ofdFilePath) {
            entity.setOfdFilePath(ofdFilePath);
            return this;
        }

        public Builder semanticResultPath(String semanticResultPath) {
            entity.setSemanticResultPath(semanticResultPath);
            return this;
        }

        public Builder needSemantic(Boolean needSemantic) {
            entity.setNeedSemantic(needSemantic);
            return this;
        }

        public Builder needSign(Boolean needSign) {
            entity.setNeedSign(needSign);
            return this;
        }

        public Builder needOcr(Boolean needOcr) {
            entity.setNeedOcr(needOcr);
            return this;
        }

        public Builder progress(Integer progress) {
            entity.setProgress(progress);
            return this;
        }

        /**
         * Sets the logical-delete flag directly; MyBatis-Plus's generated queries filter rows on
         * this column.
         */
        public Builder deleted(Integer deleted) {
            entity.setDeleted(deleted);
            return this;
        }

        /**
         * Returns the same instance, not a copy: calling build twice yields one object, and
         * builder calls made after build still change the entity already handed out, so use one
         * builder per entity.
         */
        public TaskEntity build() {
            return entity;
        }
    }
}
