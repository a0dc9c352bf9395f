package com.quatatec.messagebase.model.po;

import java.util.Date;
import lombok.Data;

/**
 * A brand's marketing send window (msg_send_time); start and end are times of day.
 */
@Data
public class MsgSendTimePO {
    private Long sysBrandId;
    /**
     * Boolean, so a null column stays null rather than false.
     */
    private Boolean valid;
    private Date sendTimeStart;
    private Date sendTimeEnd;
}
