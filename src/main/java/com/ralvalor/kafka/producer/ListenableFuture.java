/*
 * Future that also accepts callbacks to run once its result is known.
 */
package com.ralvalor.kafka.producer;

import java.util.concurrent.Future;

import org.springframework.util.concurrent.ListenableFutureCallback;

public interface ListenableFuture<T> extends Future<T> {

    void addCallback(ListenableFutureCallback<? super T> callback);

}
