package com.ralvalor.kafka.producer;

import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Thrown through the future of a failed send; carries the record that could not be sent.
 */
public class KafkaProducerException extends RuntimeException {

    private final ProducerRecord<?, ?> producerRecord;

    public KafkaProducerException(ProducerRecord<?, ?> producerRecord, String message, Throwable cause) {
        super(message, cause);
        this.producerRecord = producerRecord;
    }

    public ProducerRecord<?, ?> getProducerRecord() {
        return this.producerRecord;
    }

}
