/*
 * Drives one SMS request, given as a JSON string, through a fixed pipeline: subclass checks, an
 * optional quiet-hours window, a relational record, the provider call and a MongoDB log entry.
 * send() is the entry point and calls the abstract hooks in a set order, while the public *Common
 * methods offer implementations whose signatures match those hooks. Quiet-hours windows are read
 * per brand from Redis, with a mapper query on a cache miss. A message that falls outside its
 * window is republished to RocketMQ with a delay level instead of being sent. The record id
 * returned by insertRecord is the key that updateRecord later uses to store the send result.
 */
package com.quatatec.sms.baseProcess;

import cn.quatatec.rocketmq.spring.core.MessageDelayLevel;
import cn.quatatec.rocketmq.spring.core.producer.Destination;
import cn.quatatec.rocketmq.spring.core.producer.RocketMQTemplate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quatatec.message.mappers.MsgSendTimePOMapper;
import com.quatatec.message.mappers.MsgSmsRecordPoMapper;
import com.quatatec.message.po.MsgSmsRecordPo;
import com.quatatec.messagebase.common.constants.ResponseData;
import com.quatatec.messagebase.common.constants.SysResponseEnum;
import com.quatatec.messagebase.model.po.MsgSendTimePO;
import com.quatatec.messagebase.model.po.MsgSendTimePOExample;
import com.quatatec.messagebase.model.po.MsgSmsLogPO;
import com.quatatec.messagebase.model.po.SysCodeValuePO;
import com.quatatec.messagebase.model.vo.SysSmsConfigVO;
import com.quatatec.sms.mongo.BaseMongoDao;
import com.quatatec.sms.mongo.initCode.DictHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 所有短信接口调用的前方法
 */
@Component
public abstract class MessageBaseProcess {

    private static final Logger log = LoggerFactory.getLogger(MessageBaseProcess.class);


    /**
     * Holds each brand's quiet-hours window as JSON under "sendMessageTime" plus the brand id, for
     * five minutes; see commonHarassCheck.
     */
    @Autowired
    private StringRedisTemplate redisTemplate;
    /**
     * Queried only on a Redis miss, for the valid window rows of one brand.
     */
    @Autowired
    private MsgSendTimePOMapper msgSendTimePOMapper;
    /**
     * Stores the per-send record that insertRecordCommon creates with state 0 and
     * updateRecordCommon later sets to 1 or -1.
     */
    @Autowired
    private MsgSmsRecordPoMapper msgSmsRecordPoMapper;
    /**
     * Used only by reSendMessage, to publish a delayed copy of the message.
     */
    @Autowired
    RocketMQTemplate rocketMQTemplate;
    /**
     * Receives one log document per attempted send from insertMongoCommon.
     */
    @Autowired
    private BaseMongoDao<MsgSmsLogPO> msgSmsLogPOBaseMongoDao;



    /**
     * Each step runs only if the one before returned SUCCESS, and the first failure ends the chain
     * and is logged at the end. The template check gets the data of the not-null check and the
     * channel check gets the data of the template check. harassCheck, insertRecord and the part
     * count all use the original message. The returned object is checkPayloadResponse, so its code
     * is that of the last not-null or template check that ran.
     */
    public ResponseData<String> send(String message){
        // All three holders start as FAILED, so a stage that is never reached keeps FAILED for the
        // closing log.
        ResponseData<String> checkPayloadResponse = new ResponseData<>();
        checkPayloadResponse.setCode(SysResponseEnum.FAILED.getCode());
        ResponseData<SysSmsConfigVO> channelExistCheckPayloadResponse = new ResponseData<>();
        channelExistCheckPayloadResponse.setCode(SysResponseEnum.FAILED.getCode());
        ResponseData<String>  msgSendTimePOResponseData = new ResponseData<>();
        msgSendTimePOResponseData.setCode(SysResponseEnum.FAILED.getCode());

        //校验规则的顺序定义优先级, 每个子类都要依次调用这些检查，可以根据业务的需要子类也定义自己的校验规格
        //非空校验
        checkPayloadResponse = notNullCheck(message);
        if(checkPayloadResponse.getCode() == SysResponseEnum.SUCCESS.getCode()) {
            //模板是否存在校验
            checkPayloadResponse = templateExistCheck(checkPayloadResponse.getData());
            if (checkPayloadResponse.getCode() == SysResponseEnum.SUCCESS.getCode()) {
                //渠道配置是否存在校验
                channelExistCheckPayloadResponse = channelExistCheck(checkPayloadResponse.getData());
                if (channelExistCheckPayloadResponse.getCode() == SysResponseEnum.SUCCESS.getCode()){
                    // The signature comes only from the channel config; it is prepended to the
                    // content when counting billed parts.
                    String sign = channelExistCheckPayloadResponse.getData().getSign();
                    //是否允许发送，防骚扰管控
                    //如果code是成功，说明data的防骚扰时间存在
                    msgSendTimePOResponseData = harassCheck(message);
                    if (msgSendTimePOResponseData.getCode() == SysResponseEnum.SUCCESS.getCode()) {
                        // The data is the JSON form of a MsgSendTimePO, either fresh from the
                        // mapper or as cached in Redis.
                        JSONObject jsonObject = JSONObject.parseObject(msgSendTimePOResponseData.getData());
                        MsgSendTimePO msgSendTimePO = JSON.toJavaObject(jsonObject, MsgSendTimePO.class);
                            //获取防骚扰时段
                            Date startDate = msgSendTimePO.getSendTimeStart();
                            Date endDate   = msgSendTimePO.getSendTimeEnd();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
                            // Formatting now as HH:mm:ss and parsing it back drops the date and
                            // keeps only the time of day, so the window start and end must also be
                            // time-of-day values for the millisecond comparison to line up.
                            Date nowTime = new Date();
                            String format = df.format(nowTime);// 当前系统时间
                            Date nowDate = null;
                            try {
                                nowDate = df.parse(format);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Example: a window of 09:00:00 to 21:00:00 and now 08:30:00 gives
                            // false, so the message is delayed; now at exactly 21:00:00 gives
                            // true, because both boundaries count as inside.
                            Boolean flag = isEffectiveDate(nowDate, startDate, endDate);
                            log.info("flag:{}",flag);
                            if(!flag) {
                                //当前时间不在防骚扰的有效时间内就拦截,并写回到mq
                                log.info("处理消息：{},检测到防骚扰时段的开始时间为:{},结束时间为:{}，",message,simpleDateFormat.format(startDate),simpleDateFormat.format(endDate));
                                // The message is republished with a delay, and this call returns
                                // without writing a DB record or a Mongo log.
                                reSendMessage(message,startDate);
                                // Only the message text changes; the code keeps the SUCCESS of the
                                // template check.
                                checkPayloadResponse.setMessage("防骚扰拦截,消息被重新写回mq");
                                return checkPayloadResponse;
                        }
                    }
                    //插入数据到数据库并返回主键id
                    ResponseData<String> insertRecordResponseData = insertRecord(message);
                    String msgSmsRecordId = insertRecordResponseData.getData();
                    //发送请求消息
                    ResponseData<Integer> sendResponseData = sendMessage(channelExistCheckPayloadResponse.getData());
                    // The part count is worked out from signature plus content, not from the
                    // provider reply, and updateRecordCommon stores it only on success.
                    int sendCount  = getRealSendCount(message,sign).getData();
                    updateRecord(sendResponseData,msgSmsRecordId,sendCount);
                    insertMongo(sendResponseData,message);

                }
            }
        }
        // A failed channel check leaves checkPayloadResponse at SUCCESS, which is why the channel
        // response is tested in the second branch.
        if (checkPayloadResponse.getCode() == SysResponseEnum.FAILED.getCode()){
            log.info("短信主动拒绝发送:{}",checkPayloadResponse.getMessage());
        } else if (channelExistCheckPayloadResponse.getCode() == SysResponseEnum.FAILED.getCode() ){
            log.info("短信主动拒绝发送:{}",channelExistCheckPayloadResponse.getMessage());
        }

        return checkPayloadResponse;
    }

    /**
     * 非空校验
     * @param message
     * @return
     */
    public abstract ResponseData<String> notNullCheck(String message);

    /**
     * 模板是否存在校验
     * @param message
     * @return
     */
    public abstract ResponseData<String> templateExistCheck(String message);

    /**
     * 渠道配置是否存在校验
     * @param message
     * @return
     */
    public abstract ResponseData<SysSmsConfigVO> channelExistCheck(String message);
    /**
     * 防骚扰检查
     * @param message
     * @return
     */
    public abstract ResponseData<String> harassCheck(String message);

    /**
     * 发送短信
     * @param sysSmsConfigVO
     * @return
     */
    public abstract ResponseData<Integer> sendMessage(SysSmsConfigVO sysSmsConfigVO);


    /**
     * 入库DB
     * @param message
     * @return
     */
    public abstract ResponseData<String> insertRecord(String message);

    /**
     * 更新DB
     * @param sendResponseData
     * @param msgId
     */
    public abstract void updateRecord(ResponseData<Integer> sendResponseData,String msgId,int sendCount);

    /**
     * 入库mongo
     * @param sendResponseData
     * @param message
     */
    public abstract void insertMongo(ResponseData<Integer> sendResponseData,String message);


    /**
     * 通用非空校验
     * @param message
     * @return
     */
    public ResponseData<String> notNullCheckCommon(String message ){
        // The message must be a JSON object string. The checks run in a fixed order, and the first
        // missing field decides the returned message.
        JSONObject jsonObject = JSON.parseObject(message);
        ResponseData<String> responseData = new ResponseData<>();
        Long sysBrandId = jsonObject.getLong("sysBrandId");
        if(sysBrandId == null) {
            log.error(this.getClass().getName()+"sysBrandId:品牌id内容为空");
            responseData.setCode(SysResponseEnum.FAILED.getCode());
            responseData.setMessage("品牌id内容为空");
            return responseData;
        }
        String sysCompanyId = jsonObject.getString("sysCompanyId");
        // Only null is rejected here, so an empty company id passes, unlike the fields below that
        // use isBlank.
        if(sysCompanyId == null) {
            log.error(this.getClass().getName()+"sysCompanyId:企业id内容为空");
            responseData.setCode(SysResponseEnum.FAILED.getCode());
            responseData.setMessage("企业id内容为空");
            return responseData;
        }
        String phone = jsonObject.getString("phone");
        String phones = jsonObject.getString("phones");
        // Either the single phone field or the phones field is enough; both are tested only for
        // blankness, not for format.
        if(StringUtils.isBlank(phone)  && StringUtils.isBlank(phones)){
            log.error(this.getClass().getName()+"phone:手机号为空");
            responseData.setCode(SysResponseEnum.FAILED.getCode());
            responseData.setMessage("手机号为空");
            return responseData;
        }
        String memberOnlineServiceStoreCode = jsonObject.getString("memberOnlineServiceStoreCode");
        String memberOnlineServiceStoreCodes = jsonObject.getString("memberOnlineServiceStoreCodes");
        if(StringUtils.isBlank(memberOnlineServiceStoreCode)  && StringUtils.isBlank(memberOnlineServiceStoreCodes)){
            log.error(this.getClass().getName()+"memberOnlineServiceStoreCode:会员的线上所属门店code为空");
            responseData.setCode(SysResponseEnum.FAILED.getCode());
            responseData.setMessage("会员的线上所属门店code为空");
            return responseData;
        }
        String msgContent = jsonObject.getString("msgContent");
        if(StringUtils.isBlank(msgContent)){
            log.error(this.getClass().getName()+"msgContent:短信内容为空");
            responseData.setCode(SysResponseEnum.FAILED.getCode());
            responseData.setMessage("短信内容为空");
            return responseData;
        }


        // The code is set only on each exit path, and on success the data is the unchanged input,
        // which send() passes on to templateExistCheck.
        responseData.setCode(SysResponseEnum.SUCCESS.getCode());
        responseData.setMessage(SysResponseEnum.SUCCESS.getMessage());
        responseData.setData(message);
        return responseData;
    }

    /**
     * 通用防骚扰检查
     * @param message
     * @return
     */
    public ResponseData<String> commonHarassCheck(String message ){
        // Starting as FAILED means that an unlisted scene, or a brand with no valid window row,
        // tells send() to skip the window test.
        ResponseData<String> responseData = new ResponseData<>();
        responseData.setCode(SysResponseEnum.FAILED.getCode());
        responseData.setMessage(SysResponseEnum.FAILED.getMessage());
        // 防骚扰检查
        String  businessModuleCode = JSON.parseObject(message).getString("scene");
        // Unboxing to long makes a missing sysBrandId throw a NullPointerException. A missing scene
        // likewise makes the equals call below throw.
        long  sysBrandId  = JSON.parseObject(message).getLong("sysBrandId");
        //营销类消息
        if(businessModuleCode.equals("ACTIVITY_TEMPLATE_MESSAGE") || businessModuleCode.equals("COUPON_RECEIVE") || businessModuleCode.equals("COUPON_EXPIRE") || businessModuleCode.equals("INTEGRAL_ADD")) {
            //通过redis获取防骚扰时间
            String result =  redisTemplate.opsForValue().get("sendMessageTime" + sysBrandId);
            // Example: brand 12 reads key "sendMessageTime12". On a miss, the database is asked
            // for valid rows of that brand and the first row wins; when none exist nothing is
            // cached, so every later message of that brand queries the database again.
            if(result==null) { //redis中没有
                MsgSendTimePOExample msgSendTimePOExample = new MsgSendTimePOExample();
                msgSendTimePOExample.createCriteria().andSysBrandIdEqualTo(sysBrandId).andValidEqualTo(true);
                List<MsgSendTimePO> msgSendTimePOList = msgSendTimePOMapper.selectByExample(msgSendTimePOExample);
                if (!CollectionUtils.isEmpty(msgSendTimePOList)) {
                    MsgSendTimePO msgSendTimePO = msgSendTimePOList.get(0);
                    responseData.setCode(SysResponseEnum.SUCCESS.getCode());
                    responseData.setMessage(SysResponseEnum.SUCCESS.getMessage());
                    String data = JSON.toJSONString(msgSendTimePO);
                    log.info("data:{}",data);
                    responseData.setData(data);
                    // The five-minute expiry bounds how long a changed window row can go unseen
                    // here.
                    redisTemplate.opsForValue().set( "sendMessageTime" + sysBrandId,data,5, TimeUnit.MINUTES);
                }
            } else { //从redis中获取了
                log.info("从redis中获取到的result:{}",result);
                responseData.setCode(SysResponseEnum.SUCCESS.getCode());
                responseData.setMessage(SysResponseEnum.SUCCESS.getMessage());
                // The cached string is passed through as stored; send() parses it into a
                // MsgSendTimePO.
                responseData.setData(result);
            }
        }
        return responseData;
    }

    /**
     * 发送验证码方法插入数据读到db,返回主键id
     * @return
     */
    public ResponseData<String> insertRecordCommon(String message){
        ResponseData<String> responseData = new ResponseData<>();
        JSONObject jsonObject = JSON.parseObject(message);
        Long sysBrandId = jsonObject.getLong("sysBrandId");
        Long sysCompanyId = jsonObject.getLong("sysCompanyId");
        String  memberPhone = jsonObject.getString("phone");
        String  memberName = jsonObject.getString("memberName");
        String scene = jsonObject.getString("scene");
        // The activity and creator ids use snake_case JSON keys, and absent keys leave those
        // fields null.
        Long  mkt_activity_id = jsonObject.getLong("mkt_activity_id");
        Long  mkt_create_user_id = jsonObject.getLong("mkt_create_user_id");
        String  memberOnlineServiceStoreCode = jsonObject.getString("memberOnlineServiceStoreCode");

        MsgSmsRecordPo msgSmsRecordPo = new MsgSmsRecordPo();
        msgSmsRecordPo.setSysBrandId(sysBrandId);
        msgSmsRecordPo.setSysCompanyId(sysCompanyId);
        msgSmsRecordPo.setMemberPhone(memberPhone);
        msgSmsRecordPo.setMemberName(memberName);
        msgSmsRecordPo.setMemberOnlineServiceStoreCode(memberOnlineServiceStoreCode);
        msgSmsRecordPo.setContent(jsonObject.getString("msgContent"));
        msgSmsRecordPo.setCreateDate(new Date());
        msgSmsRecordPo.setSceneCode(scene);
        // The scene name comes from the "template_type_sms" dictionary, looked up by scene code; a
        // scene missing from the dictionary is recorded with the verification-code name.
        SysCodeValuePO  sysCodeValuePO = DictHelper.getDict("template_type_sms", jsonObject.getString("scene"));
        if (sysCodeValuePO == null) {
            msgSmsRecordPo.setScene("验证码");
        }else{
            // 设置场景,从数据字典中获取进行填写
            String  templateTypeName = DictHelper.getDict("template_type_sms", jsonObject.getString("scene")).getItemCodeName();
            msgSmsRecordPo.setScene(templateTypeName);
        }
        // State 0 marks the record as pending until updateRecordCommon sets 1 for success or -1
        // for failure.
        msgSmsRecordPo.setSendState(0);
        msgSmsRecordPo.setMktActivityId(mkt_activity_id);
        msgSmsRecordPo.setMktCreateUserId(mkt_create_user_id);
        //设置traceid
        msgSmsRecordPo.setTrace(MDC.get("traceId"));
        msgSmsRecordPoMapper.insertSelective(msgSmsRecordPo);
        log.info("insertRecordCommon插入数据到db成功:{}", JSON.toJSONString(msgSmsRecordPo));
        // The id is read from the object after the insert, so the mapper must write the generated
        // key back into it. send() passes this string to updateRecord, and updateRecordCommon
        // parses it with Long.valueOf.
        responseData.setData(String.valueOf(msgSmsRecordPo.getMsgSmsRecordId()));
        responseData.setCode(SysResponseEnum.SUCCESS.getCode());
        responseData.setMessage(SysResponseEnum.SUCCESS.getMessage());
        return responseData;
    }

    /**
     * Only the key and the result fields are set, so the selective update leaves content, phone
     * and the other stored columns unchanged.
     */
    public void  updateRecordCommon(ResponseData<Integer> sendResponseData,String msgSmsRecordId,int sendCount){
        // 更新数据库中的发送结果
        MsgSmsRecordPo update = new MsgSmsRecordPo();
        // The id must be a decimal number string such as insertRecordCommon returns; anything else
        // makes Long.valueOf throw.
        update.setMsgSmsRecordId(Long.valueOf(msgSmsRecordId));
        if (sendResponseData.getCode()== SysResponseEnum.SUCCESS.getCode()) { //msg=send success
            update.setSendResult("成功");
            update.setSendState(1);
            update.setSendResultCount(sendCount);
            msgSmsRecordPoMapper.updateByPrimaryKeySelective(update);
        } else {
            // On failure, the provider's message becomes the failure detail and sendResultCount is
            // left unset.
            update.setSendResult("失败");
            update.setSendState(-1);
            update.setFailDetail(sendResponseData.getMessage());
            msgSmsRecordPoMapper.updateByPrimaryKeySelective(update);
        }
    }

    public void insertMongoCommon(ResponseData<Integer> sendResponseData,String message){
        // Optional fields that are blank in the message are left unset on the document rather than
        // stored as empty strings.
        JSONObject jsonObject = JSON.parseObject(message);
        MsgSmsLogPO insertPO = new MsgSmsLogPO();
        if (!StringUtils.isBlank(jsonObject.getString("phone"))) {
            insertPO.setBussinessId(jsonObject.getString("phone")); //业务id为手机号
        }
        if (!StringUtils.isBlank(jsonObject.getString("memberName"))) {
            insertPO.setMemberName(jsonObject.getString("memberName"));//会员名称
        }
        if (!StringUtils.isBlank(jsonObject.getString("scene"))) {
            insertPO.setTemplateType(jsonObject.getString("scene")); //短信模板类型代码
        }
        insertPO.setCreateDate(new Date());

        // Uses the same dictionary lookup and fallback name as insertRecordCommon, so both stores
        // show the same scene name.
        SysCodeValuePO sysCodeValuePO = DictHelper.getDict("template_type_sms", jsonObject.getString("scene"));
        if (sysCodeValuePO == null) {
            insertPO.setTemplateTypeName("验证码");
        }else{
            // 设置场景,从数据字典中获取进行填写
            String templateTypeName = DictHelper.getDict("template_type_sms", jsonObject.getString("scene")).getItemCodeName();
            insertPO.setTemplateTypeName(templateTypeName); //短信模板类型名称
        }
        if (!StringUtils.isBlank(jsonObject.getString("phone"))) {
            insertPO.setMemberPhone(jsonObject.getString("phone"));
        }//会员手机号
        // The whole raw JSON message is stored, not only msgContent.
        insertPO.setMessageBody(message);//短信内容
        // The brand id is first tested as a string, so a missing key skips getLong.
        if (!StringUtils.isBlank(jsonObject.getString("sysBrandId"))) {
            insertPO.setSysBrandId(jsonObject.getLong("sysBrandId"));
        }//品牌id
        // Success and failure map to 1 and -1, the same states used in the relational record.
        if (sendResponseData.getCode() == SysResponseEnum.SUCCESS.getCode()) {
            insertPO.setSendState(1); //发送状态成功
            insertPO.setResultInfo("成功");
        }else{
            insertPO.setSendState(-1); //发送状态失败
            insertPO.setResultInfoDetail(sendResponseData.getMessage());//发送结果描述详情
            insertPO.setResultInfo("失败");
        }
        msgSmsLogPOBaseMongoDao.insert(insertPO);
        log.info("插入到mongo成功:{},返回:{}", JSON.toJSONString(insertPO),insertPO.get_id());
    }



    /**
     * 判断当前时间是否在允许发送的时段内(含边界)
     * @param nowTime  当前时间
     * @param beginTime 开始时间
     * @param endTime   结束时间
     *
     *
     * @return
     */
    private static boolean isEffectiveDate(Date nowTime, Date beginTime, Date endTime) {
        // Equal times are checked first because after and before are strict; this makes both
        // boundaries count as inside.
        if (nowTime.getTime() == beginTime.getTime() || nowTime.getTime() == endTime.getTime()) {
            return true;
        }

        Calendar date = Calendar.getInstance();
        date.setTime(nowTime);

        Calendar begin = Calendar.getInstance();
        begin.setTime(beginTime);

        Calendar end = Calendar.getInstance();
        end.setTime(endTime);

        // Only a time strictly between begin and end passes here; with 09:00 to 21:00, 12:00
        // passes and 08:59:59 does not.
        if (date.after(begin) && date.before(end)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取真实的发送条数
     */
    public ResponseData<Integer> getRealSendCount(String message,String sign) {
        // The code is always SUCCESS; only the data varies.
        ResponseData<Integer> responseData = new ResponseData<>();
        responseData.setCode(SysResponseEnum.SUCCESS.getCode());
        responseData.setMessage(SysResponseEnum.SUCCESS.getMessage());
        JSONObject jsonObject = JSON.parseObject(message);
        String msgContent = jsonObject.getString("msgContent");
        // The signature counts toward the length because it is sent along with the content.
        String messageContent = sign + msgContent;
        double length = messageContent.length();
        double singleLength = 67.0;
        // Length is counted in Java chars. Example: 70 or fewer is one part, 71 gives ceil(71 /
        // 67) = 2, 134 gives 2 and 135 gives 3.
        if(length <= 70){
            responseData.setData(1);
        }else{
            responseData.setData((int) Math.ceil(length / singleLength));
        }

        return responseData;
    }

    public void reSendMessage(String message,Date startDate){
        JSONObject jsonObject = JSON.parseObject(message);
        // The delayed copy goes back to the topic and tag carried inside the message itself.
        String topic = jsonObject.getString("topic");
        String tag = jsonObject.getString("tag");
        //判断时间，使用MessageDelayLevel设置延时级别
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
        Date nowTime = new Date();
        String format = df.format(nowTime);// 当前系统时间
        Date nowDate = null;
        try {
            // Uses the same time-of-day normalization as send(), so now and the window start share
            // a base date.
            nowDate = df.parse(format);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The interval is taken from the time of day now to the window start. When the start is
        // earlier in the day, it is counted to that start on the next day.
        Map<String, Double> timeInterval = getTimeInterval(nowDate, startDate);
        // hour is the whole hours to the start and min is the leftover minutes, rounded up; now
        // 07:40:00 with start 09:00:00 gives hour 1 and min 20.
        double hour = timeInterval.get("hour");
        double min = timeInterval.get("min");

        // The chosen level is the smallest listed one not shorter than the remaining time, up to
        // two hours. The 1m default covers a remainder of at most one minute, such as 30 seconds,
        // which getTimeInterval rounds up to min 1.
        MessageDelayLevel messageDelayLevel = MessageDelayLevel._1m;//给消息指定一个 默认的延时级别

        // Any start two or more hours away waits 2h, so a start further off is reached only after
        // more than one delayed delivery.
        if(hour>=2){
            messageDelayLevel = MessageDelayLevel._2h;
        }else if(hour ==1 &&min != 0){
            messageDelayLevel = MessageDelayLevel._2h;
        }else if(hour ==1 && min == 0){
            messageDelayLevel = MessageDelayLevel._1h;
        }else if(min>30){
            messageDelayLevel = MessageDelayLevel._1h;
        }else if(min>20){
            messageDelayLevel = MessageDelayLevel._30m;
        }else if(min>10){
            messageDelayLevel = MessageDelayLevel._20m;
        }else if(min>9){
            messageDelayLevel = MessageDelayLevel._10m;
        }else if(min>8){
            messageDelayLevel = MessageDelayLevel._9m;
        }else if(min>7){
            messageDelayLevel = MessageDelayLevel._8m;
        }else if(min>6){
            messageDelayLevel = MessageDelayLevel._7m;
        }else if(min>5){
            messageDelayLevel = MessageDelayLevel._6m;
        }else if(min>4){
            messageDelayLevel = MessageDelayLevel._5m;
        }else if(min>3){
            messageDelayLevel = MessageDelayLevel._4m;
        }else if(min>2){
            messageDelayLevel = MessageDelayLevel._3m;
        }else if(min>1){
            messageDelayLevel = MessageDelayLevel._2m;
        }
        // The reSend flag marks the copy as a redelivery.
        jsonObject.put("reSend", "1");
        // reSendTime counts redeliveries from 0: an absent value becomes "0" and "0" becomes "1"
        // on the next pass, while a non-numeric value makes Integer.valueOf throw.
        String reSendTime = jsonObject.getString("reSendTime");
        if(reSendTime!=null) {
            reSendTime = String.valueOf(Integer.valueOf(reSendTime) + 1);
        } else{
            reSendTime = "0";
        }
        jsonObject.put("reSendTime", reSendTime);

        // The delay level travels with the message to the broker, and the returned SendResult
        // gives the broker message id that is logged.
        SendResult sendResult = rocketMQTemplate.send(Destination.builder()
                .topic(topic).tag(tag)
                .delayLevel(messageDelayLevel).build(), jsonObject.toJSONString());
        String messageId = sendResult.getMsgId();
        log.info("reSendMessage\t消息重新发送完成mq返回的msgId:{},延迟的时间是:{}", messageId, messageDelayLevel.getLevel());
    }

    /*
     计算当前时间到开始时间相差的小时数和分钟数
     */
    public static Map<String,Double> getTimeInterval(Date nowDate,Date startDate) {
        // nd, nh and nm are a day, an hour and a minute in milliseconds. The difference is reduced
        // modulo one day so it is never negative: now 21:30:00 with start 09:00:00 gives -12.5
        // hours, which becomes 11.5 hours.
        long nd = 1000 * 24 * 60 * 60;
        long nh = 1000 * 60 * 60;
        long nm = 1000 * 60;


        // 获得两个时间的毫秒时间差异
        long diff = Math.floorMod(startDate.getTime() - nowDate.getTime(), nd);
        // 计算差多少天
        double day = diff / nd;
        // 计算差多少小时
        double hour = diff % nd / nh;
        // 计算差多少分钟
        double min = Math.ceil((double) diff % nd % nh / nm);
        // After the modulo, day is always 0 and is not returned. hour is whole hours, and min is
        // the remaining minutes rounded up, so 1 h 59 min 30 s gives hour 1 and min 60.
        Map<String, Double> map = new HashMap<>();
        map.put("hour",hour);
        map.put("min",min);
        return map;
    }

}
