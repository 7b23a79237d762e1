package com.ralvalor.kafka.producer;

/**
 * The future that doSend returns and completes with set or setException. Spring's
 * SettableListenableFuture does the work; this class only makes it this package's
 * {@link ListenableFuture}.
 */
public class SettableListenableFuture<T> extends org.springframework.util.concurrent.SettableListenableFuture<T>
        implements ListenableFuture<T> {

}
