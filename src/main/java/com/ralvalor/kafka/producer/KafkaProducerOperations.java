package com.ralvalor.kafka.producer;

import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Basic Kafka operations contract.
 *
 */
public interface KafkaProducerOperations<K, V> {

    /**
     * Send the data to the provided topic with no key or partition.
     *
     * @param topic the topic;
     * @param data  the data to send.
     * @return a Future for the {@link SendResult}.
     */
    ListenableFuture<SendResult<K, V>> send(String topic, V data);

    /**
     * Send the data to the provided topic with the provided key and no partition.
     *
     * @param topic the topic.
     * @param key  the key.
     * @param data the data to send.
     * @return a Future for the {@link SendResult}.
     */
    ListenableFuture<SendResult<K, V>> send(String topic, K key, V data);


    /**
     * Send the data to the provided topic with no key or partition.
     *
     * @param topic    the topic.
     * @param data     the data to send.
     * @param callback the callback to invoke when the send is acknowledged.
     * @return a Future for the {@link org.apache.kafka.clients.producer.RecordMetadata RecordMetadata}.
     */
    Future<RecordMetadata> send(String topic, V data, Callback callback);


    /**
     * Flush the producer.
     */
    void flush();

}
