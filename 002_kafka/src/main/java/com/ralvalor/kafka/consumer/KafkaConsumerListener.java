package com.ralvalor.kafka.consumer;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Each listener gets its own consumer, built from getConfigs and subscribed only to the single
 * topic returned by getTopic.
 */
public interface KafkaConsumerListener<K, V> {

    /**
     * Invoked with data in the form of a {@link org.apache.kafka.clients.consumer.ConsumerRecord}.
     *
     * @param data the message data; never {@code null}
     */
    void onMessage(ConsumerRecord<K, V> data);

    /**
     * 用于注册consumer,自己的topic
     */
    String getTopic();

    /**
     * 消费相关的配置项,参考 ConsumerConfig
     */
    public Map<String, Object> getConfigs();

}
