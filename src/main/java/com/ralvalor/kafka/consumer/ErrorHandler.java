/*
 * Callback the container calls once per record of a batch whose listener threw.
 */
package com.ralvalor.kafka.consumer;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * consumer error handler
 */
public interface ErrorHandler<K,V> {
    void handle(Exception e, ConsumerRecord<K, V> consumerRecord);
}
