package com.weldanex.task.convert.ofddev.renderer;

import com.weldanex.task.convert.ofddev.dto.OfddevRenderContext;
import com.weldanex.task.convert.ofddev.dto.OfddevRenderResult;

/**
 * OFDDev 渲染器接口
 * <p>
 * 定义 OFD 渲染的核心契约, .ot 模板 + JSON 业务数据 → .ofd 文件。
 * <p>
 * 实现:
 * <ul>
 *   <li>{@link CliRenderer} - CLI 命令行方式</li>
 * </ul>
 */
public interface OfddevRenderer {

    /**
     * 执行 OFD 渲染。
     *
     * @param context 渲染上下文(.ot 模板路径 + 业务JSON + 可选配置)
     * @return 渲染结果(Base64 OFD 文件内容)
     */
    OfddevRenderResult render(OfddevRenderContext context);
}
