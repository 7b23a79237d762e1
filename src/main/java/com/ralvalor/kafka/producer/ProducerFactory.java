/*
 * Creates the Kafka producer; the send template calls it once, on first use.
 */
package com.ralvalor.kafka.producer;

import org.apache.kafka.clients.producer.Producer;

public interface ProducerFactory<K, V> {


    Producer<K, V> createProducer();


}
