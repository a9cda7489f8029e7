/*
 * Uniform response wrapper carrying a code, a message and a payload. success builds code 200 with
 * message success. fail builds code 500, or a given code, with the given message and no data.
 */
package com.weldanex.common.result;

import lombok.Data;

/**
 * 统一返回结果
 */
@Data
public class Result<T> {

    public static final int SUCCESS_CODE = 200;
    public static final int FAIL_CODE = 500;

    private Integer code;
    private String msg;
    private T data;

    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.setCode(SUCCESS_CODE);
        result.setMsg("success");
        result.setData(data);
        return result;
    }

    public static <T> Result<T> fail(String msg) {
        return fail(FAIL_CODE, msg);
    }

    public static <T> Result<T> fail(int code, String msg) {
        Result<T> result = new Result<>();
        result.setCode(code);
        result.setMsg(msg);
        return result;
    }

    public boolean isSuccess() {
        // Null-safe check: a missing code counts as failure, and only exactly 200 counts as
        // success, so other 2xx codes do not.
        return code != null && code == SUCCESS_CODE;
    }
}
