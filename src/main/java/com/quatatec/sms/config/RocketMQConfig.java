/*
 * Builds the started producer behind RocketMQTemplate, and a push consumer subscribed to the
 * configured topic and tag. The consumer's concurrent listener decodes each message body as UTF-8
 * and passes it to MessageBaseProcess.send. Both clients use the same name server, and Spring
 * shuts each one down when the context closes.
 */
package com.quatatec.sms.config;

import cn.quatatec.rocketmq.spring.core.producer.RocketMQTemplate;
import com.quatatec.sms.baseProcess.MessageBaseProcess;
import java.nio.charset.StandardCharsets;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The started RocketMQ producer behind RocketMQTemplate, and the consumer that hands each SMS request on the
 * configured topic and tag to the SMS process, with its message id in MDC as traceId.
 */
@Configuration
public class RocketMQConfig {

    @Value("${rocketmq.name-server}")
    private String nameServer;

    @Bean(destroyMethod = "shutdown")
    public DefaultMQProducer defaultMQProducer(@Value("${rocketmq.producer.group}") String group)
            throws MQClientException {
        DefaultMQProducer producer = new DefaultMQProducer(group);
        producer.setNamesrvAddr(nameServer);
        // The producer is started before it is returned, so RocketMQTemplate can send as soon as
        // it is injected.
        producer.start();
        return producer;
    }

    @Bean
    public RocketMQTemplate rocketMQTemplate(DefaultMQProducer defaultMQProducer) {
        return new RocketMQTemplate(defaultMQProducer);
    }

    @Bean(destroyMethod = "shutdown")
    public DefaultMQPushConsumer smsConsumer(MessageBaseProcess messageBaseProcess,
            @Value("${rocketmq.consumer.group}") String group, @Value("${rocketmq.consumer.topic}") String topic,
            @Value("${rocketmq.consumer.tag}") String tag) throws MQClientException {
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(group);
        consumer.setNamesrvAddr(nameServer);
        // tag is a RocketMQ subscription expression, such as "*" for all tags or "a || b" for
        // either tag.
        consumer.subscribe(topic, tag);
        consumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
            for (MessageExt message : messages) {
                // MDC is per thread. The message id becomes traceId for the duration of that one
                // send. It is removed in finally, even if send throws, so the next message handled
                // on the same pooled thread does not inherit it.
                MDC.put("traceId", message.getMsgId());
                try {
                    messageBaseProcess.send(new String(message.getBody(), StandardCharsets.UTF_8));
                } finally {
                    MDC.remove("traceId");
                }
            }
            // The batch is acknowledged whatever result code send returns, so a FAILED
            // ResponseData does not cause redelivery.
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        // Started only after the listener is registered, because start fails when no listener has
        // been set.
        consumer.start();
        return consumer;
    }
}
