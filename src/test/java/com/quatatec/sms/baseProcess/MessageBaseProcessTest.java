/*
 * Unit tests on a MessageSMSProcess built without Spring. They check part counting through
 * getRealSendCount and the delay that reSendMessage chooses, by capturing the Destination passed
 * to a mocked RocketMQTemplate.
 */
package com.quatatec.sms.baseProcess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cn.quatatec.rocketmq.spring.core.MessageDelayLevel;
import cn.quatatec.rocketmq.spring.core.producer.Destination;
import cn.quatatec.rocketmq.spring.core.producer.RocketMQTemplate;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.apache.rocketmq.client.producer.SendResult;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;

/**
 * The billed part count and the delay before a message outside its send window comes back.
 */
class MessageBaseProcessTest {

    private final MessageSMSProcess process = new MessageSMSProcess();

    @ParameterizedTest
    @CsvSource({"70, 1", "71, 2", "135, 3"})
    void partsAreCountedOnSignAndContent(int length, int parts) {
        String sign = "【测试】";
        // The sign is 4 characters and the content is length − 4 characters. The totals 70, 71 and
        // 135 are expected to give 1, 2 and 3 parts, so the count covers sign and content
        // together.
        String message = "{\"msgContent\": \"" + "短".repeat(length - sign.length()) + "\"}";
        assertEquals(parts, process.getRealSendCount(message, sign).getData());
    }

    @ParameterizedTest
    @CsvSource({"25, _30m", "60, _1h", "65, _2h", "-120, _2h"})
    void delayIsRoundedUpToTheWindowStart(int minutesToStart, MessageDelayLevel level) throws Exception {
        process.rocketMQTemplate = mock(RocketMQTemplate.class);
        when(process.rocketMQTemplate.send(any(), anyString())).thenReturn(new SendResult());
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        // Formatting and then parsing through HH:mm:ss keeps only the time of day, like a
        // msg_send_time start. For example, at 10:00 with 25 minutes this gives 10:25:00 on the
        // epoch date.
        Date start = df.parse(df.format(new Date(System.currentTimeMillis() + minutesToStart * 60_000L)));

        process.reSendMessage("{\"topic\": \"T\", \"tag\": \"t\"}", start);

        ArgumentCaptor<Destination> destination = ArgumentCaptor.forClass(Destination.class);
        verify(process.rocketMQTemplate).send(destination.capture(), anyString());
        assertEquals(level, destination.getValue().getDelayLevel());
    }
}
