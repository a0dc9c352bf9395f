/*
 * Writes msg_sms_record rows. insertSelective adds a row from only the non-null properties, so the
 * columns it leaves out take their database defaults, and it copies the generated key into
 * msgSmsRecordId. updateByPrimaryKeySelective later writes the four send-result columns to the row
 * with that id, so it needs the id the insert filled in.
 */
package com.quatatec.message.mappers;

import com.quatatec.message.po.MsgSmsRecordPo;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Update;

/**
 * In the insert, the column list and the value list test the same properties in the same order,
 * and each trim strips the last trailing comma. The two lists must change together. For example,
 * with only sysBrandId and content set, the statement becomes insert into msg_sms_record
 * (sys_brand_id,content) values (#{sysBrandId},#{content}). In the update, the set element drops
 * the trailing comma in the same way, and a property left null keeps the value already stored in
 * that column.
 */
public interface MsgSmsRecordPoMapper {

    /**
     * Inserts the row with its non-null fields and sets the generated msgSmsRecordId on the record.
     */
    @Insert("<script>insert into msg_sms_record <trim prefix='(' suffix=')' suffixOverrides=','>"
            + "<if test='sysBrandId != null'>sys_brand_id,</if><if test='sysCompanyId != null'>sys_company_id,</if>"
            + "<if test='memberPhone != null'>member_phone,</if><if test='memberName != null'>member_name,</if>"
            + "<if test='memberOnlineServiceStoreCode != null'>member_online_service_store_code,</if>"
            + "<if test='content != null'>content,</if><if test='createDate != null'>create_date,</if>"
            + "<if test='sceneCode != null'>scene_code,</if><if test='scene != null'>scene,</if>"
            + "<if test='sendState != null'>send_state,</if><if test='mktActivityId != null'>mkt_activity_id,</if>"
            + "<if test='mktCreateUserId != null'>mkt_create_user_id,</if><if test='trace != null'>trace,</if>"
            + "<if test='sendResult != null'>send_result,</if><if test='sendResultCount != null'>send_result_count,</if>"
            + "<if test='failDetail != null'>fail_detail,</if>"
            + "</trim> <trim prefix='values (' suffix=')' suffixOverrides=','>"
            + "<if test='sysBrandId != null'>#{sysBrandId},</if><if test='sysCompanyId != null'>#{sysCompanyId},</if>"
            + "<if test='memberPhone != null'>#{memberPhone},</if><if test='memberName != null'>#{memberName},</if>"
            + "<if test='memberOnlineServiceStoreCode != null'>#{memberOnlineServiceStoreCode},</if>"
            + "<if test='content != null'>#{content},</if><if test='createDate != null'>#{createDate},</if>"
            + "<if test='sceneCode != null'>#{sceneCode},</if><if test='scene != null'>#{scene},</if>"
            + "<if test='sendState != null'>#{sendState},</if><if test='mktActivityId != null'>#{mktActivityId},</if>"
            + "<if test='mktCreateUserId != null'>#{mktCreateUserId},</if><if test='trace != null'>#{trace},</if>"
            + "<if test='sendResult != null'>#{sendResult},</if><if test='sendResultCount != null'>#{sendResultCount},</if>"
            + "<if test='failDetail != null'>#{failDetail},</if>"
            + "</trim></script>")
    @Options(useGeneratedKeys = true, keyProperty = "msgSmsRecordId")
    int insertSelective(MsgSmsRecordPo record);

    /**
     * Writes the record's send result fields that are not null to the row with its msgSmsRecordId.
     */
    @Update("<script>update msg_sms_record <set>"
            + "<if test='sendState != null'>send_state = #{sendState},</if>"
            + "<if test='sendResult != null'>send_result = #{sendResult},</if>"
            + "<if test='sendResultCount != null'>send_result_count = #{sendResultCount},</if>"
            + "<if test='failDetail != null'>fail_detail = #{failDetail},</if>"
            + "</set> where msg_sms_record_id = #{msgSmsRecordId}</script>")
    int updateByPrimaryKeySelective(MsgSmsRecordPo record);
}
