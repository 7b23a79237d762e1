package com.ralvalor.kafka.producer;

import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Listener for handling results from sending messages.
 */
public interface ProducerListener<K,V> {

    /**
     * Invoked after a successful send.
     * @param topic The topic.
     * @param partition The partition.
     * @param key The key (or null if no key is specified).
     * @param value The value.
     * @param recordMetadata The result of the send.
     */
    void onSuccess(String topic, Integer partition, K key, V value, RecordMetadata recordMetadata);

    /**
     * Invoked after an unsuccessful send.
     * @param topic The topic.
     * @param partition The partition.
     * @param key The key (or null if no key is specified).
     * @param value The value.
     * @param e The exception thrown during processing.
     */
    void onError(String topic, Integer partition, K key, V value, Exception e);

}
