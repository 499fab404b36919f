/*
 * Walks a list in consecutive chunks of batchSize and stops at the first chunk that reports
 * failure. runBatchJob feeds each chunk item by item through processNextBatch and then calls the
 * operation's afterBatch hook. processNodeBatchAndSave passes each chunk to a predicate as a
 * sublist and then calls State.save. An empty list runs no batch, and both methods return true.
 */
package com.adobe.fmdita.service;

import com.adobe.fmdita.common.State;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
@Properties(
        {
                @Property(name = "service.description", value = "Processing list of items in batches of configured size"),
                @Property(name = "service.vendor", value = "Adobe"),
        }
)
public class BatchProcessImpl implements BatchProcess {

    public <T> boolean runBatchJob(List<T> items, BatchOperation<T> op, long batchSize){
        long size = items.size();
        // This is an AtomicInteger so the lambda can increment it. It counts only the items
        // actually tested, because allMatch stops at the first false. With 10 items and batchSize
        // 4, the batches skip 0, 4 and 8, and afterBatch receives 4, 8 and 10. batchSize must be
        // positive, or no item is consumed and done never advances.
        AtomicInteger done = new AtomicInteger(0);
        boolean result = true;
        while(size > done.get() && result){
            result = this.processNextBatch(items, (item) -> {
                boolean resultCheck = op.processItem(item);
                done.incrementAndGet();
                return resultCheck;
            }, batchSize, done.get());

            if(result){
                result = op.afterBatch(done.get());
            }
        }
        return result;
    }

    @Override
    public <T> boolean processNodeBatchAndSave(List<T> items, Predicate<List<T>> batchOp, long batchSize, State state) {
        long size = items.size();
        int done = 0;
        boolean result = true;
        while(size > done && result){

            // Clamps the last chunk to the list end. With 10 items and batchSize 4, the sublists
            // are [0,4), [4,8) and [8,10). Each sublist is a view of the original list.
            final int toIndex = Math.min(items.size(), (int)(done + batchSize));
            result = batchOp.test(items.subList(done, toIndex));
            done = toIndex;
            if(result){
                // Saves after each successful chunk, and a false result from save ends the loop.
                result = state.save();
            }
        }
        return result;
    }

    <T> boolean  processNextBatch(List<T> items, Predicate<T> predicate, long batchSize, long done){
        // skip and limit choose the current chunk, and allMatch short-circuits, so items after a
        // failing one are never passed to the predicate.
        return items.stream()
            .skip(done)
            .limit(batchSize)
            .allMatch(predicate);
    }
}
