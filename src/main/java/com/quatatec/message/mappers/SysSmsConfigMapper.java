package com.quatatec.message.mappers;

import com.quatatec.messagebase.model.vo.SysSmsConfigVO;
import org.apache.ibatis.annotations.Select;

/**
 * Only sign and url are selected; phone and msgContent come back null for the caller to fill.
 */
public interface SysSmsConfigMapper {

    /**
     * The brand's first valid SMS channel config, or null when it has none.
     */
    @Select("select sign, url from sys_sms_config where sys_brand_id = #{sysBrandId} and valid = 1"
            + " order by sys_sms_config_id limit 1")
    SysSmsConfigVO selectValidByBrandId(Long sysBrandId);
}
