package com.ralvalor.kafka.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.util.CollectionUtils;

/**
 * 接受普通Kafka消息监听者抽象类
 *
 * Base listener whose topic and configs come from setters. Subclasses only implement
 * onReceiveMessage, which gets the record value but not its key.
 */
public abstract class AbstractKafkaMessageListener<K, V> implements KafkaConsumerListener<K, V> {

    protected final Log logger = LogFactory.getLog(getClass());


    private String topic;
    private Map<String, Object> configs;

    
    @Override
    public String getTopic() {
        return this.topic;
    }

    /**
     * 接受单个消息方法
     * Invoked with the data from the message.
     *
     * @param message the message data
     */
    public abstract void onReceiveMessage(V message) throws Exception;

    /**
     * 接受批消息方法
     * @param message
     */
    public void onReceiveListMessage(List<V> message) throws Exception{
        if(!CollectionUtils.isEmpty(message)){
        	for (V msg : message) {
				this.onReceiveMessage(msg);
			}
            
        }
    }

    @Override
    public void onMessage(ConsumerRecord<K, V> record) throws Exception {
        // Only the value is passed on; the record key is ignored.
        this.onReceiveMessage(record.value());
    }

    /**
     * Only record values reach subclasses, in record order; keys, partitions and offsets are
     * dropped. A null or empty list calls nothing.
     */
    @Override
    public void onListMessage(List<ConsumerRecord<K, V>> consumerRecords) throws Exception {
        if(!CollectionUtils.isEmpty(consumerRecords)){
            List<V> values = new ArrayList<>();
            for(ConsumerRecord<K,V> consumerRecord : consumerRecords){
                values.add(consumerRecord.value());
            }
            this.onReceiveListMessage(values);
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
