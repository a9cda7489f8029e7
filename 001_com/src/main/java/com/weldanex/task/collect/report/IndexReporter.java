/*
 * Sends one processed OFD result to the index service and stores the outcome as a business report
 * record, or sends a list of documents in one background batch call. For a single report, the
 * result's storage details go to SourceDataDTOBuilder to build a DocumentDTO. That DTO's sections
 * are logged and checked for blank fields, then IndexFeignClient.collect is called. Inside the try
 * block, each outcome writes a record through saveReportRecord before a CollectResult is returned,
 * and only a successful response is also handed to OutboundSyncService. Record saving and extInfo
 * building catch their own exceptions, so those steps never change what report returns.
 */
package com.weldanex.task.collect.report;

import com.alibaba.fastjson2.JSON;
import com.weldanex.api.client.IndexFeignClient;
import com.weldanex.api.dto.ClinicalDTO;
import com.weldanex.api.dto.DocumentDTO;
import com.weldanex.api.dto.DocumentResultVO;
import com.weldanex.api.dto.PatientDTO;
import com.weldanex.api.dto.ProviderDTO;
import com.weldanex.api.dto.StorageResult;
import com.weldanex.common.result.Result;
import com.weldanex.task.builder.SourceDataDTOBuilder;
import com.weldanex.task.collect.context.CollectContext;
import com.weldanex.task.collect.context.CollectResult;
import com.weldanex.task.collect.processor.OfdProcessResult;
import com.weldanex.task.convert.entity.BusinessReportRecordEntity;
import com.weldanex.task.convert.mapper.BusinessReportRecordMapper;
import com.weldanex.task.convert.util.BizDataLookup;
import com.weldanex.task.sync.OutboundSyncService;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Index 上报注册器
 * <p>
 * 将处理完毕的 OFD 文件数据，通过 OpenFeign 上报至 med-index 服务，
 * 并持久化上报记录（成功时含 docId、registerIndex / indexId）。
 * <p>
 * 同时支持单条上报（report）和批量上报（reportBatch）。
 * <p>
 * DocumentDTO 由 {@link SourceDataDTOBuilder} 构建，本类负责编排调用并落库记录，
 * 上报成功后由 {@link OutboundSyncService} 进行后续业务系统转发。
 */
@Component
public class IndexReporter {

    private static final Logger log = LoggerFactory.getLogger(IndexReporter.class);

    /**
     * Remote client for the index service: collect takes one DocumentDTO and returns a wrapped
     * result, while collectBatch takes a list.
     */
    private final IndexFeignClient indexFeignClient;
    private final SourceDataDTOBuilder sourceDataDTOBuilder;
    private final BusinessReportRecordMapper reportRecordMapper;
    private final OutboundSyncService outboundSyncService;

    /**
     * 单条上报
     *
     * @param context       采集上下文
     * @param processResult OFD处理结果（含存储信息）
     * @return 采集结果（含docId）
     */
    public CollectResult report(CollectContext context, OfdProcessResult processResult) {

        // These values are read before the try so the catch block can still put them into the
        // failure record; an exception from these getters or the log call reaches the caller with
        // no record written.
        String storageType = processResult.getStorageType();
        String ofdFileUrl = processResult.getResultFileUrl();
        String ofdFileName = processResult.getResultFileName();
        Long ofdFileSize = processResult.getResultFileSize();
        Integer ofdPageCount = processResult.getTotalPages();

        log.info("[上报注册] 开始调用index服务: taskId={}, ofdFile={}",
                context.getTaskId(), ofdFileName);

        try {
            // 1. 构建 DocumentDTO
            DocumentDTO documentDTO = sourceDataDTOBuilder.build(
                    context, storageType, ofdFileUrl, ofdFileName, ofdFileSize, ofdPageCount,
                    processResult.getSm4KeyHex(), processResult.getSm3Hash());

            // A null DTO from the builder counts as a build failure: a failed record is saved with
            // no result data and the remote service is never called.
            if (documentDTO == null) {
                log.error("[上报注册] 构建DocumentDTO失败: taskId={}", context.getTaskId());
                saveReportRecord(context, ofdFileUrl, ofdFileName, ofdPageCount,
                        false, "构建DocumentDTO失败", null);
                return CollectResult.fail("构建DocumentDTO失败");
            }

            // 2. 打印请求参数详情（帮助定位上报失败原因）
            logRequestParams(documentDTO, context);

            // 3. 调用 index 服务
            Result<DocumentResultVO> response = indexFeignClient.collect(documentDTO);

            // Success needs a non-null response, a success flag and non-null data; a success flag
            // with null data goes to the failure path, where the message comes from
            // response.getMsg().
            if (response != null && response.isSuccess() && response.getData() != null) {
                DocumentResultVO resultVO = response.getData();
                log.info("[上报注册] 上报成功: taskId={}, docId={}, indexId={}, fileId={}",
                        context.getTaskId(),
                        resultVO.getDocId(),
                        resultVO.getIndexId(),
                        resultVO.getFileId());

                // 4. 上报成功，保存上报记录
                saveReportRecord(context, ofdFileUrl, ofdFileName, ofdPageCount,
                        true, null, resultVO);

                // 5. 上报成功后转发业务系统
                outboundSyncService.dispatchOnReported(context, processResult, resultVO);

                // The last argument prefers indexId as text and falls back to docId; for example
                // indexId 123 gives "123", and a null indexId with docId "D1" gives "D1".
                return CollectResult.ok(
                        resultVO.getDocId(),
                        ofdFileUrl,
                        ofdFileName,
                        ofdFileSize,
                        ofdPageCount,
                        resultVO.getIndexId() != null
                                ? String.valueOf(resultVO.getIndexId())
                                : resultVO.getDocId()
                );
            }
            // 上报失败
            String errMsg = response != null ? response.getMsg() : "index服务返回为空";
            // errMsg can itself be null when the response carries no message, in which case the
            // failure text ends with "null".
            log.error("[上报注册] 上报失败: taskId={}, error={}", context.getTaskId(), errMsg);

            saveReportRecord(context, ofdFileUrl, ofdFileName, ofdPageCount,
                    false, errMsg, null);

            return CollectResult.fail("上报index服务失败: " + errMsg);

        } catch (Exception e) {
            // The catch covers building, logging, the remote call, the record save and the
            // dispatch. If the dispatch throws after the success record was inserted, a second
            // record marked failed is written for the same task and the caller gets a failure
            // result.
            log.error("[上报注册] 上报异常: taskId={}", context.getTaskId(), e);

            // 异常也保存失败记录
            saveReportRecord(context, ofdFileUrl, ofdFileName, ofdPageCount,
                    false, e.getMessage(), null);

            // e.getMessage() may be null, which gives a failure text ending in "null".
            return CollectResult.fail("上报index服务异常: " + e.getMessage());
        }
    }

    /**
     * 批量上报（异步执行，不阻塞调用线程）
     */
    @Async
    public void reportBatch(List<DocumentDTO> dtoList) {
        // A null or empty list returns at once, with no remote call and no log line.
        if (dtoList == null || dtoList.isEmpty()) {
            return;
        }
        // When called through the Spring proxy this runs on another thread, so the caller does not
        // wait. The collectBatch result is discarded, exceptions are only logged, and no report
        // records are written for batch items.
        try {
            log.info("[上报注册] 批量上报: count={}", dtoList.size());
            indexFeignClient.collectBatch(dtoList);
        } catch (Exception e) {
            log.error("[上报注册] 批量上报异常", e);
        }
    }

    /**
     * 保存上报记录
     * <p>
     * 记录内容：
     * 1. index 返回的 docId
     * 2. index 返回的 fileId（作为 reportId）
     * 3. index 返回的 indexId（作为 registerIndex，文件注册索引）
     * 4. OFD 文件路径
     */
    private void saveReportRecord(CollectContext context, String ofdFileUrl, String ofdFileName,
                                  Integer ofdPageCount, boolean success,
                                  String failureReason, DocumentResultVO resultVO) {
        // Any exception while filling or inserting the record is logged and swallowed, so a failed
        // insert never changes the CollectResult that report returns.
        try {
            BusinessReportRecordEntity record = new BusinessReportRecordEntity();
            record.setTaskId(context.getTaskId());
            record.setOfdFilePath(ofdFileUrl);  // OFD 文件路径
            record.setOfdPageNumber(ofdPageCount);
            record.setBusinessLineId(context.getBusinessLineId());
            record.setState(success ? 2 : 3);  // 2=已完成(上报成功), 3=失败
            record.setFailureReason(failureReason);
            record.setCreateTime(LocalDateTime.now());
            record.setUpdateDate(LocalDateTime.now());

            // busCode 记录报告ID
            record.setBusCode(context.getReportId());

            // 1. busTypeCode 取业务线编码（与 businessLineId 不同）
            record.setBusTypeCode(context.getBusinessLineCode());
            // 2. busTypeName 取业务线名称
            record.setBusTypeName(context.getBusinessLineName());
            // 3. 扩展信息：categoryCode / businessLine / reportId / reportDate / metadata 等
            record.setExtInfo(buildExtInfo(context));

            log.info("[上报注册] 上报记录分类: taskId={}, busCode={}, busTypeCode={}, busTypeName={}",
                    context.getTaskId(), context.getReportId(), context.getBusinessLineCode(),
                    context.getBusinessLineName());

            // resultVO is non-null only on the success path; docId is copied as is, and fileId and
            // indexId are turned into strings only when present, otherwise those columns stay
            // unset.
            if (resultVO != null) {
                record.setDocId(resultVO.getDocId());
                if (resultVO.getFileId() != null) {
                    record.setReportId(String.valueOf(resultVO.getFileId()));
                }
                // indexId 作为 registerIndex，用于文件注册索引
                if (resultVO.getIndexId() != null) {
                    record.setRegisterIndex(String.valueOf(resultVO.getIndexId()));
                }
            }

            // 4. 从业务数据（businessData）提取患者和机构信息
            if (context.getBusinessData() != null) {
                // Patient name and ID number are looked up in businessData by passing two
                // candidate keys and the nested section name "patientInfo" to
                // BizDataLookup.nestedString.
                record.setHzxm(BizDataLookup.nestedString(
                        context.getBusinessData(), "patientName", "hzxm", "patientInfo"));
                record.setZjhm(BizDataLookup.nestedString(
                        context.getBusinessData(), "idCardNo", "zjhm", "patientInfo"));
                // 医疗机构代码：优先取 orgInfo.code，其次取上下文 orgId，
                // 最后降级从业务数据中查找 orgId / sourceorgcode。
                String yljgdm = null;
                // The instanceof check guards the cast, so a non-map orgInfo is ignored; for
                // example orgInfo {code: 4401} yields "4401", while a missing or blank code moves
                // on to the next source.
                if (context.getBusinessData().get("orgInfo") instanceof Map<?, ?>) {
                    Object code = ((Map<?, ?>) context.getBusinessData().get("orgInfo")).get("code");
                    yljgdm = code != null ? String.valueOf(code) : null;
                }
                // A non-null context orgId wins even when it is blank, so the businessData lookup
                // runs only when orgId is null.
                if (yljgdm == null || yljgdm.isBlank()) {
                    yljgdm = context.getOrgId() != null ? context.getOrgId()
                            : BizDataLookup.nestedString(
                                    context.getBusinessData(), "orgId", "sourceorgcode", "orgInfo");
                }
                record.setYljgdm(yljgdm);
            }

            // Each call inserts one new row and never updates an earlier row for the same task.
            reportRecordMapper.insert(record);

        } catch (Exception e) {
            log.error("[上报注册] 保存上报记录失败", e);
        }
    }

    /**
     * 构建扩展信息 JSON（extInfo 字段）
     * <p>
     * 包含：categoryCode / categoryName（分类）、businessLineCode / businessLineName（业务线）、
     * reportId、sourcePageCount（源文件页数）、reportDate（报告日期）、metadata（上游元数据）
     */
    @SuppressWarnings("unchecked")
    private String buildExtInfo(CollectContext context) {
        // Any exception returns null, so a malformed context leaves extInfo unset instead of
        // stopping the record save.
        try {
            // LinkedHashMap keeps insertion order, so the JSON keys appear in the order they are
            // added below.
            Map<String, Object> ext = new LinkedHashMap<>();
            putIfPresent(ext, "categoryCode", context.getCategoryCode());
            putIfPresent(ext, "categoryName", context.getCategoryName());
            // 业务线编码与名称
            putIfPresent(ext, "businessLineCode", context.getBusinessLineCode());
            putIfPresent(ext, "businessLineName", context.getBusinessLineName());
            // 上游业务报告编号
            putIfPresent(ext, "reportId", context.getReportId());
            // sourcePageCount is added whenever it is non-null, without the blank check that
            // putIfPresent applies.
            if (context.getSourcePageCount() != null) {
                ext.put("sourcePageCount", context.getSourcePageCount());
            }

            // 从 reportInfo 提取报告日期
            if (context.getBusinessData() != null
                    && context.getBusinessData().get("reportInfo") instanceof Map<?, ?>) {
                // The cast is unchecked; reportDate of any type is turned into text with
                // String.valueOf, so a date object is stored as its toString text.
                Map<String, Object> reportInfo = (Map<String, Object>)
                        context.getBusinessData().get("reportInfo");
                Object rd = reportInfo.get("reportDate");
                putIfPresent(ext, "reportDate", rd != null ? String.valueOf(rd) : null);
            }

            // 透传上游元数据
            if (context.getReportMetadata() != null && !context.getReportMetadata().isEmpty()) {
                // The metadata map is nested as one value and serialized together with the other
                // keys in a single JSON string.
                ext.put("metadata", context.getReportMetadata());
            }
            // When no key was added the method returns null, not "{}", so the extInfo column stays
            // empty.
            return ext.isEmpty() ? null : JSON.toJSONString(ext);
        } catch (Exception e) {
            log.warn("[上报注册] 构建扩展JSON失败: taskId={}, error={}",
                    context.getTaskId(), e.getMessage());
            return null;
        }
    }

    /**
     * Null and whitespace-only values are skipped, so a key is never stored with empty text.
     */
    private void putIfPresent(Map<String, Object> map, String key, String value) {
        if (value != null && !value.isBlank()) {
            map.put(key, value);
        }
    }

    /**
     * 打印请求参数详情
     * <p>
     * 逐层打印 DocumentDTO 结构体的必填字段和关键字段，帮助定位上报失败原因。
     */
    private void logRequestParams(DocumentDTO dto, CollectContext context) {
        // Only logging happens here; missing or blank fields never stop the request, and the DTO
        // is sent as built.
        log.info("[上报注册] ====== 请求参数详情 ======");

        // 1. 文档标识必填字段校验
        if (dto.getDocIdentity() != null) {
            DocumentDTO.DocIdentity id = dto.getDocIdentity();
            log.info("[上报注册] [文档标识] docId={}, docTitle={}, docType={}, docCategory={}, sourceFormat={}, orgId={}, orgName={}, visitId={}",
                    id.getDocId(), id.getDocTitle(), id.getDocType(), id.getDocCategory(),
                    id.getSourceFormat(), id.getOrgId(), id.getOrgName(), id.getVisitId());
            // docId is logged but not checked, so a blank docId produces no warning.
            checkBlank("文档标识.docTitle", id.getDocTitle());
            checkBlank("文档标识.docType", id.getDocType());
            checkBlank("文档标识.sourceFormat", id.getSourceFormat());
            checkBlank("文档标识.orgId", id.getOrgId());
            checkBlank("文档标识.orgName", id.getOrgName());
            checkBlank("文档标识.visitId", id.getVisitId());
        } else {
            log.error("[上报注册] [文档标识] docIdentity=null ← 必填字段缺失!");
        }

        // 2. 患者信息（必填）
        if (dto.getPatientInfo() != null) {
            PatientDTO p = dto.getPatientInfo();
            log.info("[上报注册] [患者信息] patientId={}, patientName={}, idCardNo={}, genderCode={}, birthDate={}, ecardId={}",
                    p.getPatientId(), p.getPatientName(), p.getIdCardNo(),
                    p.getGenderCode(), p.getBirthDate(), p.getEcardId());
            checkBlank("患者信息.patientId", p.getPatientId());
            checkBlank("患者信息.patientName", p.getPatientName());
            checkBlank("患者信息.idCardNo", p.getIdCardNo());
            checkBlank("患者信息.genderCode", p.getGenderCode());
            // birthDate gets a null check only, since it is not passed through checkBlank.
            if (p.getBirthDate() == null) {
                log.warn("[上报注册] [校验] 患者信息.birthDate=null ← med-index要求@NotNull!");
            }
        } else {
            log.error("[上报注册] [患者信息] patientInfo=null ← 必填字段缺失!");
        }

        // 3. 医务人员（必填）
        if (dto.getProviderInfo() != null) {
            ProviderDTO provider = dto.getProviderInfo();
            log.info("[上报注册] [医务人员] creatorId={}, creatorName={}, creatorDeptCode={}, creatorDeptName={}, signerTitle={}",
                    provider.getCreatorId(), provider.getCreatorName(),
                    provider.getCreatorDeptCode(), provider.getCreatorDeptName(), provider.getSignerTitle());
            checkBlank("医务人员.creatorId", provider.getCreatorId());
            checkBlank("医务人员.creatorName", provider.getCreatorName());
        } else {
            log.error("[上报注册] [医务人员] providerInfo=null ← 必填字段缺失!");
        }

        // 4. 临床信息（必填）
        if (dto.getClinicalInfo() != null) {
            ClinicalDTO c = dto.getClinicalInfo();
            log.info("[上报注册] [临床信息] visitType={}, diagnosisCode={}, diagnosisName={}",
                    c.getVisitType(), c.getDiagnosisCode(), c.getDiagnosisName());
            checkBlank("临床信息.visitType", c.getVisitType());
        } else {
            log.error("[上报注册] [临床信息] clinicalInfo=null ← 必填字段缺失!");
        }

        // 5. 内容载体
        if (dto.getContentPayload() != null) {
            DocumentDTO.ContentPayload cp = dto.getContentPayload();
            // Only whether Base64 content exists is logged, never the content itself.
            log.info("[上报注册] [内容载体] fileUrl={}, hasFileBase64={}",
                    cp.getFileUrl(), cp.getFileBase64() != null);
        } else {
            log.error("[上报注册] [内容载体] contentPayload=null ← 必填字段缺失!");
        }

        // 6. 存储结果（密钥只记录是否存在）
        if (dto.getStorageResult() != null) {
            StorageResult sr = dto.getStorageResult();
            // The SM4 key is logged only as a presence flag, while the SM3 hash is logged in full.
            log.info("[上报注册] [存储结果] storageType={}, storagePath={}, fileSize={}, hasSm4Key={}, sm3Hash={}",
                    sr.getStorageType(), sr.getStoragePath(), sr.getFileSize(),
                    sr.getSm4KeyHex() != null, sr.getSm3Hash());
        } else {
            // A missing storageResult is logged as a warning, while the other missing sections are
            // logged as errors.
            log.warn("[上报注册] [存储结果] storageResult=null ← createFileType可能NPE!");
        }

        log.info("[上报注册] ====== 请求参数详情结束 ======");
    }

    /**
     * 校验字段非空，为空时警告
     */
    private void checkBlank(String fieldName, String value) {
        // Whitespace-only values count as blank because of trim(), so a value like "  " triggers
        // the warning.
        if (value == null || value.trim().isEmpty()) {
            log.warn("[上报注册] [校验] {}=空 ← med-index可能要求@NotBlank!", fieldName);
        }
    }

    /**
     * Spring passes in the four collaborators through this constructor, the only one the class
     * declares.
     */
    public IndexReporter(final IndexFeignClient indexFeignClient,
                         final SourceDataDTOBuilder sourceDataDTOBuilder,
                         final BusinessReportRecordMapper reportRecordMapper,
                         final OutboundSyncService outboundSyncService) {
        this.indexFeignClient = indexFeignClient;
        this.sourceDataDTOBuilder = sourceDataDTOBuilder;
        this.reportRecordMapper = reportRecordMapper;
        this.outboundSyncService = outboundSyncService;
    }
}
