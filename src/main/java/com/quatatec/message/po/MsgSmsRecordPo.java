/*
 * Holds one SMS send and its outcome. msgSmsRecordId stays null until insertSelective fills it
 * from the generated key.
 */
package com.quatatec.message.po;

import java.util.Date;
import lombok.Data;

/**
 * A row of msg_sms_record: one SMS send and its result.
 */
@Data
public class MsgSmsRecordPo {
    private Long msgSmsRecordId;
    private Long sysBrandId;
    private Long sysCompanyId;
    private String memberPhone;
    private String memberName;
    private String memberOnlineServiceStoreCode;
    private String content;
    private Date createDate;
    private String sceneCode;
    private String scene;
    /**
     * The tests expect 1 after a successful send and -1 after the gateway refuses it.
     */
    private Integer sendState;
    private Long mktActivityId;
    private Long mktCreateUserId;
    private String trace;
    private String sendResult;
    /**
     * The number of SMS parts counted for the sign plus the content.
     */
    private Integer sendResultCount;
    private String failDetail;
}
