package com.ralvalor.kafka.consumer;

import java.util.ArrayList;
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
import org.springframework.util.CollectionUtils;

/**
 * consumer容器抽象类
 *
 * Runs one thread and one consumer per listener. All threads share a single running flag, so
 * stopping stops every listener.
 */
public class KafkaConsumerListenerContainer<K, V> implements MessageListenerContainer<K, V>, InitializingBean, DisposableBean{
    protected final Log logger = LogFactory.getLog(getClass());

    private final ConsumerFactory<K, V> consumerFactory;

    private ErrorHandler<K, V> errorHandler;

    private AsyncListenableTaskExecutor consumerTaskExecutor;

    private List<KafkaConsumerListener<K,V>> consumerListeners;

    private volatile boolean running = false;


    /**
     * Only non-null is checked. An empty list starts no consumers until register is called.
     */
    public KafkaConsumerListenerContainer(ConsumerFactory<K, V> consumerFactory, List<KafkaConsumerListener<K,V>> consumerListeners) {
        Assert.notNull(consumerFactory, "A ConsumerFactory must be provided");
        Assert.notNull(consumerListeners, "A MessageListener is required");
        this.consumerFactory = consumerFactory;
        this.consumerListeners = consumerListeners;
    }

    public void setErrorHandler(ErrorHandler<K, V> errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
	public void register(KafkaConsumerListener<K, V> listener){
		// The executor is created in afterPropertiesSet, so register needs that to have run first.
		// The list must accept add. The consumer starts before the listener is added to the list.
		invokerListener(listener);
		consumerListeners.add(listener);
	}

    public boolean isRunning() {
        return running;
    }

    protected void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Threads are not joined, so this returns before the consumers close.
     */
    @Override
    public void destroy() throws Exception {
        // auto-stop
        // Clearing the flag lets every poll loop exit after its current poll or pause. Each loop
        // then unsubscribes and closes its own consumer.
        this.setRunning(false);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The executor must exist before any listener starts.
        // SimpleAsyncTaskExecutor makes a new thread per task with the "kafka-consumer" prefix, so
        // each listener gets its own thread.
        consumerTaskExecutor = new SimpleAsyncTaskExecutor("kafka-consumer");
        // The shared flag is set once, before any worker starts, so a destroy is never undone.
        this.setRunning(true);
        for (KafkaConsumerListener<K, V> listener : this.consumerListeners){
            invokerListener(listener);
        }
        logger.info("setup kafka consumer listeners success");
    }
    
    private void invokerListener(KafkaConsumerListener<K, V> listener) {
    	 // The executor runs this Thread only as a Runnable on a thread of its own. That is why
    	 // run() renames the executing thread itself.
    	 Thread thread = new Thread(new ListenerConsumer(listener));
         thread.setName(listener.getClass().getSimpleName());
         this.consumerTaskExecutor.submitListenable(thread);
	}

	public void setConsumerListeners(List<KafkaConsumerListener<K, V>> consumerListeners) {
        this.consumerListeners = consumerListeners;
    }
	
    private final class ListenerConsumer implements  SchedulingAwareRunnable{

        private final Consumer<K, V> consumer;

        private final KafkaConsumerListener<K, V> listener;

        private final ErrorHandler<K, V> errorHandler;

        protected final Log logger = LogFactory.getLog(getClass());

        private ListenerConsumer( KafkaConsumerListener<K, V> listener) {
        	// The consumer is built from the listener's own configs and subscribed on the caller's
        	// thread. After that, only run() uses it. So failures here surface from
        	// afterPropertiesSet or register rather than inside the worker.
        	Consumer<K, V> consumer = consumerFactory.createConsumer(listener.getConfigs());
            consumer.subscribe(Arrays.asList(listener.getTopic()));

            // The handler is captured here, so setErrorHandler has no effect on consumers that
            // already exist.
            this.errorHandler = KafkaConsumerListenerContainer.this.errorHandler;
            this.listener = listener;
            this.consumer = consumer;
        }

        @Override
        public void run() {

        	Thread.currentThread().setName(Thread.currentThread().getName() + "-"+listener.getClass().getSimpleName());
            // This flag is shared by every consumer of the container. afterPropertiesSet sets it,
            // so a worker that starts after destroy stops at once.
            while (isRunning()) {
                try {
                    // Waits up to 1000 ms, so an idle loop rechecks the running flag about once a
                    // second. The 1000 ms timeout limits how long a stop can go unnoticed.
                    ConsumerRecords<K, V> records = this.consumer.poll(1000);
                    if(records!=null && records.count() >0){
                        if (this.logger.isDebugEnabled()) {
                            this.logger.debug("Received: " + records.count() + " records");
                        }
                        this.invokeRecords(records);
                    }

                } catch (Exception e) {
                    // After any exception, the loop pauses 5 minutes (300,000 ms) before polling
                    // again. A stop request is not seen during that pause.
                    logger.error("Container exception",e);
                    // 出现异常后休息5分钟
                    try {
						Thread.sleep(5 * 60 * 1000);
					} catch (InterruptedException e1) {
					}
                }
            }
            // A WakeupException here is ignored so that close still runs.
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
         * The whole poll is handed over as one batch. Listener exceptions are logged with the
         * batch size, then handed to the error handler, if one is set, with each record of the
         * poll in order, and polling continues. The container never commits offsets itself; that
         * depends on the consumer configs.
         */
        private void invokeRecords(ConsumerRecords<K, V> records){
        	Iterator<ConsumerRecord<K,V>> iterator = records.iterator();
        	List<ConsumerRecord<K, V>> lst = new ArrayList<>();
            while (iterator.hasNext()) {
                ConsumerRecord<K, V> record = iterator.next();
                lst.add(record);
            }
            if(!CollectionUtils.isEmpty(lst)){
                try{
                    this.listener.onListMessage(lst);
                }catch (Exception e){
                    logger.error("Listener threw an exception for list size : "+lst.size(), e);
                    if (this.logger.isTraceEnabled()) {
                        this.logger.trace("Processing ");
                    }
                    if (this.errorHandler != null) {
                        for (ConsumerRecord<K, V> record : lst) {
                            this.errorHandler.handle(e, record);
                        }
                    }
                }
            }
        }


        @Override
        public boolean isLongLived() {
            // The task loops until stopped, so it is reported as long-lived. It keeps its thread for
            // the container's lifetime.
            return true; //长时间执行的线程
        }

    }
}
