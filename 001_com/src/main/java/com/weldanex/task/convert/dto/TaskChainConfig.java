/*
 * Holds an ordered chain of task steps and answers where a zero-based index sits in that chain.
 * The static factories build preset chains that start with UPLOAD and end with COMPLETED. They
 * choose GENERATE or CONVERT for the work step and add SEMANTIC_EXTRACT, SIGN and OCR steps when
 * asked. Callers keep their own step index and ask for the current step, the next step, or whether
 * the index is the last. The step list is mutable and passed by reference, and the factories fill
 * it through getSteps.
 */
package com.weldanex.task.convert.dto;

import com.weldanex.task.convert.enums.TaskStep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务链配置
 * 定义任务执行的步骤链
 */
public class TaskChainConfig implements Serializable {
    
    /**
     * A fixed version id means serialized chains are not rejected only because this class was
     * recompiled.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * 任务链ID
     */
    private String chainId;
    
    /**
     * 任务链名称
     */
    private String chainName;
    
    /**
     * 任务步骤列表
     */
    private List<TaskStep> steps = new ArrayList<>();
    
    /**
     * 是否启用
     */
    private boolean enabled = true;
    
    /**
     * 是否在失败时继续后续步骤
     */
    private boolean continueOnFailure = false;
    
    /**
     * 获取任务链ID
     * @return 任务链ID
     */
    public String getChainId() {
        return chainId;
    }
    
    /**
     * 设置任务链ID
     * @param chainId 任务链ID
     */
    public void setChainId(String chainId) {
        this.chainId = chainId;
    }
    
    /**
     * 获取任务链名称
     * @return 任务链名称
     */
    public String getChainName() {
        return chainName;
    }
    
    /**
     * 设置任务链名称
     * @param chainName 任务链名称
     */
    public void setChainName(String chainName) {
        this.chainName = chainName;
    }
    
    /**
     * 获取任务步骤列表
     * @return 任务步骤列表
     */
    public List<TaskStep> getSteps() {
        // Returns the live list, not a copy, so adding or removing through it changes this chain's
        // step order directly; the factories rely on this to append steps.
        return steps;
    }
    
    /**
     * 设置任务步骤列表
     * @param steps 任务步骤列表
     */
    public void setSteps(List<TaskStep> steps) {
        // The given list is stored by reference and replaces the default empty list; a null here
        // makes getCurrentStep, getNextStep, isLastStep and getStepCount throw
        // NullPointerException when they call size().
        this.steps = steps;
    }
    
    /**
     * 是否启用
     * @return 是否启用
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * 设置是否启用
     * @param enabled 是否启用
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * 是否在失败时继续后续步骤
     * @return 是否继续
     */
    public boolean isContinueOnFailure() {
        return continueOnFailure;
    }
    
    /**
     * 设置是否在失败时继续后续步骤
     * @param continueOnFailure 是否继续
     */
    public void setContinueOnFailure(boolean continueOnFailure) {
        this.continueOnFailure = continueOnFailure;
    }
    
    /**
     * 创建默认转换任务链（不含签章）
     * @return 默认转换任务链
     */
    public static TaskChainConfig defaultConvertChain() {
        TaskChainConfig config = new TaskChainConfig();
        config.setChainId("default_convert");
        config.setChainName("转换任务链");
        config.getSteps().add(TaskStep.UPLOAD);
        config.getSteps().add(TaskStep.CONVERT);
        config.getSteps().add(TaskStep.COMPLETED);
        return config;
    }
    
    /**
     * 创建默认生成任务链（不含签章）
     * @return 默认生成任务链
     */
    public static TaskChainConfig defaultGenerateChain() {
        TaskChainConfig config = new TaskChainConfig();
        config.setChainId("default_generate");
        config.setChainName("生成任务链");
        config.getSteps().add(TaskStep.UPLOAD);
        config.getSteps().add(TaskStep.GENERATE);
        config.getSteps().add(TaskStep.COMPLETED);
        return config;
    }
    
    /**
     * 创建转换任务链（带语义提取开关）
     * @param needSemantic 是否需要语义提取
     * @return 转换任务链
     */
    public static TaskChainConfig convertWithSemanticChain(boolean needSemantic) {
        TaskChainConfig config = new TaskChainConfig();
        if (needSemantic) {
            config.setChainId("convert_semantic");
            config.setChainName("转换+语义提取链");
            config.getSteps().add(TaskStep.UPLOAD);
            config.getSteps().add(TaskStep.CONVERT);
            config.getSteps().add(TaskStep.SEMANTIC_EXTRACT);
            config.getSteps().add(TaskStep.COMPLETED);
        } else {
            // This branch uses the same id, name and steps as defaultConvertChain, so callers
            // cannot tell the two apart by chain id.
            config.setChainId("default_convert");
            config.setChainName("转换任务链");
            config.getSteps().add(TaskStep.UPLOAD);
            config.getSteps().add(TaskStep.CONVERT);
            config.getSteps().add(TaskStep.COMPLETED);
        }
        return config;
    }
    
    /**
     * 创建生成任务链（带语义提取开关）
     * @param needSemantic 是否需要语义提取
     * @return 生成任务链
     */
    public static TaskChainConfig generateWithSemanticChain(boolean needSemantic) {
        TaskChainConfig config = new TaskChainConfig();
        if (needSemantic) {
            config.setChainId("generate_semantic");
            config.setChainName("生成+语义提取链");
            config.getSteps().add(TaskStep.UPLOAD);
            config.getSteps().add(TaskStep.GENERATE);
            config.getSteps().add(TaskStep.SEMANTIC_EXTRACT);
            config.getSteps().add(TaskStep.COMPLETED);
        } else {
            config.setChainId("default_generate");
            config.setChainName("生成任务链");
            config.getSteps().add(TaskStep.UPLOAD);
            config.getSteps().add(TaskStep.GENERATE);
            config.getSteps().add(TaskStep.COMPLETED);
        }
        return config;
    }
    
    /**
     * 创建完整任务链（含语义提取，签章和OCR可选）
     * @param needSign 是否需要签章
     * @param needOcr 是否需要OCR
     * @return 完整任务链
     */
    public static TaskChainConfig fullChain(boolean needSign, boolean needOcr) {
        // Always uses CONVERT, never GENERATE, and always includes SEMANTIC_EXTRACT; with both
        // flags true the order is UPLOAD, CONVERT, SEMANTIC_EXTRACT, SIGN, OCR, COMPLETED, so SIGN
        // always comes before OCR.
        TaskChainConfig config = new TaskChainConfig();
        config.setChainId("full_chain");
        config.setChainName("完整任务链");
        config.getSteps().add(TaskStep.UPLOAD);
        config.getSteps().add(TaskStep.CONVERT);
        
        // 语义提取
        config.getSteps().add(TaskStep.SEMANTIC_EXTRACT);
        
        // 签章
        if (needSign) {
            config.getSteps().add(TaskStep.SIGN);
        }
        
        // OCR
        if (needOcr) {
            config.getSteps().add(TaskStep.OCR);
        }
        
        config.getSteps().add(TaskStep.COMPLETED);
        return config;
    }
    
    /**
     * 根据模板ID创建任务链（模板ID为null时使用转换任务链）
     * @param templateId 模板ID，null表示纯转换
     * @param needSemantic 是否需要语义提取
     * @return 任务链配置
     */
    public static TaskChainConfig fromTemplateId(Long templateId, boolean needSemantic) {
        // Any non-null template id, including 0, selects a generate chain; only null selects a
        // convert chain, and needSemantic is passed through unchanged.
        if (templateId != null) {
            return generateWithSemanticChain(needSemantic);
        }
        return convertWithSemanticChain(needSemantic);
    }
    
    /**
     * 获取当前步骤
     * @param currentIndex 当前步骤索引
     * @return 当前步骤，索引无效时返回null
     */
    public TaskStep getCurrentStep(int currentIndex) {
        // Bounds are checked here so a bad index yields null instead of an
        // IndexOutOfBoundsException; for a three-step chain, indexes 0 to 2 return a step and 3 or
        // -1 return null.
        if (currentIndex >= 0 && currentIndex < steps.size()) {
            return steps.get(currentIndex);
        }
        return null;
    }
    
    /**
     * 获取下一步骤
     * @param currentIndex 当前步骤索引
     * @return 下一步骤，无下一步时返回null
     */
    public TaskStep getNextStep(int currentIndex) {
        // The upper bound is size minus one because the step at index plus one must exist; in
        // UPLOAD, CONVERT, COMPLETED, index 1 returns COMPLETED and index 2 returns null.
        if (currentIndex >= 0 && currentIndex < steps.size() - 1) {
            return steps.get(currentIndex + 1);
        }
        return null;
    }
    
    /**
     * 是否是最后一步
     * @param currentIndex 当前步骤索引
     * @return 是否是最后一步
     */
    public boolean isLastStep(int currentIndex) {
        // Only an exact match with the final index counts; in a three-step chain only index 2
        // returns true, and larger indexes return false rather than being treated as past the end.
        return currentIndex == steps.size() - 1;
    }
    
    /**
     * 获取步骤数量
     * @return 步骤数量
     */
    public int getStepCount() {
        return steps.size();
    }
}
