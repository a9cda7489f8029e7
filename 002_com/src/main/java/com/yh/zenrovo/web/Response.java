/*
 * Generic reply body carrying a status code, a payload of type T and a message.
 */
package com.yh.zenrovo.web;

import lombok.Data;

/**
 * 接口应答
 */
@Data
public class Response<T> {

    private Integer code;

    private T data;

    private String message;
}
