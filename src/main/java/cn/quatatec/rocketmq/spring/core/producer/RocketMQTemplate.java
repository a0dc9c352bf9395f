/*
 * Builds a RocketMQ Message from a Destination's topic and tag, with the payload as UTF-8 bytes.
 * It adds the delay level when one is set and sends the message synchronously through the producer
 * it was given, which must already be started.
 */
package cn.quatatec.rocketmq.spring.core.producer;

import java.nio.charset.StandardCharsets;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;

/**
 * Sends text messages through a started RocketMQ producer.
 */
public class RocketMQTemplate {

    private final DefaultMQProducer producer;

    public RocketMQTemplate(DefaultMQProducer producer) {
        this.producer = producer;
    }

    public SendResult send(Destination destination, String payload) {
        Message message = new Message(destination.getTopic(), destination.getTag(),
                payload.getBytes(StandardCharsets.UTF_8));
        // A null delayLevel sends for immediate delivery. MessageDelayLevel._30m, for example,
        // sets delay level 16.
        if (destination.getDelayLevel() != null) {
            message.setDelayTimeLevel(destination.getDelayLevel().getLevel());
        }
        try {
            return producer.send(message);
        } catch (Exception e) {
            // Every send exception, checked client and broker errors included, becomes an
            // unchecked IllegalStateException that names the topic and keeps the cause.
            throw new IllegalStateException("RocketMQ send to " + destination.getTopic() + " failed", e);
        }
    }
}
