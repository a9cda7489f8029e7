/*
 * Static factories each create a fresh builder holding a new Response, with code 0 for success or
 * 1 for error plus optional data and message, and build() hands that Response back.
 */
package com.yh.zenrovo.web;

/**
 *
 * Class that helps with building Responses and provides their default codes.
 *
 */
public class ResponseBuilder {

    public static final int VALUE_OK = 0;
    public static final int VALUE_ERROR = 1;

    /**
     * Set by every factory before it returns the builder, and the constructor is only reached
     * through those factories, so build() gets a filled Response.
     */
    private Response response;


    public Response build() {
        return response;
    }

    private static ResponseBuilder create() {
        return new ResponseBuilder();
    }

    public static ResponseBuilder ok() {
        ResponseBuilder builder = ResponseBuilder.create();
        Response response = new Response<>();
        response.setCode(VALUE_OK);
        builder.response = response;

        return builder;
    }

    public static <T> ResponseBuilder ok(T data) {
        ResponseBuilder builder = ResponseBuilder.create();
        Response response = new Response<>();
        response.setCode(VALUE_OK);
        response.setData(data);
        builder.response = response;

        return builder;
    }

    public static <T> ResponseBuilder ok(T data, String message) {
        // Reuses the one-argument ok so the code and data are already set before the message is
        // added.
        ResponseBuilder builder = ResponseBuilder.ok(data);
        builder.response.setMessage(message);
        return builder;
    }

    public static <T> ResponseBuilder error(String message) {
        ResponseBuilder builder = ResponseBuilder.create();
        Response response = new Response<>();
        // Error responses carry only the code and message, with no data set.
        response.setCode(VALUE_ERROR);
        response.setMessage(message);
        builder.response = response;

        return builder;
    }
}
