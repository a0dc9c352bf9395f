/*
 * Codes for ResponseData. The tests expect these messages to be stored as send_result.
 */
package com.quatatec.messagebase.common.constants;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SysResponseEnum {
    SUCCESS(200, "成功"),
    FAILED(500, "失败");

    private final int code;
    private final String message;
}
