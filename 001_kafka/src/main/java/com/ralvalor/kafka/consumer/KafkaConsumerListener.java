package com.ralvalor.kafka.consumer;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.util.CollectionUtils;

/**
 * Kafka consumer消费者监听抽象
 *
 */
public interface KafkaConsumerListener<K,V> {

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
     * Each listener subscribes to exactly this one topic.
     */
    String getTopic();
    
    Map<String, Object> getConfigs();

}
