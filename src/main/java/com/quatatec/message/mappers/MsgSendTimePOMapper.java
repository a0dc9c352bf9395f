/*
 * Reads the rows of msg_send_time, each holding a brand's send window, with the lowest
 * msg_send_time_id first.
 */
package com.quatatec.message.mappers;

import com.quatatec.messagebase.model.po.MsgSendTimePO;
import com.quatatec.messagebase.model.po.MsgSendTimePOExample;
import java.util.List;
import org.apache.ibatis.annotations.Select;

public interface MsgSendTimePOMapper {

    /**
     * Each condition is added only when its criteria value is non-null. If both are null, the
     * where element drops out and every row is returned.
     */
    @Select("<script>select sys_brand_id, valid, send_time_start, send_time_end from msg_send_time <where>"
            + "<if test='criteria.sysBrandId != null'>and sys_brand_id = #{criteria.sysBrandId}</if>"
            + "<if test='criteria.valid != null'> and valid = #{criteria.valid}</if>"
            + "</where> order by msg_send_time_id</script>")
    List<MsgSendTimePO> selectByExample(MsgSendTimePOExample example);
}
