/*
 * Sends records to Kafka topics through one producer that the factory creates on first use and
 * that is reused afterwards. Each send builds a ProducerRecord from the topic, an optional key and
 * the value. The keyed and unkeyed sends go through doSend, which returns a future completed from
 * the producer's callback and may flush afterwards. The overload that takes a Callback passes the
 * record and callback straight to the producer.
 */
package com.ralvalor.kafka.producer;

import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.springframework.util.ObjectUtils;

public class KafkaProducerTemplate<K, V> implements KafkaProducerOperations<K, V> {

    protected final Log logger = LogFactory.getLog(getClass());
    private final ProducerFactory<K, V> producerFactory;
    /**
     * When true, every send made through doSend is followed by a flush. Sends with a caller's
     * Callback are not flushed.
     */
    private final boolean autoFlush;
    /**
     * Null until getProducer first runs. It is volatile so that a thread outside the lock sees the
     * producer that another thread assigned.
     */
    private volatile Producer<K, V> producer;
    private ProducerListener<K, V> producerListener;

    public KafkaProducerTemplate(ProducerFactory<K, V> producerFactory) {
        this(producerFactory, false);
    }

    public KafkaProducerTemplate(ProducerFactory<K, V> producerFactory, boolean autoFlush) {
        this.producerFactory = producerFactory;
        this.autoFlush = autoFlush;
    }

    /**
     * The listener hears the result of each send that goes through doSend.
     */
    public void setProducerListener(ProducerListener<K, V> producerListener) {
        this.producerListener = producerListener;
    }

    @Override
    public ListenableFuture<SendResult<K, V>> send(String topic, V data) {

        ProducerRecord<K, V> producerRecord = new ProducerRecord<K, V>(topic, data);
        return doSend(producerRecord);
    }

    @Override
    public Future<RecordMetadata> send(String topic, V data, Callback callback) {
        ProducerRecord<K, V> producerRecord = new ProducerRecord<K, V>(topic, data);
        // Skips doSend, so no SendResult future is built, the ProducerListener is not told,
        // failures are not logged and autoFlush is not applied. The returned future and the
        // caller's callback come from the producer itself.
        return getProducer().send(producerRecord, callback);
    }

    @Override
    public ListenableFuture<SendResult<K, V>> send(String topic, K key, V data) {
        ProducerRecord<K, V> producerRecord = new ProducerRecord<K, V>(topic, key, data);
        return doSend(producerRecord);
    }

    @Override
    public void flush() {
        // nothing to flush before the producer has been created
        Producer<K, V> current = this.producer;
        if (current != null) {
            current.flush();
        }
    }


    /**
     * The future is completed from the producer's callback. A failure is wrapped in a
     * KafkaProducerException that carries the record. A ProducerListener, if set, is told of
     * the result with the record's own topic, partition, key and value.
     */
    protected ListenableFuture<SendResult<K, V>> doSend(final ProducerRecord<K, V> producerRecord) {
        final SettableListenableFuture<SendResult<K, V>> future = new SettableListenableFuture<>();
        getProducer().send(producerRecord, new Callback() {

            @Override
            public void onCompletion(RecordMetadata metadata, Exception exception) {
                if (exception == null) {
                    // The future is completed before the listener is called, so a caller waiting
                    // on it may resume before onSuccess runs.
                    future.set(new SendResult<K, V>(producerRecord, metadata));
                    if (producerListener != null) {
                        producerListener.onSuccess(producerRecord.topic(), producerRecord.partition(),
                                producerRecord.key(), producerRecord.value(), metadata);
                    }
                } else {
                    // The future is failed before the listener and the log hear of the error. A
                    // caller gets the original cause through the wrapping exception.
                    future.setException(new KafkaProducerException(producerRecord, "Failed to send", exception));
                    if (producerListener != null) {
                        producerListener.onError(producerRecord.topic(), producerRecord.partition(),
                                producerRecord.key(), producerRecord.value(), exception);
                    }
                    if (logger.isErrorEnabled()) {
                        logger.error("Exception thrown when sending a message,with value=" + ObjectUtils.nullSafeToString
                                (producerRecord.value()) + "to topic " + producerRecord.topic(), exception);
                    }
                }
            }
        });
        // Flushing right after the send makes the producer send its buffered records before this
        // method returns, not just this one record.
        if (this.autoFlush) {
            flush();
        }
        return future;
    }

    protected Producer<K, V> getProducer() {
        // The check outside the lock avoids locking once the producer exists. The second check
        // inside the lock stops two threads that both saw null from each creating a producer, so
        // createProducer runs once.
        if (this.producer == null) {
            synchronized (this) {
                if (this.producer == null) {
                    this.producer = this.producerFactory.createProducer();
                }
            }
        }
        return this.producer;
    }

}
