package cn.quatatec.rocketmq.spring.core.producer;

import cn.quatatec.rocketmq.spring.core.MessageDelayLevel;
import lombok.Builder;
import lombok.Getter;

/**
 * Where RocketMQTemplate sends a message: topic, tag and, when set, the delay level.
 */
@Getter
@Builder
public class Destination {
    private final String topic;
    private final String tag;
    /**
     * Null leaves the message's delay level unset, so it is sent without delay.
     */
    private final MessageDelayLevel delayLevel;
}
