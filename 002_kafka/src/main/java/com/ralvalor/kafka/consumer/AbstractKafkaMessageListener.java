package com.ralvalor.kafka.consumer;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Base listener whose topic and configs come from setters. Subclasses only implement
 * onReceiveMessage, which gets the record value but not its key.
 */
public abstract class AbstractKafkaMessageListener<K, V> implements KafkaConsumerListener<K, V> {

    protected final Log logger = LogFactory.getLog(getClass());
    private Map<String, Object> configs;
    private String topic;


    @Override
    public String getTopic() {
        return topic;
    }

    /**
     * Invoked with the data from the message.
     *
     * @param data the message data
     */
    public abstract void onReceiveMessage(V data) throws Exception;


    @Override
    public void onMessage(ConsumerRecord<K, V> record) {
        // Exceptions are logged and swallowed, so a failed record is skipped and polling carries
        // on.
        try {
            onReceiveMessage(record.value());
        } catch (Exception ex) {
            logger.error("Listener execution failed", ex);
        }
    }


    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public Map<String, Object> getConfigs() {
        return configs;
    }

    public void setConfigs(Map<String, Object> configs) {
        this.configs = configs;
    }

}
