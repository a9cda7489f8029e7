/*
 * Defines how one task type's work is plugged in. Each implementation reports the TaskType it
 * handles and turns a TaskEntity into a TaskExecuteResult. The registry keys implementations by
 * that reported type.
 */
package com.weldanex.task.convert.engine;

import com.weldanex.task.convert.entity.TaskEntity;
import com.weldanex.task.convert.enums.TaskType;

public interface TaskExecutor {

    /**
     * Used as the registry's map key, so two executors returning the same value replace one
     * another there.
     */
    TaskType getTaskType();

    TaskExecuteResult execute(TaskEntity task);

    /**
     * An immutable outcome whose private constructor is reached only through the three factories.
     * A success never holds an error message, and a failure holds only its error message.
     */
    class TaskExecuteResult {
        private final boolean success;
        private final String resultJson;
        private final String filePath;
        private final String fileName;
        private final Long fileSize;
        private final String errorMessage;

        private TaskExecuteResult(boolean success, String resultJson, String filePath,
                                  String fileName, Long fileSize, String errorMessage) {
            this.success = success;
            this.resultJson = resultJson;
            this.filePath = filePath;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.errorMessage = errorMessage;
        }

        public static TaskExecuteResult success(String resultJson) {
            return new TaskExecuteResult(true, resultJson, null, null, null, null);
        }

        /**
         * Adds a produced file's path, name and size alongside the result JSON.
         */
        public static TaskExecuteResult successWithFile(String resultJson, String filePath,
                                                        String fileName, Long fileSize) {
            return new TaskExecuteResult(true, resultJson, filePath, fileName, fileSize, null);
        }

        public static TaskExecuteResult fail(String errorMessage) {
            return new TaskExecuteResult(false, null, null, null, null, errorMessage);
        }

        public boolean isSuccess() { return success; }
        public String getResultJson() { return resultJson; }
        public String getFilePath() { return filePath; }
        public String getFileName() { return fileName; }
        /**
         * This is null unless the result was built by successWithFile.
         */
        public Long getFileSize() { return fileSize; }
        public String getErrorMessage() { return errorMessage; }
    }
}
