/*
 * Manages templates rendered by the OfddevRenderer engine, from record creation through file
 * upload, schema binding and document generation. Every method loads or saves a TemplateEntity
 * through templateService, so the entity's otPath, schemaJson, bindSchema, dataSetId and
 * outputFormat columns are the state the methods share. The usual order is newOfddevTemplate, then
 * uploadOtFile and uploadSchemaJson, then bindSchema, then generateDirect. generateDirect reads
 * those stored columns, builds JSON either through the binding or by plain serialization, and
 * hands an OfddevRenderContext to the renderer. previewGenerate follows the same render path but
 * takes every input as an argument instead of reading a stored template.
 */
package com.weldanex.task.convert.ofddev.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.weldanex.task.convert.entity.DataCollectionEntity;
import com.weldanex.task.convert.entity.DataFieldEntity;
import com.weldanex.task.convert.entity.TemplateEntity;
import com.weldanex.task.convert.model.TemplateTreeConverter;
import com.weldanex.task.convert.model.TemplateTreeNode;
import com.weldanex.task.convert.ofddev.config.OfddevConfig;
import com.weldanex.task.convert.ofddev.dto.OfddevRenderContext;
import com.weldanex.task.convert.ofddev.dto.OfddevRenderResult;
import com.weldanex.task.convert.ofddev.renderer.OfddevRenderer;
import com.weldanex.task.convert.ofddev.schema.OfddevSchemaParser;
import com.weldanex.task.convert.ofddev.schema.SchemaTreeNode;
import com.weldanex.task.convert.service.DataCollectionService;
import com.weldanex.task.convert.service.DataFieldService;
import com.weldanex.task.convert.service.ITemplateService;
import com.weldanex.task.convert.vo.TemplateVo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * .ot 模板服务说明：  负责 .ot 模板的管理和文档生成 核心功能：     -
 * .ot模板上传             - JSON Schema解析和绑定             - 数据集绑定
 * -  文档生成和预览
 */
@Service
public class OfddevTemplateService
{
	private static final Logger log = LoggerFactory.getLogger(OfddevTemplateService.class);

	/**
	 * All template persistence goes through this service; each method here reads the entity fresh
	 * by id rather than caching it.
	 */
	@Autowired
	private ITemplateService templateService;

	@Autowired
	private OfddevRenderer ofddevRenderer;

	@Autowired
	private OfddevSchemaParser schemaParser;

	/**
	 * Supplies the upload directory for .ot files and the fallback output format when neither the
	 * template nor the caller gives one.
	 */
	@Autowired
	private OfddevConfig ofddevConfig;

	/**
	 * Used only by getDataSchema, together with dataFieldService, to describe the data set a
	 * template is bound to.
	 */
	@Autowired
	private DataCollectionService dataCollectionService;

	@Autowired
	private DataFieldService dataFieldService;

	/**
	 * 新建 .ot 模板 (仅基本信息)     上传文件后再进行 Schema 解析和绑定
	 *
	 * @param templateVo 模板信息
	 * @return 模板ID
	 */
	public Long newOfddevTemplate(TemplateVo templateVo)
	{
		// The id and state are excluded from the copy, so the persistence layer assigns the id and
		// the state is always set to initStatus below.
		TemplateEntity entity = new TemplateEntity();
		BeanUtils.copyProperties(templateVo, entity, "id", "state");
		// 规范化 otPath,只保留文件名
		if (StrUtil.isNotBlank(entity.getOtPath()))
		{
			// Keeps only the last path segment after turning backslashes into slashes, so
			// "C:\tpl\a.ot" is stored as "a.ot".
			entity.setOtPath(Paths.get(entity.getOtPath().replace('\\', '/')).getFileName().toString());
		}
		entity.setEngineType(TemplateEntity.ENGINE_TYPE_OFDDEV)
				.setState(TemplateEntity.initStatus)
				.setCreateDate(LocalDateTime.now())
				.setUpdateDate(LocalDateTime.now());

		// 设置默认输出格式
		if (StrUtil.isBlank(entity.getOutputFormat()))
		{
			entity.setOutputFormat("ofd");
		}

		// The id returned below is read from the entity after save, so it depends on save filling
		// in the generated key.
		templateService.save(entity);
		log.info("[SC_OFDDev 模板] 创建成功 id={}, name={}", entity.getId(), entity.getName());
		return entity.getId();
	}

	/**
	 * 编辑 .ot 模板信息
	 *
	 * @param templateVo 模板信息
	 * @return 是否成功
	 */
	public boolean editOfddevTemplate(TemplateVo templateVo)
	{
		// A null id or unknown id ends in the IllegalArgumentException below rather than a false
		// return.
		Long id = templateVo.getId();
		TemplateEntity entity = templateService.getById(id);
		if (Objects.isNull(entity))
		{
			throw new IllegalArgumentException("模板不存在: " + id);
		}
		// Only templates of the OFDDev engine type may be edited here; templates of other engines
		// are rejected before any field is copied.
		if (!TemplateEntity.ENGINE_TYPE_OFDDEV.equals(entity.getEngineType()))
		{
			throw new IllegalArgumentException("模板引擎类型不匹配,无法编辑: 期望 engineType=2,实际=" + entity.getEngineType());
		}
		// 复制基本信息字段(不包括ID、状态、创建时间、.ot文件路径、Schema; 未传(null)的字段保留原值)
		cn.hutool.core.bean.BeanUtil.copyProperties(templateVo, entity, cn.hutool.core.bean.copier.CopyOptions.create()
				.ignoreNullValue().setIgnoreProperties("id", "state", "createDate", "otPath", "schemaJson"));

		entity.setEngineType(TemplateEntity.ENGINE_TYPE_OFDDEV); // 确保引擎类型
		// Any edit sends the template back to the initial state, even when only the name changed.
		entity.setState(TemplateEntity.initStatus);
		entity.setUpdateDate(LocalDateTime.now()); // 更新修改时间

		boolean result = templateService.updateById(entity);
		log.info("[SC_OFDDev 模板] 编辑成功 id={}, name={}", id, entity.getName());
		return result;
	}

	/**
	 * 上传 .ot 模板文件
	 *
	 * @param templateId 模板ID
	 * @param file       .ot文件
	 * @return 文件存储路径
	 */
	public String uploadOtFile(Long templateId, MultipartFile file) throws IOException
	{
		TemplateEntity entity = templateService.getById(templateId);
		if (Objects.isNull(entity))
		{
			throw new IllegalArgumentException("模板不存在: " + templateId);
		}

		// 保存文件(保留原文件名,去掉其中的目录部分)
		String originalFilename = file.getOriginalFilename();
		// The file name combines template id, current millis and the bare uploaded name, so id 7
		// and "docs/b.ot" become "7_123_b.ot", and repeated uploads of one file do not overwrite
		// each other.
		String fileName = templateId + "_" + System.currentTimeMillis() + "_" + FileUtil.getName(originalFilename);

		// 确保上传目录为绝对路径
		Path uploadDir = Paths.get(ofddevConfig.getTemplateDir()).toAbsolutePath();
		Files.createDirectories(uploadDir);
		Path filePath = uploadDir.resolve(fileName);
		file.transferTo(filePath.toFile());

		// 记录文件上传信息
		log.info("[SC_OFDDev 模板] OT 文件上传成功: templateId={}, fileName={}, diskPath={}, fileSize={}",
				templateId, originalFilename, filePath, file.getSize());

		// 更新模板的文件路径(只存储文件名)
		entity.setOtPath(fileName);
		// Only the generated file name is persisted, while the method returns the full absolute
		// disk path to the caller.
		entity.setUpdateDate(LocalDateTime.now());
		templateService.updateById(entity);

		log.info("[SC_OFDDev 模板] OT 文件路径已保存到数据库: otPath={}", fileName);
		return filePath.toAbsolutePath().toString();
	}

	/**
	 * 上传并解析 JSON Schema 文件
	 *
	 * @param templateId 模板ID
	 * @param file       JSON Schema文件
	 * @return 解析后的模板结构
	 */
	public TemplateTreeNode uploadSchemaJson(Long templateId, MultipartFile file) throws IOException
	{
		TemplateEntity entity = templateService.getById(templateId);
		if (Objects.isNull(entity))
		{
			throw new IllegalArgumentException("模板不存在: " + templateId);
		}

		// 读取 JSON Schema 内容
		String schemaContent = new String(file.getBytes(), StandardCharsets.UTF_8);
		log.info("[SC_OFDDev 模板] JSON Schema 文件上传: templateId={}, fileName={}, contentLength={}",
				templateId, file.getOriginalFilename(), schemaContent.length());
		log.debug("[SC_OFDDev 模板] JSON Schema 内容: {}", schemaContent);

		// 验证 JSON 格式
		if (!JSONUtil.isJsonObj(schemaContent))
		{
			throw new IllegalArgumentException("JSON Schema 文件格式错误,期望 JSON 对象");
		}

		// 保存 JSON Schema 到数据库(直接存储JSON字符串)
		entity.setSchemaJson(schemaContent);
		entity.setUpdateDate(LocalDateTime.now());
		// The schema is stored before it is parsed, so an error thrown by parseSchemaToTree still
		// leaves the new schemaJson in the database.
		templateService.updateById(entity);

		log.info("[SC_OFDDev 模板] JSON Schema 已保存到数据库: templateId={}", templateId);

		// 解析并返回树形结构
		SchemaTreeNode treeNode = schemaParser.parseSchemaToTree(schemaContent);
		// The parser's SchemaTreeNode is converted into the TemplateTreeNode form, the same type
		// bindSchema later receives with bindings filled in.
		return TemplateTreeConverter.fromSchema(treeNode);
	}

	/**
	 * 获取模板的Schema树形结构
	 *
	 * @param templateId 模板ID
	 * @return Schema树形结构,模板不存在或 Schema 为空时返回 null
	 */
	public com.weldanex.task.convert.ofddev.schema.SchemaTreeNode getSchemaTree(Long templateId)
	{
		TemplateEntity entity = templateService.getById(templateId);
		// Returns null instead of throwing, unlike the upload methods, and the tree is parsed from
		// the stored JSON on every call.
		if (Objects.isNull(entity) || StrUtil.isBlank(entity.getSchemaJson()))
		{
			log.warn("[SC_OFDDev 模板] 模板不存在或 Schema 为空: templateId={}", templateId);
			return null;
		}

		log.info("[SC_OFDDev 模板] 获取 Schema 树: templateId={}, schemaJson长度={}", templateId, entity.getSchemaJson().length());
		return schemaParser.parseSchemaToTree(entity.getSchemaJson());
	}

	/**
	 * 保存节点绑定关系
	 *
	 * @param templateId 模板ID
	 * @param dataSetId  数据集ID
	 * @param bindTree   带绑定关系的Schema树
	 * @return 是否保存成功
	 */
	public boolean bindSchema(Long templateId, Long dataSetId, TemplateTreeNode bindTree)
	{
		TemplateEntity entity = templateService.getById(templateId);
		if (Objects.isNull(entity))
		{
			throw new IllegalArgumentException("模板不存在: " + templateId);
		}

		// 将绑定树序列化为 JSON 保存
		String bindSchemaJson = JSONUtil.toJsonStr(bindTree);
		log.info("[SC_OFDDev 模板] 保存绑定关系: templateId={}, dataSetId={}, bindSchema长度={}",
				templateId, dataSetId, bindSchemaJson.length());
		log.debug("[SC_OFDDev 模板] 绑定关系内容: {}", bindSchemaJson);
		entity.setBindSchema(bindSchemaJson);
		// The data set id is saved together with the bindings; getDataSchema later reads it to
		// list the fields.
		entity.setDataSetId(dataSetId);
		entity.setUpdateDate(LocalDateTime.now());

		boolean result = templateService.updateById(entity);
		log.info("[SC_OFDDev 模板] 绑定关系保存{}: templateId={}", result ? "成功" : "失败", templateId);
		return result;
	}

	/**
	 * 获取绑定关系
	 *
	 * @param templateId 模板ID
	 * @return 绑定关系树
	 */
	public TemplateTreeNode getBindSchema(Long templateId)
	{
		TemplateEntity entity = templateService.getById(templateId);
		// Returns null both for an unknown template and for one that has not been bound yet.
		if (Objects.isNull(entity) || StrUtil.isBlank(entity.getBindSchema()))
		{
			return null;
		}

		return JSONUtil.toBean(entity.getBindSchema(), TemplateTreeNode.class);
	}

	/**
	 * 获取模板数据结构
	 *
	 * @param templateId 模板ID
	 * @return 模板数据结构(字段列表)
	 */
	public Map<String, Object> getDataSchema(Long templateId)
	{
		TemplateEntity entity = templateService.getById(templateId);
		// Failures come back as a map with a single "error" key instead of an exception, so
		// callers must check for that key.
		if (entity == null)
		{
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("error", "模板不存在");
			return error;
		}

		Long dataSetId = entity.getDataSetId();
		if (dataSetId == null)
		{
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("error", "模板未关联数据集");
			return error;
		}

		DataCollectionEntity collection = dataCollectionService.getById(dataSetId);
		List<com.weldanex.task.convert.entity.DataFieldEntity> fieldList = dataFieldService.getTableFieldListByDataSetId(
				dataSetId);

		Map<String, Object> schema = new LinkedHashMap<>();
		schema.put("templateId", templateId);
		schema.put("templateName", entity.getName());
		// A dangling data set id still produces a result, with dataSetName set to null and the
		// field list taken from dataFieldService.
		schema.put("dataSetName", collection != null ? collection.getName() : null);

		List<Map<String, Object>> fields = fieldList.stream()
				.map(f -> {
					Map<String, Object> field = new LinkedHashMap<>();
					field.put("name", f.getName());
					field.put("remark", f.getRemark());
					// bindKey is the field name itself, so a field named "amount" is offered as
					// the bind key "amount".
					field.put("bindKey", f.getName());
					field.put("type", f.getType());
					return field;
				})
				.collect(Collectors.toList());

		schema.put("fields", fields);
		log.info("[SC_OFDDev 模板] 数据 Schema 获取完成: templateId={}, fieldCount={}", templateId, fields.size());
		return schema;
	}

	/**
	 * 文档生成预览(直接使用传入的JSON Schema和测试数据)     不从数据库查询数据
	 *
	 * @param otPath         .ot文件路径
	 * @param schemaJson     JSON Schema字符串(可选)
	 * @param bindSchema     绑定关系树(可选)
	 * @param testData       测试数据
	 * @param outputFormat   输出格式(可选,如:ofd)
	 * @param templateConfig 模板配置(可选)
	 * @return 渲染结果
	 */
	public OfddevRenderResult previewGenerate(
			String otPath,
			String schemaJson,
			String bindSchema,
			Map<String, Object> testData,
			String outputFormat,
			String templateConfig)
	{
		log.info("[SC_OFDDev 预览] 开始: otPath={}, testData字段数={}", otPath, testData != null ? testData.size() : 0);

		// 1. 验证必要参数
		if (StrUtil.isBlank(otPath))
		{
			return OfddevRenderResult.fail(".ot 模板文件路径不能为空");
		}
		// 规范化 otPath,只保留文件名
		otPath = FileUtil.getName(otPath.replace('\\', '/'));
		if (StrUtil.isBlank(otPath))
		{
			return OfddevRenderResult.fail(".ot 模板文件路径不能为空");
		}
		if (testData == null || testData.isEmpty())
		{
			return OfddevRenderResult.fail("测试数据不能为空");
		}

		// 2. 如果有绑定关系,使用绑定关系构建JSON;如果没有,直接使用测试数据
		String jsonData;
		// Binding is used only when both strings are present; if either is blank, the test data is
		// serialized unchanged.
		if (StrUtil.isNotBlank(schemaJson) && StrUtil.isNotBlank(bindSchema))
		{
			log.info("[SC_OFDDev 预览] 使用绑定关系构建 JSON");
			jsonData = schemaParser.buildJsonFromBinding(
					schemaJson,
					bindSchema,
					testData);
		}
		else
		{
			// 如果没有绑定关系,直接将测试数据作为 JSON
			log.info("[SC_OFDDev 预览] 无绑定关系,直接序列化测试数据");
			jsonData = JSONUtil.toJsonStr(testData);
		}

		// 3. 确定输出格式(默认从配置文件读取)
		String format = StrUtil.isNotBlank(outputFormat)
				? outputFormat
				: ofddevConfig.getDefaultOutputFormat();

		// 4. 构建渲染上下文(templateConfig也添加到上下文中,供渲染器使用)
		OfddevRenderContext context = OfddevRenderContext.builder()
				.otPath(otPath)
				.jsonData(jsonData)  // 绑定关系构建的JSON或直接测试数据
				.templateConfig(templateConfig)
				.outputFormat(format)
				.documentId("PREVIEW_" + System.currentTimeMillis())
				.build();

		// 5. 调用渲染器生成文档
		return ofddevRenderer.render(context);
	}

	/**
	 * 生成文档
	 *
	 * @param templateId 模板ID
	 * @param data       文档数据
	 * @param fileName   文件名(可选,不指定则自动生成)
	 * @return 渲染结果,包含生成的文件路径
	 */
	public OfddevRenderResult generateDirect(Long templateId, Map<String, Object> data, String fileName)
	{
		TemplateEntity entity = templateService.getById(templateId);
		if (Objects.isNull(entity))
		{
			return OfddevRenderResult.fail("模板不存在: " + templateId);
		}

		// Wrong engine type and missing .ot file return a failed result instead of throwing,
		// unlike the edit and upload methods.
		if (!TemplateEntity.ENGINE_TYPE_OFDDEV.equals(entity.getEngineType()))
		{
			return OfddevRenderResult.fail("模板引擎类型不匹配,期望 engineType=2");
		}

		if (StrUtil.isBlank(entity.getOtPath()))
		{
			return OfddevRenderResult.fail("模板 .ot 文件路径为空");
		}

		// 2. 构建 JSON 数据(如果模板有绑定关系,使用绑定关系构建;否则直接序列化)
		String jsonData;
		// The same rule as previewGenerate applies, but schema and bindings come from the stored
		// template, so a template with a schema but no saved binding renders the raw data.
		if (StrUtil.isNotBlank(entity.getSchemaJson()) && StrUtil.isNotBlank(entity.getBindSchema()))
		{
			// 使用绑定关系构建 JSON
			log.info("[SC_OFDDev 生成] 使用绑定关系构建 JSON: templateId={}", templateId);
			jsonData = schemaParser.buildJsonFromBinding(
					entity.getSchemaJson(),
					entity.getBindSchema(),
					data);
		}
		else
		{
			// 无绑定关系,直接序列化数据
			log.info("[SC_OFDDev 生成] 无绑定关系,直接序列化数据: templateId={}", templateId);
			jsonData = JSONUtil.toJsonStr(data);
		}

		// 3. 确定输出格式(默认从配置文件读取)
		String format = StrUtil.isNotBlank(entity.getOutputFormat())
				? entity.getOutputFormat()
				: ofddevConfig.getDefaultOutputFormat();

		// 4. 构建渲染上下文(templateConfig也添加到上下文中,供渲染器使用)
		OfddevRenderContext context = OfddevRenderContext.builder()
				.otPath(entity.getOtPath())
				.jsonData(jsonData)
				.templateConfig(entity.getTemplateConfig())
				.outputFormat(format)
				.documentId(StrUtil.isNotBlank(fileName) ? fileName : "DOC_" + System.currentTimeMillis())
				.build();

		// 5. 调用渲染器生成文档
		return ofddevRenderer.render(context);
	}
}
