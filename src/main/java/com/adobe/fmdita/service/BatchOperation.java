/*
 * Callback pair for batch jobs: per-item work plus a hook after each batch.
 */
package com.adobe.fmdita.service;

public interface BatchOperation<T> {
    boolean processItem(T t);
    boolean afterBatch(int index);
}
