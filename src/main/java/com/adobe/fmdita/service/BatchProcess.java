/*
 * Contract for running a list in fixed-size batches, either item by item or one sublist at a time.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.State;

import java.util.List;
import java.util.function.Predicate;

public interface BatchProcess {
    <T> boolean runBatchJob(List<T> items, BatchOperation<T> op, long batchSize);
    <T> boolean processNodeBatchAndSave(List<T> items, Predicate<List<T>> batchOp, long batchSize, State state);
}
