package com.quatatec.messagebase.model.po;

import lombok.Data;

/**
 * A dictionary entry in MongoDB: the item itemCode of the dictionary typeCode, named itemCodeName.
 */
@Data
public class SysCodeValuePO {
    /**
     * For SMS the typeCode is template_type_sms, and its itemCodes are the scenes
     * templateExistCheck accepts.
     */
    private String typeCode;
    private String itemCode;
    private String itemCodeName;
}
