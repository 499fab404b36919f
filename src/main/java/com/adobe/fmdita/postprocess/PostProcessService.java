/*
 * Worker loop over the shared task queue. Each pass takes the first queued task whose payload path
 * is not held by another worker and records that path in this worker's processing slot. It then
 * runs the task on the worker's own thread. abort only clears the running flag; a waiting worker
 * also needs a notify on the queue to notice it.
 */
package com.adobe.fmdita.postprocess;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostProcessService implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(PostProcessService.class);

    private final ArrayDeque<PostProcess> queue;
    private final String[] processing;
    private final int id;
    private volatile boolean isRunning = false;

    public PostProcessService(final int id,
                                final ArrayDeque<PostProcess> queue,
                                final String[] processing) {
        this.queue = queue;
        this.id = id;
        this.processing = processing;
        this.isRunning = true;
    }

    /**
     * Clears its own slot first, which frees the path it just finished. For example, if another
     * slot holds /a and the queue is [/a, /b], the /a task is skipped and /b is taken, leaving /a
     * queued.
     */
    public PostProcess getNextTask() {
        PostProcess found = null;
        while (isRunning && found == null) {
            synchronized (queue) {
                processing[id] = null;
                
                for (Iterator<PostProcess> it = queue.iterator(); it.hasNext();) {
                    final PostProcess next = it.next();
                    
                    // any other thread working on same path? move on
                    if (!Arrays.asList(processing).stream()
                            .filter(p -> (p != null) && p.equals(next.command.getPayload()))
                            .findFirst().isPresent()) {
                        found = next;
                        it.remove();
                        processing[id] = next.command.getPayload();
                        break;
                    }
                }

                if (found == null) {
                    // nothing available, wait until the queue is notified
                    try {
                        // wait releases the monitor until a producer or deinitThreads calls
                        // notifyAll. If the running flag is cleared meanwhile, the loop ends and
                        // null is returned.
                        queue.wait();
                    } catch (InterruptedException e) {
                        log.warn("Error: Thread has been interrupted while waiting", e);
                    }
                }
            }
        }

        return found;
    }

    @Override
    public void run() {
        while (isRunning) {
            final PostProcess next = getNextTask();

            // null only comes back after abort, and the outer loop then exits.
            if (next == null) {
                continue;
            }

            next.run();
        }
    }

    public void abort() {
        this.isRunning = false;
    }
}
