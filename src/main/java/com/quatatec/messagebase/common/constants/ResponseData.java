package com.quatatec.messagebase.common.constants;

import lombok.Data;

/**
 * The result of one step: a SysResponseEnum code, a message and the step's data.
 */
@Data
public class ResponseData<T> {
    /**
     * A SysResponseEnum code (200 success, 500 failure), or 0 until set.
     */
    private int code;
    private String message;
    private T data;
}
