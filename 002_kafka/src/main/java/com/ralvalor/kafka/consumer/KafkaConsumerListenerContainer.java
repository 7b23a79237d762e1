package com.ralvalor.kafka.consumer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.errors.WakeupException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.AsyncListenableTaskExecutor;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.scheduling.SchedulingAwareRunnable;
import org.springframework.util.Assert;

/**
 * Runs one thread and one consumer per listener. All threads share a single running flag, so
 * stopping stops every listener.
 */
public class KafkaConsumerListenerContainer<K, V> implements MessageListenerContainer<K, V>, InitializingBean,
        DisposableBean {

    protected final Log logger = LogFactory.getLog(getClass());
    private final ConsumerFactory<K, V> consumerFactory;
    private AsyncListenableTaskExecutor consumerTaskExecutor;
    private List<KafkaConsumerListener<K, V>> consumerListeners;
    private volatile boolean running = false;

    public KafkaConsumerListenerContainer(ConsumerFactory<K, V> consumerFactory, List<KafkaConsumerListener<K, V>>
            consumerListeners) {
        Assert.notNull(consumerFactory, "A ConsumerFactory must be provided");
        Assert.notNull(consumerListeners, "A MessageListener is required");
        this.consumerFactory = consumerFactory;
        this.consumerListeners = consumerListeners;
    }

    @Override
    public void register(KafkaConsumerListener<K, V> listener) {
        // This works only after afterPropertiesSet, because the executor is created there. The
        // list must accept add. The listener starts consuming before it is added.
        invokerListener(listener);
        consumerListeners.add(listener);
    }

    public boolean isRunning() {
        return this.running;
    }

    protected void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Clearing the flag ends every loop after its current poll returns, which takes up to 1000 ms.
     * Threads are not joined, so this returns before the consumers close.
     */
    @Override
    public void destroy() throws Exception {
        // auto-stop
        setRunning(false);
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        // The executor must exist before any listener starts. It starts a new thread for each
        // task, with names prefixed "kafka-consumer".
        consumerTaskExecutor = new SimpleAsyncTaskExecutor("kafka-consumer");
        for (KafkaConsumerListener<K, V> listener : consumerListeners) {
            invokerListener(listener);
        }
        logger.info("setup kafka consumer listeners success");
    }

    private void invokerListener(KafkaConsumerListener<K, V> listener) {
        consumerTaskExecutor.submitListenable(new ListenerConsumer(listener));
    }


    public void setConsumerListeners(List<KafkaConsumerListener<K, V>> consumerListeners) {
        this.consumerListeners = consumerListeners;
    }

    private final class ListenerConsumer implements SchedulingAwareRunnable {

        private final Consumer<K, V> consumer;
        private final KafkaConsumerListener<K, V> listener;
        protected final Log logger = LogFactory.getLog(getClass());

        private ListenerConsumer(KafkaConsumerListener<K, V> listener) {

            // The consumer is built and subscribed on the caller's thread, so failures here
            // surface from afterPropertiesSet or register rather than inside the worker.
            Consumer<K, V> consumer = consumerFactory.createConsumer(listener.getConfigs());
            consumer.subscribe(Arrays.asList(listener.getTopic()));
            this.listener = listener;
            this.consumer = consumer;
        }

        @Override
        public void run() {
            // Each worker sets the shared flag when it starts.
            setRunning(true);
            while (isRunning()) {
                try {
                    // The 1000 ms timeout limits how long a stop can go unnoticed. Poll errors are
                    // logged and the loop retries at once.
                    ConsumerRecords<K, V> records = consumer.poll(1000L);
                    if (records != null && records.count() > 0) {
                        if (this.logger.isDebugEnabled()) {
                            this.logger.debug("Received: " + records.count() + " records");
                        }
                        invokeRecords(records);
                    }
                } catch (Exception e) {
                    logger.error("Container exception", e);
                }
            }
            // A WakeupException from unsubscribe is ignored so that close still runs.
            try {
                this.consumer.unsubscribe();
            } catch (WakeupException e) {
                // No-op. Continue process
            }
            this.consumer.close();
            if (this.logger.isInfoEnabled()) {
                this.logger.info("Consumer stopped");
            }
        }


        /**
         * Records are handled one at a time, in order, on this worker thread. The container never
         * commits offsets itself; that depends on the consumer configs.
         */
        private void invokeRecords(ConsumerRecords<K, V> records) {
            Iterator<ConsumerRecord<K, V>> iterator = records.iterator();
            while (iterator.hasNext()) {
                ConsumerRecord<K, V> record = iterator.next();
                if (this.logger.isTraceEnabled()) {
                    this.logger.trace("Processing " + record);
                }
                try {
                    listener.onMessage(record);
                } catch (Exception e) {
                    logger.error("Listener threw an exception and no error handler for " + record, e);
                }
            }
        }

        @Override
        public boolean isLongLived() {
            // Tells the executor that this task keeps its thread for the container's lifetime.
            return true; //长时间执行的线程
        }

    }

}
