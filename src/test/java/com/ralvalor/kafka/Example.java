/*
 * Runs one send-and-receive round against a live broker. The command-line arguments become
 * consumer and producer configs. A listener counts each of this run's messages on a latch as it
 * arrives, and the template sends every message with a numbered key. Main then waits on the latch
 * and reports how many arrived. The Spring context starts the consumer threads on refresh and
 * stops them on close, so sends go out only after refresh.
 */
package com.ralvalor.kafka;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.context.support.GenericApplicationContext;

import com.ralvalor.kafka.consumer.AbstractKafkaMessageListener;
import com.ralvalor.kafka.consumer.KafkaConsumerListener;
import com.ralvalor.kafka.consumer.KafkaConsumerListenerContainer;
import com.ralvalor.kafka.producer.KafkaProducerTemplate;
import com.ralvalor.kafka.producer.ProducerListener;

/**
 * Example against a running broker: {@code Example <bootstrap address> <topic> <message>...}.
 * A Spring context holds the container and the template; each message is sent with a key and
 * printed by the listener when it arrives.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Fewer than two arguments makes this line or the next throw.
        String bootstrapServers = args[0];
        String topic = args[1];
        // With no messages left, the latch starts at zero and the wait returns at once.
        List<String> messages = Arrays.asList(args).subList(2, args.length);
        // Counts only this run's messages: the group may get earlier runs' messages again.
        List<String> pending = Collections.synchronizedList(new ArrayList<>(messages));
        // The latch goes down once for each entry removed from pending. Duplicate arguments
        // therefore each need their own arrival: "a a" gives a count of 2.
        CountDownLatch arrived = new CountDownLatch(messages.size());

        Map<String, Object> consumerConfigs = new HashMap<>();
        consumerConfigs.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        consumerConfigs.put(ConsumerConfig.GROUP_ID_CONFIG, "example");
        // With no committed offset for group "example", reading starts at the earliest offset.
        // Records sent before partitions are assigned are still read.
        consumerConfigs.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        consumerConfigs.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        consumerConfigs.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        AbstractKafkaMessageListener<String, String> listener = new AbstractKafkaMessageListener<String, String>() {

            // This prints each batch and then calls super, which hands each value to
            // onReceiveMessage. Without super, nothing would be counted.
            @Override
            public void onReceiveListMessage(List<String> message) throws Exception {
                System.out.println("received list " + message);
                super.onReceiveListMessage(message);
            }

            @Override
            public void onReceiveMessage(String message) {
                System.out.println("received " + message);
                // The remove returns false for values from earlier runs or ones already counted,
                // so only this run's messages lower the latch.
                if (pending.remove(message)) {
                    arrived.countDown();
                }
            }
        };
        listener.setTopic(topic);
        listener.setConfigs(consumerConfigs);
        List<KafkaConsumerListener<String, String>> listeners = new ArrayList<>();
        listeners.add(listener);

        Map<String, Object> producerConfigs = new HashMap<>();
        producerConfigs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        producerConfigs.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        producerConfigs.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        KafkaProducerTemplate<String, String> template =
                new KafkaProducerTemplate<>(() -> new KafkaProducer<>(producerConfigs));
        template.setProducerListener(new ProducerListener<String, String>() {

            @Override
            public void onSuccess(String topic, Integer partition, String key, String value, RecordMetadata recordMetadata) {
                System.out.println("sent " + key + "=" + value + " to " + recordMetadata);
            }

            @Override
            public void onError(String topic, Integer partition, String key, String value, Exception e) {
                System.out.println("failed to send " + key + "=" + value + ": " + e);
            }
        });

        GenericApplicationContext context = new GenericApplicationContext();
        // Refresh calls the container's afterPropertiesSet, which builds, subscribes and starts
        // one consumer for the listener.
        context.registerBean(KafkaConsumerListenerContainer.class,
                () -> new KafkaConsumerListenerContainer<>(configs -> new KafkaConsumer<>(configs), listeners));
        context.registerBean(KafkaProducerTemplate.class, () -> template);
        context.refresh();

        for (int i = 0; i < messages.size(); i++) {
            // The key is one-based, so the message at index 0 gets "key-1".
            template.send(topic, "key-" + (i + 1), messages.get(i));
        }
        template.flush();
        // The boolean result is ignored; a timeout after 30 seconds just leads to the printed
        // count. For example, 3 messages with count 1 left prints "2 of 3".
        arrived.await(30, TimeUnit.SECONDS);
        System.out.println((messages.size() - arrived.getCount()) + " of " + messages.size() + " messages arrived");
        // Closing calls the container's destroy, which only clears the running flag. Poll loops
        // end on their own within about a poll timeout.
        context.close();
    }
}
