package com.quatatec.sms.baseProcess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.verify;

import cn.quatatec.rocketmq.spring.core.MessageDelayLevel;
import cn.quatatec.rocketmq.spring.core.producer.Destination;
import cn.quatatec.rocketmq.spring.core.producer.RocketMQTemplate;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quatatec.messagebase.common.constants.ResponseData;
import com.quatatec.messagebase.common.constants.SysResponseEnum;
import com.quatatec.messagebase.model.po.MsgSmsLogPO;
import com.quatatec.messagebase.model.po.SysCodeValuePO;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Time;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.common.ServiceState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The send job against the real servers and the stand-ins (stubs/) that README's test command starts.
 */
@SpringBootTest
class MessageSMSProcessTest {

    /**
     * Only BRAND is given a channel config. BRAND_WITHOUT_CONFIG only has its config rows deleted,
     * so channelExistCheck finds nothing for it.
     */
    private static final long BRAND = 9101;
    private static final long BRAND_WITHOUT_CONFIG = 9102;

    @Autowired
    private MessageBaseProcess process;
    @Autowired
    private DefaultMQPushConsumer smsConsumer;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private MongoTemplate mongo;
    @Autowired
    private StringRedisTemplate redis;
    /**
     * The context's RocketMQTemplate is replaced by a spy, so real publishes still reach the
     * broker while verify and the captors can read each call's Destination and body.
     */
    @SpyBean
    private RocketMQTemplate rocketMQTemplate;
    @Value("${rocketmq.consumer.topic}")
    private String topic;
    @Value("${rocketmq.consumer.tag}")
    private String tag;

    /**
     * JUnit creates a new test instance for each test method, so data left by earlier tests or
     * runs never matches this name.
     */
    private final String memberName = UUID.randomUUID().toString();

    @BeforeEach
    void brandWithChannelAndTemplates() {
        jdbc.update("delete from sys_sms_config where sys_brand_id in (?, ?)", BRAND, BRAND_WITHOUT_CONFIG);
        jdbc.update("delete from msg_send_time where sys_brand_id = ?", BRAND);
        // The window is cached in Redis under sendMessageTime followed by the brand id, as the
        // last test shows. Deleting the key stops a window from an earlier test overriding the one
        // a test inserts.
        redis.delete("sendMessageTime" + BRAND);
        jdbc.update("insert into sys_sms_config (sys_brand_id, sign, url) values (?, '【测试】', 'http://127.0.0.1:8089/sms')",
                BRAND);
        // Replaces the whole template_type_sms dictionary with the two scenes these tests use, so
        // any other scene, such as NO_SUCH_TEMPLATE, fails templateExistCheck.
        mongo.remove(Query.query(Criteria.where("typeCode").is("template_type_sms")), SysCodeValuePO.class);
        mongo.insert(template("VERIFY_CODE", "验证码"));
        mongo.insert(template("ACTIVITY_TEMPLATE_MESSAGE", "营销活动"));
    }

    @Test
    void contextStartsWithTheProcessAndItsConsumer() {
        assertTrue(process instanceof MessageSMSProcess);
        assertEquals(ServiceState.RUNNING, smsConsumer.getDefaultMQPushConsumerImpl().getServiceState());
    }

    @Test
    void messageOnTheTopicIsSentRecordedAndLogged() throws Exception {
        String content = "您的验证码是" + memberName.substring(0, 6);
        // Published to the consumer's own topic and tag, so process.send runs on a consumer thread
        // rather than being called directly.
        rocketMQTemplate.send(Destination.builder().topic(topic).tag(tag).build(), message("VERIFY_CODE", content).toJSONString());

        Query logQuery = Query.query(Criteria.where("memberName").is(memberName));
        // The consumer runs asynchronously, so this checks for the Mongo log once a second, up to
        // 120 times.
        for (int i = 0; i < 120 && !mongo.exists(logQuery, MsgSmsLogPO.class); i++) {
            Thread.sleep(1000);
        }
        MsgSmsLogPO log = mongo.findOne(logQuery, MsgSmsLogPO.class);
        // 1 is the success state in both the log and the record. templateTypeName is the
        // dictionary name of VERIFY_CODE.
        assertEquals(1, log.getSendState());
        assertEquals("验证码", log.getTemplateTypeName());
        Map<String, Object> record = records().get(0);
        // 成功 is SysResponseEnum.SUCCESS's message. The short content fits in one part, so
        // send_result_count is 1.
        assertEquals(1, record.get("send_state"));
        assertEquals("成功", record.get("send_result"));
        assertEquals(1, record.get("send_result_count"));
        // trace is checked only here, on the consumer path, where MDC holds the message id as
        // traceId.
        assertTrue(record.get("trace") != null);
        // The gateway writes each delivered phone as a line of phone, tab and text, where text is
        // the sign followed by the content.
        assertTrue(Files.readString(Path.of("stubs/sms-outbox.txt")).contains("13800138000\t【测试】" + content));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sysBrandId", "sysCompanyId", "phone", "memberOnlineServiceStoreCode", "msgContent"})
    void messageMissingARequiredFieldIsNotRecorded(String field) {
        JSONObject message = message("VERIFY_CODE", "内容");
        message.remove(field);
        assertEquals(SysResponseEnum.FAILED.getCode(), process.send(message.toJSONString()).getCode());
        assertTrue(records().isEmpty());
    }

    @Test
    void unknownSceneOrBrandWithoutChannelIsNotRecorded() {
        ResponseData<String> unknownScene = process.send(message("NO_SUCH_TEMPLATE", "内容").toJSONString());
        assertEquals(SysResponseEnum.FAILED.getCode(), unknownScene.getCode());
        JSONObject withoutChannel = message("VERIFY_CODE", "内容");
        // Only the brand changes, so the template check passes and channelExistCheck finds no
        // config. Neither case may leave a record.
        withoutChannel.put("sysBrandId", BRAND_WITHOUT_CONFIG);
        process.send(withoutChannel.toJSONString());
        assertTrue(records().isEmpty());
    }

    @Test
    void gatewayRefusalIsRecordedAsFailed() {
        JSONObject message = message("VERIFY_CODE", "内容");
        // Seven digits. The gateway answers 400 with a reason that names the phone.
        message.put("phone", "1380013");
        process.send(message.toJSONString());
        Map<String, Object> record = records().get(0);
        // A refused send is still recorded: send_state -1, send_result set to
        // SysResponseEnum.FAILED's message, and fail_detail holding the gateway's reason.
        assertEquals(-1, record.get("send_state"));
        assertEquals("失败", record.get("send_result"));
        assertTrue(((String) record.get("fail_detail")).contains("1380013"));
    }

    @Test
    void marketingOutsideTheWindowIsPublishedAgainWithADelay() {
        // The window opens 25 minutes from now, so now falls outside it, and 25 minutes rounds up
        // to _30m.
        window(LocalTime.now().plusMinutes(25), LocalTime.now().plusMinutes(50));
        // Clears publishes made before this point. Other senders may still add calls, so the test
        // verifies atLeastOnce and finds its own call by memberName.
        clearInvocations(rocketMQTemplate);
        process.send(message("ACTIVITY_TEMPLATE_MESSAGE", "活动").toJSONString());

        assertTrue(records().isEmpty());
        ArgumentCaptor<Destination> destination = ArgumentCaptor.forClass(Destination.class);
        ArgumentCaptor<String> body = ArgumentCaptor.forClass(String.class);
        verify(rocketMQTemplate, atLeastOnce()).send(destination.capture(), body.capture());
        int ours = IntStream.range(0, body.getAllValues().size())
                .filter(i -> body.getAllValues().get(i).contains(memberName)).findFirst().getAsInt();
        assertEquals(topic, destination.getAllValues().get(ours).getTopic());
        assertEquals(MessageDelayLevel._30m, destination.getAllValues().get(ours).getDelayLevel());
        JSONObject republished = JSON.parseObject(body.getAllValues().get(ours));
        assertEquals("1", republished.getString("reSend"));
        assertEquals("0", republished.getString("reSendTime"));
    }

    @Test
    void marketingInsideTheWindowIsSentAndTheWindowIsThenReadFromRedis() {
        // The window runs from an hour ago to an hour from now, so the marketing message is sent
        // at once.
        window(LocalTime.now().minusHours(1), LocalTime.now().plusHours(1));
        String message = message("ACTIVITY_TEMPLATE_MESSAGE", "活动").toJSONString();
        process.send(message);
        assertEquals(1, records().get(0).get("send_state"));

        // After the send, the window is cached in Redis. With the table rows deleted, a SUCCESS
        // whose data equals the cached value shows that harassCheck read the cache.
        String cached = redis.opsForValue().get("sendMessageTime" + BRAND);
        jdbc.update("delete from msg_send_time where sys_brand_id = ?", BRAND);
        ResponseData<String> again = process.harassCheck(message);
        assertEquals(SysResponseEnum.SUCCESS.getCode(), again.getCode());
        assertEquals(cached, again.getData());
    }

    /**
     * Contains every field whose absence makes send fail, plus the topic and tag that a republish
     * goes back to.
     */
    private JSONObject message(String scene, String content) {
        JSONObject message = new JSONObject();
        message.put("sysBrandId", BRAND);
        message.put("sysCompanyId", "1");
        message.put("phone", "13800138000");
        message.put("memberName", memberName);
        message.put("memberOnlineServiceStoreCode", "S001");
        message.put("msgContent", content);
        message.put("scene", scene);
        message.put("topic", topic);
        message.put("tag", tag);
        return message;
    }

    private List<Map<String, Object>> records() {
        return jdbc.queryForList("select * from msg_sms_record where member_name = ?", memberName);
    }

    private void window(LocalTime start, LocalTime end) {
        // Times are cut to whole seconds and stored as SQL TIME values. The valid column is not
        // written.
        jdbc.update("insert into msg_send_time (sys_brand_id, send_time_start, send_time_end) values (?, ?, ?)",
                BRAND, Time.valueOf(start.withNano(0)), Time.valueOf(end.withNano(0)));
    }

    private static SysCodeValuePO template(String itemCode, String itemCodeName) {
        SysCodeValuePO entry = new SysCodeValuePO();
        entry.setTypeCode("template_type_sms");
        entry.setItemCode(itemCode);
        entry.setItemCodeName(itemCodeName);
        return entry;
    }
}
