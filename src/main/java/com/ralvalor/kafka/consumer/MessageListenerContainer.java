/*
 * Registers a KafkaConsumerListener typed by the same key and value types.
 */
package com.ralvalor.kafka.consumer;

public interface MessageListenerContainer<K, V> {

    void register(KafkaConsumerListener<K, V> listener);

}
