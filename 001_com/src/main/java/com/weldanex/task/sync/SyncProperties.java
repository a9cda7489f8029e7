/*
 * Holds the "sync" configuration: global timeout and retry defaults, default targets, excluded
 * business line codes, and per-business-line rules that add targets. resolveTargets builds the
 * target list for a business line, and findTarget looks up one target by its code across the same
 * lists. resolveTimeoutSeconds and resolveMaxRetry use a target's own value when it is positive
 * and otherwise fall back to the global one.
 */
package com.weldanex.task.sync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "sync")
public class SyncProperties {

    /**
     * 是否启用出站同步
     */
    private boolean enabled = true;

    /**
     * 默认超时时间（秒）
     */
    private int sendTimeoutSeconds = 10;

    /**
     * 默认最大重试次数
     */
    private int maxRetry = 5;

    /**
     * 默认同步目标（多套）
     */
    private List<Target> targets = new ArrayList<>();

    /**
     * 排除的业务线编码
     */
    private List<String> excludeBusinessLineCodes = new ArrayList<>();

    /**
     * 业务线差异化目标
     */
    private List<Rule> rules = new ArrayList<>();

    /**
     * An excluded line gets an empty list. Otherwise default targets come first in configured
     * order, followed by targets from every rule whose code matches after trimming and
     * upper-casing. Entries with a null code are skipped, and the first target seen with a given
     * code wins. For example, defaults A,B and a rule " crm " with B,C give A, the default B, then
     * C for "CRM".
     */
    public List<Target> resolveTargets(String businessLineCode) {
        if (isExcluded(businessLineCode)) {
            return List.of();
        }
        List<Target> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (Target t : targets) {
            if (t == null || t.getCode() == null) {
                continue;
            }
            if (seen.add(t.getCode())) {
                result.add(t);
            }
        }

        // A null or blank line code gets only the default targets.
        if (businessLineCode == null || businessLineCode.isBlank()) {
            return result;
        }
        String normalized = businessLineCode.trim().toUpperCase();
        for (Rule rule : rules) {
            if (rule == null || rule.getBusinessLineCode() == null) {
                continue;
            }
            if (!rule.getBusinessLineCode().trim().toUpperCase().equals(normalized)) {
                continue;
            }
            if (rule.getTargets() == null) {
                continue;
            }
            for (Target t : rule.getTargets()) {
                if (t == null || t.getCode() == null) {
                    continue;
                }
                if (seen.add(t.getCode())) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /**
     * Both sides are trimmed and upper-cased, so " crm" is excluded by "CRM ". A null or blank
     * code is never excluded.
     */
    public boolean isExcluded(String businessLineCode) {
        if (businessLineCode == null || businessLineCode.isBlank()) {
            return false;
        }
        if (excludeBusinessLineCodes.isEmpty()) {
            return false;
        }
        String normalized = businessLineCode.trim().toUpperCase();
        return excludeBusinessLineCodes.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .map(String::toUpperCase)
                .anyMatch(code -> code.equals(normalized));
    }

    /**
     * Exact, case-sensitive match on code, searching the default targets before the rule targets
     * and returning the first hit or null. Exclusions are not checked here.
     */
    public Target findTarget(String targetCode) {
        if (targetCode == null || targetCode.isBlank()) {
            return null;
        }
        for (Target t : targets) {
            if (t != null && targetCode.equals(t.getCode())) {
                return t;
            }
        }
        for (Rule rule : rules) {
            if (rule == null || rule.getTargets() == null) {
                continue;
            }
            for (Target t : rule.getTargets()) {
                if (t != null && targetCode.equals(t.getCode())) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * A timeout of zero, negative or null falls back to the global value; with the defaults, a
     * target timeout of 0 becomes 10 seconds.
     */
    public int resolveTimeoutSeconds(Target target) {
        if (target != null && target.getTimeoutSeconds() != null && target.getTimeoutSeconds() > 0) {
            return target.getTimeoutSeconds();
        }
        return sendTimeoutSeconds;
    }

    /**
     * Same fallback as the timeout: a target maxRetry of 0 gives the global 5.
     */
    public int resolveMaxRetry(Target target) {
        if (target != null && target.getMaxRetry() != null && target.getMaxRetry() > 0) {
            return target.getMaxRetry();
        }
        return maxRetry;
    }

    @Data
    public static class Target {
        private String code;
        private String url;
        private String secret;
        private Integer timeoutSeconds;
        private Integer maxRetry;
        /**
         * Boxed field that defaults to true when a target does not set it.
         */
        private Boolean withStorageKeys = true;
    }

    @Data
    public static class Rule {
        private String businessLineCode;
        private List<Target> targets = new ArrayList<>();
    }
}
