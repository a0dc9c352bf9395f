package com.quatatec.messagebase.model.vo;

import lombok.Data;

/**
 * A brand's SMS channel (sign and gateway url, from sys_sms_config) with the phone(s) and content to send
 * through it.
 */
@Data
public class SysSmsConfigVO {
    private String sign;
    private String url;
    /**
     * One number, or the message's phones when phone is blank; it is posted to the gateway as is.
     */
    private String phone;
    private String msgContent;
}
