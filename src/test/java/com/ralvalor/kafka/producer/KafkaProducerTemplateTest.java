/*
 * Tests the producer template over MockProducer. The autoComplete flag decides whether each send
 * finishes at once or waits for completeNext, errorNext or a flush. The factory counts how many
 * producers the template asks for, and the helper keeps the newest MockProducer so tests can
 * complete or fail its pending sends. Results are checked through the returned futures, a send
 * callback and a ProducerListener.
 */
package com.ralvalor.kafka.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

/**
 * Runs the template over kafka-clients' MockProducer, handed in through the ProducerFactory.
 */
class KafkaProducerTemplateTest {

    private final AtomicInteger producersCreated = new AtomicInteger();
    private MockProducer<String, String> producer;

    @Test
    void sendCompletesWithTheRecordAndItsMetadataThroughOneProducer() throws Exception {
        // With autoComplete on, each send is already finished, so get returns at once.
        KafkaProducerTemplate<String, String> template = template(true, false);

        SendResult<String, String> plain = template.send("topic", "v1").get();
        SendResult<String, String> keyed = template.send("topic", "k", "v2").get();

        assertNull(plain.getProducerRecord().key());
        assertEquals("v1", plain.getProducerRecord().value());
        assertEquals("topic", plain.getRecordMetadata().topic());
        assertEquals(0, plain.getRecordMetadata().offset());
        assertEquals("k", keyed.getProducerRecord().key());
        assertEquals("v2", keyed.getProducerRecord().value());
        // The offsets 0 then 1, along with a single factory call, show that both sends went
        // through the same producer.
        assertEquals(1, keyed.getRecordMetadata().offset());
        assertEquals(1, this.producersCreated.get());
    }

    @Test
    void failedSendFailsTheFutureWithAKafkaProducerExceptionCarryingTheRecord() {
        // With autoComplete off, the send stays pending until errorNext fails the oldest pending
        // send with the given cause.
        KafkaProducerTemplate<String, String> template = template(false, false);
        ListenableFuture<SendResult<String, String>> future = template.send("topic", "k", "v");
        RuntimeException cause = new RuntimeException("down");
        this.producer.errorNext(cause);

        // get wraps the failure in ExecutionException. Its cause is the KafkaProducerException,
        // which holds the record and the original exception.
        ExecutionException failed = assertThrows(ExecutionException.class, future::get);
        KafkaProducerException exception = (KafkaProducerException) failed.getCause();
        assertEquals("v", exception.getProducerRecord().value());
        assertSame(cause, exception.getCause());
    }

    @Test
    void sendWithCallbackHandsTheMetadataToTheCallback() throws Exception {
        KafkaProducerTemplate<String, String> template = template(true, false);
        AtomicReference<RecordMetadata> seen = new AtomicReference<>();

        // By the time get returns, the callback has already got the metadata.
        template.send("topic", "v", (metadata, exception) -> seen.set(metadata)).get();

        assertEquals("topic", seen.get().topic());
    }

    @Test
    void flushSendsWhatIsBufferedAndAutoFlushDoesSoAfterEachSend() {
        KafkaProducerTemplate<String, String> template = template(false, false);
        template.flush();
        // A flush before any send asks the factory for no producer.
        assertEquals(0, this.producersCreated.get());
        ListenableFuture<SendResult<String, String>> future = template.send("topic", "v");
        // With autoComplete off, the send is only buffered until flush completes it.
        assertFalse(future.isDone());
        template.flush();
        assertTrue(future.isDone());

        // A second template with autoFlush on finishes its send at once, even though this producer
        // has autoComplete off.
        assertTrue(template(false, true).send("topic", "v").isDone());
    }

    @Test
    void producerListenerHearsEachSuccessAndFailureWithTheRecordsValues() {
        KafkaProducerTemplate<String, String> template = template(false, false);
        List<String> heard = new ArrayList<>();
        template.setProducerListener(new ProducerListener<String, String>() {

            @Override
            public void onSuccess(String topic, Integer partition, String key, String value, RecordMetadata recordMetadata) {
                heard.add("success " + topic + " " + partition + " " + key + " " + value + " " + recordMetadata.offset());
            }

            @Override
            public void onError(String topic, Integer partition, String key, String value, Exception e) {
                heard.add("error " + topic + " " + partition + " " + key + " " + value + " " + e.getMessage());
            }
        });

        template.send("topic", "k1", "v1");
        // completeNext finishes the first send with offset 0, and errorNext then fails the second.
        // Each outcome reaches the listener in order.
        this.producer.completeNext();
        template.send("topic", "k2", "v2");
        this.producer.errorNext(new RuntimeException("down"));

        // The partition is null because no partition was given when sending.
        assertEquals(Arrays.asList("success topic null k1 v1 0", "error topic null k2 v2 down"), heard);
    }

    private KafkaProducerTemplate<String, String> template(boolean autoComplete, boolean autoFlush) {
        this.producer = new MockProducer<>(autoComplete, new StringSerializer(), new StringSerializer());
        // The lambda captures this local, so each template keeps its own producer even after a
        // later call replaces this.producer. The counter is shared by all templates of a test.
        MockProducer<String, String> created = this.producer;
        return new KafkaProducerTemplate<>(() -> {
            this.producersCreated.incrementAndGet();
            return created;
        }, autoFlush);
    }
}
