/*
 * Host stand-in: Sling's scheduler (org.apache.sling.commons.scheduler.Scheduler), not Sling's code,
 * which needs a full OSGi runtime. It runs a scheduler Job (or a Runnable) once at a date (AT), or
 * by a cron expression (EXPR, the Quartz form that Sling takes), with the options' name and
 * configuration in the JobContext. Jobs run one at a time on one thread, so none runs concurrently;
 * scheduling under a name already taken replaces that job.
 */
package host;

import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.JobContext;
import org.apache.sling.commons.scheduler.ScheduleOptions;
import org.apache.sling.commons.scheduler.Scheduler;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class HostScheduler implements Scheduler {

    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);

    private final ScheduledExecutorService executor;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    HostScheduler(ThreadFactory threads) {
        executor = Executors.newSingleThreadScheduledExecutor(threads);
    }

    void shutdown() {
        executor.shutdownNow();
    }

    private static final class Options implements ScheduleOptions {
        final Date at;
        final String expression;
        String name;
        Map<String, Serializable> config = Collections.emptyMap();

        Options(Date at, String expression) {
            this.at = at;
            this.expression = expression;
        }

        @Override
        public ScheduleOptions config(Map<String, Serializable> configuration) {
            config = configuration == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(configuration));
            return this;
        }

        @Override
        public ScheduleOptions name(String jobName) {
            name = jobName;
            return this;
        }

        /**
         * This and the next four options are accepted and ignored; in Sling they allow concurrent
         * runs, restrict the job to the leader, a single instance or the named instances, or pick
         * a thread pool.
         */
        @Override
        public ScheduleOptions canRunConcurrently(boolean flag) {
            return this;
        }

        @Override
        public ScheduleOptions onLeaderOnly(boolean flag) {
            return this;
        }

        @Override
        public ScheduleOptions onSingleInstanceOnly(boolean flag) {
            return this;
        }

        @Override
        public ScheduleOptions onInstancesOnly(String[] slingIds) {
            return this;
        }

        @Override
        public ScheduleOptions threadPoolName(String poolName) {
            return this;
        }
    }

    /** One scheduled job: the next run, until it is unscheduled. */
    private static final class Entry {
        volatile boolean cancelled;
        volatile ScheduledFuture<?> next;
    }

    @Override
    public ScheduleOptions AT(Date date) {
        return new Options(date, null);
    }

    @Override
    public ScheduleOptions EXPR(String expression) {
        return new Options(null, expression);
    }

    /** False when the job is neither a Job nor a Runnable, the options were not made here, or have no date or a wrong expression. */
    @Override
    public boolean schedule(Object job, ScheduleOptions scheduleOptions) {
        if (!(job instanceof Job || job instanceof Runnable) || !(scheduleOptions instanceof Options)
                || ((Options) scheduleOptions).at == null && ((Options) scheduleOptions).expression == null) {
            return false;
        }
        Options options = (Options) scheduleOptions;
        CronExpression cron = null;
        try {
            cron = options.expression == null ? null : new CronExpression(options.expression);
        } catch (ParseException e) {
            log.warn("Not a cron expression: {}", options.expression, e);
            return false;
        }
        String name = options.name != null ? options.name : "job-" + UUID.randomUUID();
        unschedule(name);
        Entry entry = new Entry();
        entries.put(name, entry);
        plan(entry, name, job, options, cron, options.at != null ? options.at : cron.getNextValidTimeAfter(new Date()));
        return true;
    }

    private void plan(Entry entry, String name, Object job, Options options, CronExpression cron, Date when) {
        if (when == null || entry.cancelled) {
            entries.remove(name, entry);
            return;
        }
        entry.next = executor.schedule(() -> {
            if (entry.cancelled) {
                return;
            }
            run(name, job, options.config);
            plan(entry, name, job, options, cron, cron == null ? null : cron.getNextValidTimeAfter(new Date()));
        }, Math.max(0, when.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    private static void run(String name, Object job, Map<String, Serializable> config) {
        try {
            if (job instanceof Job) {
                ((Job) job).execute(new JobContext() {
                    @Override
                    public String getName() {
                        return name;
                    }

                    @Override
                    public Map<String, Serializable> getConfiguration() {
                        return config;
                    }
                });
            } else {
                ((Runnable) job).run();
            }
        } catch (Throwable e) {
            log.error("Scheduled job {} failed", name, e);
        }
    }

    @Override
    public boolean unschedule(String jobName) {
        Entry entry = jobName == null ? null : entries.remove(jobName);
        if (entry == null) {
            return false;
        }
        entry.cancelled = true;
        if (entry.next != null) {
            entry.next.cancel(false);
        }
        return true;
    }

    // ------------------------------------------------------------------ not used by the bundle

    private static UnsupportedOperationException unsupported() {
        // Each method below throws this; Sling's scheduler supports immediate, repeated and
        // periodic runs and the older add and fire methods.
        return new UnsupportedOperationException("Not part of the host stand-in's scheduler");
    }

    @Override
    public ScheduleOptions NOW() {
        throw unsupported();
    }

    @Override
    public ScheduleOptions NOW(int times, long period) {
        throw unsupported();
    }

    @Override
    public ScheduleOptions AT(Date date, int times, long period) {
        throw unsupported();
    }

    @Override
    public void addJob(String name, Object job, Map<String, Serializable> config, String schedulingExpression, boolean canRunConcurrently) {
        throw unsupported();
    }

    @Override
    public void addPeriodicJob(String name, Object job, Map<String, Serializable> config, long period, boolean canRunConcurrently) {
        throw unsupported();
    }

    @Override
    public void addPeriodicJob(String name, Object job, Map<String, Serializable> config, long period, boolean canRunConcurrently,
                               boolean startImmediate) {
        throw unsupported();
    }

    @Override
    public void fireJob(Object job, Map<String, Serializable> config) {
        throw unsupported();
    }

    @Override
    public boolean fireJob(Object job, Map<String, Serializable> config, int times, long period) {
        throw unsupported();
    }

    @Override
    public void fireJobAt(String name, Object job, Map<String, Serializable> config, Date date) {
        throw unsupported();
    }

    @Override
    public boolean fireJobAt(String name, Object job, Map<String, Serializable> config, Date date, int times, long period) {
        throw unsupported();
    }

    @Override
    public void removeJob(String name) {
        throw unsupported();
    }
}
