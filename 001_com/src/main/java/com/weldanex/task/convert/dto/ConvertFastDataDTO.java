/*
 * Groups the data for one conversion task in a mutable bean, such as XML text, map data, raw OFD
 * bytes, page size, paths and several identifier strings, with accessors generated by Lombok.
 */
package com.weldanex.task.convert.dto;

import java.util.Map;

import lombok.Data;

@Data
public class ConvertFastDataDTO {

    private String fileName;
    private String xmlData;
    private String templatePath;
    private String busCode;
    private String busTypeCode;
    private String busTypeName;
    private String hzxm;
    private String docId;
    private String ecardId;
    private String yljgdm;
    private String ywsj;
    private String zjlx;
    private String zjhm;
    private String reportId;
    private String registerIndex;
    private String indexJson;
    private Map<String,Object> mapData;
    private byte[] ofdData;
    private String downloadUrl;
    private String savePath;
    private String originFileSuffix;
    private Integer ofdPageNumber;
    private Double ofdHeight;
    private Double ofdWidth;
    private Map<String,Object> eigenvalueMap;
    private String semanticTreeId;
    private Integer openMark;
    private Integer openOcr;
    private String semanticResultPath;

}
