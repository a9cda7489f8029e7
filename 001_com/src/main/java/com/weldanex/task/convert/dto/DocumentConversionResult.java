/*
 * Records the outcome of one document conversion as a Serializable bean. The factories success and
 * fail set the flag, the source path and conversionTime to the current time. They leave the other
 * fields null, for the caller to fill in through Lombok setters.
 */
package com.weldanex.task.convert.dto;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DocumentConversionResult implements Serializable {
    /**
     * Fixed at 1, so serialized results stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Boolean success;
    private String sourceFileName;
    private String sourceFilePath;
    private Long sourceFileSize;
    private String outputFilePath;
    private String outputFileName;
    private Long outputFileSize;
    private Integer pageCount;
    private Double ofdWidth;
    private Double ofdHeight;
    private Long costTime;
    private String conversionType;
    private String errorMessage;
    private LocalDateTime conversionTime;
    private byte[] ofdContent;

    public DocumentConversionResult() {
    }


    /**
     * outputFilePath is the only output field set here; sizes, page count and ofdContent remain
     * null.
     */
    public static DocumentConversionResult success(String sourceFilePath, String outputFilePath) {
        DocumentConversionResult result = new DocumentConversionResult();
        result.setSuccess(true);
        result.setSourceFilePath(sourceFilePath);
        result.setOutputFilePath(outputFilePath);
        result.setConversionTime(LocalDateTime.now());
        return result;
    }

    /**
     * errorMessage carries the failure reason, and every output field stays null.
     */
    public static DocumentConversionResult fail(String sourceFilePath, String errorMessage) {
        DocumentConversionResult result = new DocumentConversionResult();
        result.setSuccess(false);
        result.setSourceFilePath(sourceFilePath);
        result.setErrorMessage(errorMessage);
        result.setConversionTime(LocalDateTime.now());
        return result;
    }
}
