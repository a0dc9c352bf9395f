package com.quatatec.messagebase.model.po;

import java.util.Date;
import lombok.Data;

/**
 * The MongoDB log document of one SMS send; MongoDB fills _id on insert.
 */
@Data
public class MsgSmsLogPO {
    /**
     * Null before insert; MongoDB's generated id is then set here.
     */
    private String _id;
    private String bussinessId;
    private String memberName;
    private String memberPhone;
    private String templateType;
    private String templateTypeName;
    private String messageBody;
    private Long sysBrandId;
    /**
     * 1 after a successful send, as the send test expects.
     */
    private Integer sendState;
    private String resultInfo;
    private String resultInfoDetail;
    private Date createDate;
}
