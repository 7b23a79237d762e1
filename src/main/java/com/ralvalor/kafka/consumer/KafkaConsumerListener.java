package com.ralvalor.kafka.consumer;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.util.CollectionUtils;

/**
 * Kafka consumer消费者监听抽象
 *
 * Each listener gets its own consumer, built from getConfigs and subscribed only to the single
 * topic returned by getTopic.
 */
public interface KafkaConsumerListener<K,V> {

    /**
     * Invoked with data in the form of a {@link org.apache.kafka.clients.consumer.ConsumerRecord}.
     *
     * @param consumerRecord the message data; never {@code null}
     */
    void onMessage(ConsumerRecord<K, V> consumerRecord) throws Exception;

    /**
     * By default each record goes to onMessage in order. A null or empty list does nothing, and
     * the first exception aborts the rest.
     */
    default void onListMessage(List<ConsumerRecord<K, V>> recordList) throws Exception{
        if(!CollectionUtils.isEmpty(recordList)){
            for (ConsumerRecord<K, V> consumerRecord : recordList) {
                this.onMessage(consumerRecord);
            }

        }
    }
    /**
     * 用于注册consumer,自己的topic
     * Each listener subscribes to exactly this one topic.
     */
    String getTopic();
    
    /**
     * 消费相关的配置项,参考 ConsumerConfig
     */
    Map<String, Object> getConfigs();

}
