/*
 * Result value that an OFD print engine returns for one print call. Lombok generates accessors, a
 * builder and both constructors for its fields. These cover the success flag, the engine identity,
 * the rendered bytes with an optional Base64 copy, the storage location and type, the file name,
 * size and format, the SM4 key hex and SM3 hash returned by storage, and an error message. The two
 * static factories fix the success flag so callers don't build results field by field.
 */
package com.weldanex.task.print.engine;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OFD 套打统一结果封装
 *
 * @see OfdPrintEngine
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OfdPrintResult {

    /**
     * 是否成功（true=引擎成功返回文件；false=错误/异常/渲染失败）
     */
    private boolean success;

    /**
     * 命中引擎类型编码
     */
    private Integer engineType;

    /**
     * 命中引擎名称
     */
    private String engineName;

    /**
     * 生成的文件内容（byte[]）
     */
    private byte[] fileBytes;

    /**
     * Base64 编码内容（returnBase64=true 时填充；否则为 null）
     */
    private String fileBase64;

    /**
     * 存储路径
     */
    private String resultFileUrl;

    /**
     * 存储类型
     */
    private String storageType;

    /**
     * 生成文件名（含扩展名）
     */
    private String fileName;

    /**
     * 文件大小（字节）
     */
    private Long fileSize;

    /**
     * 输出格式
     */
    private String outputFormat;

    /**
     * 存储返回的 SM4 密钥 hex
     */
    private String sm4KeyHex;

    /**
     * 存储返回的 SM3 校验值
     */
    private String sm3Hash;

    /**
     * 错误信息（success=false 时为失败原因）
     */
    private String errorMessage;

    /**
     * 静态工厂方法：快速构造成功结果
     */
    public static OfdPrintResult ok(Integer engineType, String engineName,
                                     byte[] fileBytes, String fileBase64,
                                     String resultFileUrl, String storageType,
                                     String fileName, Long fileSize,
                                     String outputFormat, String sm4KeyHex,
                                     String sm3Hash) {
        // Sets success to true and copies every argument unchecked, so a null argument stays null
        // in the result and errorMessage is left null.
        return OfdPrintResult.builder()
                .success(true)
                .engineType(engineType)
                .engineName(engineName)
                .fileBytes(fileBytes)
                .fileBase64(fileBase64)
                .resultFileUrl(resultFileUrl)
                .storageType(storageType)
                .fileName(fileName)
                .fileSize(fileSize)
                .outputFormat(outputFormat)
                .sm4KeyHex(sm4KeyHex)
                .sm3Hash(sm3Hash)
                .build();
    }

    /**
     * 静态工厂方法：快速构造失败结果
     */
    public static OfdPrintResult fail(Integer engineType, String engineName, String errorMessage) {
        // Only success (false), the engine code, the engine name and errorMessage are set;
        // fileBytes, fileBase64, storage, size and hash fields all stay null.
        return OfdPrintResult.builder()
                .success(false)
                .engineType(engineType)
                .engineName(engineName)
                .errorMessage(errorMessage)
                .build();
    }
}
