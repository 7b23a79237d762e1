package com.ralvalor.kafka.consumer;

import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;

/**
 * Called once per listener with that listener's configs, each time a listener is started.
 */
public interface ConsumerFactory<K, V> {

    /**
     * Create the consumer.
     *
     * @param configs the consumer configs.
     * @return the consumer.
     */
    Consumer<K, V> createConsumer(Map<String, Object> configs);
}
