/*
 * Drives the consumer container with MockConsumers. The factory records each config map and
 * consumer in creation order. Consumers are built on the calling thread, in listener order, so
 * tests can index consumers by listener position right after afterPropertiesSet or register.
 * deliver schedules records for a consumer's next poll on its worker thread. next blocks on a
 * listener's queue until that worker has handed something over. After each test, destroy stops the
 * poll loops.
 */
package com.ralvalor.kafka.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the container over kafka-clients' MockConsumer, handed in through the ConsumerFactory.
 */
class KafkaConsumerListenerContainerTest {

    private final List<Map<String, Object>> configsSeen = new CopyOnWriteArrayList<>();
    private final List<MockConsumer<String, String>> consumers = new CopyOnWriteArrayList<>();
    private final ConsumerFactory<String, String> consumerFactory = configs -> {
        // EARLIEST, together with the beginning offset of 0 set in deliver, gives each new
        // assignment a starting position of 0.
        MockConsumer<String, String> consumer = new MockConsumer<>(OffsetResetStrategy.EARLIEST);
        this.configsSeen.add(configs);
        this.consumers.add(consumer);
        return consumer;
    };
    private KafkaConsumerListenerContainer<String, String> container;

    @AfterEach
    void destroyContainer() throws Exception {
        // A test that failed before building a container leaves this null. Otherwise destroy
        // clears the shared flag so the worker threads stop polling.
        if (this.container != null) {
            this.container.destroy();
        }
    }

    @Test
    void afterPropertiesSetStartsOneSubscribedConsumerPerListenerThatGetsEachPollInOrder() throws Exception {
        ValueListener first = new ValueListener("first");
        ValueListener second = new ValueListener("second");
        // Consumers are created and subscribed before afterPropertiesSet returns, so configs and
        // subscriptions can be checked with no waiting.
        container(first, second).afterPropertiesSet();

        assertEquals(Arrays.asList(first.getConfigs(), second.getConfigs()), this.configsSeen);
        assertEquals(Collections.singleton("first"), this.consumers.get(0).subscription());
        assertEquals(Collections.singleton("second"), this.consumers.get(1).subscription());
        deliver(this.consumers.get(0), 0, "a", "b");
        deliver(this.consumers.get(1), 0, "c");
        // The batch list comes first because ValueListener queues the list before super passes
        // each value on.
        assertEquals(Arrays.asList("a", "b"), next(first.received));
        assertEquals("a", next(first.received));
        assertEquals("b", next(first.received));
        assertEquals(Collections.singletonList("c"), next(second.received));
        assertEquals("c", next(second.received));
    }

    @Test
    void onMessageListenerGetsRecordsInOrderAndAThrowEndsOnlyTheRestOfThatPoll() throws Exception {
        RecordListener listener = new RecordListener();
        container(listener).afterPropertiesSet();

        deliver(this.consumers.get(0), 0, "a", "boom", "c");
        // The first poll moved the position to 3, past a, boom and c at offsets 0 to 2. So "d" is
        // added at 3, where the consumer reads next.
        deliver(this.consumers.get(0), 3, "d");
        assertEquals("a", next(listener.received));
        assertEquals("boom", next(listener.received));
        // Seeing "d" right after "boom" shows "c" was skipped and that polling carried on.
        assertEquals("d", next(listener.received));
    }

    @Test
    void errorHandlerGetsTheExceptionWithEachRecordOfTheFailedPoll() throws Exception {
        RecordListener listener = new RecordListener();
        List<String> handled = new CopyOnWriteArrayList<>();
        // The handler is set before afterPropertiesSet because each ListenerConsumer captures the
        // handler when it is built. Set later, it would not reach this consumer.
        container(listener).setErrorHandler((e, record) -> handled.add(e.getMessage() + ":" + record.value()));
        this.container.afterPropertiesSet();

        deliver(this.consumers.get(0), 0, "a", "boom", "c");
        deliver(this.consumers.get(0), 3, "d");
        assertEquals("a", next(listener.received));
        assertEquals("boom", next(listener.received));
        assertEquals("d", next(listener.received));
        // The handler gets every record of the failed poll, "a" that succeeded and "c" that was
        // never seen included. Its calls finish before the next poll, so by the time "d" arrives
        // the list is complete.
        assertEquals(Arrays.asList("boom:a", "boom:boom", "boom:c"), handled);
    }

    @Test
    void registerAfterStartConsumesToo() throws Exception {
        container(new ValueListener("first")).afterPropertiesSet();
        ValueListener late = new ValueListener("late");
        // The executor exists only after afterPropertiesSet, so register works only after that
        // call. The new consumer is the second one created.
        this.container.register(late);

        assertEquals(Collections.singleton("late"), this.consumers.get(1).subscription());
        deliver(this.consumers.get(1), 0, "x");
        assertEquals(Collections.singletonList("x"), next(late.received));
    }

    @Test
    void destroyEndsEveryPollLoopAndUnsubscribesAndClosesEachConsumerEvenOneRegisteredAfter() throws Exception {
        ValueListener first = new ValueListener("first");
        ValueListener second = new ValueListener("second");
        container(first, second).afterPropertiesSet();
        deliver(this.consumers.get(0), 0, "a");
        deliver(this.consumers.get(1), 0, "b");
        next(first.received);
        next(second.received);

        this.container.destroy();
        // The late consumer is still created and subscribed, but its worker finds the flag already
        // false. It skips the loop and unsubscribes and closes at once.
        this.container.register(new ValueListener("late"));
        assertEquals(3, this.consumers.size());
        for (MockConsumer<String, String> consumer : this.consumers) {
            // destroy does not join the threads, so each consumer gets up to 10 seconds to be
            // closed by its own loop.
            long deadline = System.currentTimeMillis() + 10000;
            while (!consumer.closed() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertTrue(consumer.closed());
            assertTrue(consumer.subscription().isEmpty());
        }
    }

    @SafeVarargs
    private final KafkaConsumerListenerContainer<String, String> container(KafkaConsumerListener<String, String>... listeners) {
        // The list is copied into an ArrayList because register adds to it, and the fixed-size
        // list from Arrays.asList would reject the add.
        this.container = new KafkaConsumerListenerContainer<>(this.consumerFactory, new ArrayList<>(Arrays.asList(listeners)));
        return this.container;
    }

    /**
     * On the consumer's next poll: assigns partition 0 of its topic the first time, then adds the
     * values as records from the given offset on.
     */
    private static void deliver(MockConsumer<String, String> consumer, long offset, String... values) {
        // The consumer must already be subscribed; it has just one topic.
        String topic = consumer.subscription().iterator().next();
        TopicPartition partition = new TopicPartition(topic, 0);
        consumer.schedulePollTask(() -> {
            // A plain subscribe gives a MockConsumer no assignment. The first delivery sets a
            // beginning offset of 0 and rebalances onto partition 0, and later deliveries only add
            // records.
            if (consumer.assignment().isEmpty()) {
                consumer.updateBeginningOffsets(Collections.singletonMap(partition, 0L));
                consumer.rebalance(Collections.singletonList(partition));
            }
            for (int i = 0; i < values.length; i++) {
                // Records have a null key and consecutive offsets: offset 0 with "a", "b" gives 0
                // and 1.
                consumer.addRecord(new ConsumerRecord<>(topic, 0, offset + i, null, values[i]));
            }
        });
    }

    private static Object next(BlockingQueue<Object> received) throws InterruptedException {
        // A null result means 10 seconds went by with nothing queued.
        Object next = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(next, "nothing arrived");
        return next;
    }

    /**
     * Keeps each list that onReceiveListMessage gets, then each value that onReceiveMessage gets.
     */
    private static class ValueListener extends AbstractKafkaMessageListener<String, String> {

        private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        ValueListener(String topic) {
            setTopic(topic);
            // Each listener gets its own map, so the config comparison tells listeners apart. The
            // factory only records the configs.
            setConfigs(Collections.singletonMap("group.id", topic));
        }

        @Override
        public void onReceiveListMessage(List<String> message) throws Exception {
            // The batch is copied so the queued list does not depend on the caller's list.
            this.received.add(new ArrayList<>(message));
            super.onReceiveListMessage(message);
        }

        @Override
        public void onReceiveMessage(String message) {
            this.received.add(message);
        }
    }

    /**
     * Implements only onMessage, and throws on the value "boom".
     */
    private static class RecordListener implements KafkaConsumerListener<String, String> {

        private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(ConsumerRecord<String, String> consumerRecord) {
            // The value is queued before the throw, so "boom" itself shows up as received.
            this.received.add(consumerRecord.value());
            if ("boom".equals(consumerRecord.value())) {
                throw new IllegalStateException("boom");
            }
        }

        @Override
        public String getTopic() {
            return "records";
        }

        @Override
        public Map<String, Object> getConfigs() {
            return Collections.emptyMap();
        }
    }
}
