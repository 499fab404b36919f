/*
 * Host stand-in: Sling's job manager (org.apache.sling.event.jobs.JobManager), not Sling's code, which
 * needs a full OSGi runtime. Jobs are kept in memory and processed one at a time, in the order they
 * were added, by the JobExecutor or JobConsumer service whose job.topics names their topic (exactly,
 * or by "a/*" for one level below, "a/**" for any level); a job whose topic no service has stays
 * QUEUED until one is registered. Job states as Sling defines them, on one queue without retries:
 * QUEUED, ACTIVE, then SUCCEEDED (OK, succeeded), GIVEN_UP (FAILED, failed, or an exception) or
 * ERROR (CANCEL, cancelled); an executor's result message is the job's result message. As Sling does,
 * a job that ends is also kept as a history node with its topic and properties: a SUCCEEDED one under
 * /var/eventing/jobs/finished, any other under /var/eventing/jobs/cancelled, in a folder per topic (its
 * slashes as dots), below it by date.
 */
package host;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobBuilder;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.Queue;
import org.apache.sling.event.jobs.ScheduledJobInfo;
import org.apache.sling.event.jobs.Statistics;
import org.apache.sling.event.jobs.TopicStatistics;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HostJobManager implements JobManager {

    private static final Logger log = LoggerFactory.getLogger(HostJobManager.class);
    private static final String QUEUE = "host";

    private final Host host;
    private final BundleContext context;
    private final Map<String, HostJob> jobs = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private final ExecutorService executor;

    HostJobManager(Host host) throws InvalidSyntaxException {
        this.host = host;
        this.context = host.bundleContext();
        this.executor = Executors.newSingleThreadExecutor(host.threads("host-jobs"));
        context.addServiceListener(event -> {
            if (event.getType() == ServiceEvent.REGISTERED) {
                findJobs(QueryType.QUEUED, null, -1).forEach(job -> executor.submit(() -> process((HostJob) job)));
            }
        }, "(|(objectClass=" + JobConsumer.class.getName() + ")(objectClass=" + JobExecutor.class.getName() + "))");
    }

    void shutdown() {
        executor.shutdownNow();
    }

    @Override
    public Job addJob(String topic, Map<String, Object> properties) {
        // Sling's addJob returns null for a null or invalid topic; here any topic, null included,
        // is taken and queued.
        HostJob job = new HostJob(topic, properties);
        jobs.put(job.id, job);
        executor.submit(() -> process(job));
        return job;
    }

    @Override
    public JobBuilder createJob(String topic) {
        Map<String, Object> properties = new HashMap<>();
        return new JobBuilder() {
            @Override
            public JobBuilder properties(Map<String, Object> props) {
                if (props != null) {
                    properties.putAll(props);
                }
                return this;
            }

            @Override
            public Job add() {
                return addJob(topic, properties);
            }

            @Override
            public Job add(List<String> errors) {
                // The error list is ignored and never filled; Sling's JobBuilder adds its
                // validation errors to it and then returns null instead of a job.
                return add();
            }

            @Override
            public ScheduleBuilder schedule() {
                // Sling returns a ScheduleBuilder here for jobs added at a time or period; this
                // builder throws instead.
                throw new UnsupportedOperationException("Scheduled jobs are not part of the host stand-in");
            }
        };
    }

    @Override
    public Job getJobById(String jobId) {
        return jobs.get(jobId);
    }

    /** Jobs of this kind and topic (null: any topic) that have all properties of one of the templates (none: any). */
    @Override
    public Collection<Job> findJobs(QueryType type, String topic, long limit, Map<String, Object>... templates) {
        List<Job> found = new ArrayList<>();
        List<HostJob> all;
        synchronized (jobs) {
            all = new ArrayList<>(jobs.values());
        }
        for (HostJob job : all) {
            if ((topic == null || topic.equals(job.topic)) && states(type).contains(job.state) && matches(job, templates)
                    && (limit < 1 || found.size() < limit)) {
                found.add(job);
            }
        }
        return found;
    }

    private static Set<Job.JobState> states(QueryType type) {
        switch (type) {
            case ALL:
                return EnumSet.allOf(Job.JobState.class);
            case HISTORY:
                return EnumSet.complementOf(EnumSet.of(Job.JobState.QUEUED, Job.JobState.ACTIVE));
            case CANCELLED:
                return EnumSet.complementOf(EnumSet.of(Job.JobState.QUEUED, Job.JobState.ACTIVE, Job.JobState.SUCCEEDED));
            default:
                return EnumSet.of(Job.JobState.valueOf(type.name()));
        }
    }

    private static boolean matches(HostJob job, Map<String, Object>[] templates) {
        if (templates == null || templates.length == 0) {
            return true;
        }
        for (Map<String, Object> template : templates) {
            boolean all = true;
            for (Map.Entry<String, Object> entry : template.entrySet()) {
                all &= entry.getValue() != null && entry.getValue().equals(job.properties.get(entry.getKey()));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private Object consumer(String topic) {
        for (Class<?> type : new Class<?>[] {JobExecutor.class, JobConsumer.class}) {
            try {
                ServiceReference<?>[] refs = context.getServiceReferences(type.getName(), null);
                for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
                    Object topics = ref.getProperty(JobConsumer.PROPERTY_TOPICS);
                    for (String t : topics instanceof String[] ? (String[]) topics
                            : topics == null ? new String[0] : new String[] {topics.toString()}) {
                        String prefix = t.substring(0, t.lastIndexOf('/') + 1);
                        if (t.equals(topic) || t.endsWith("/**") && topic.startsWith(prefix)
                                || t.endsWith("/*") && topic.startsWith(prefix) && topic.indexOf('/', prefix.length()) < 0) {
                            return context.getService(ref);
                        }
                    }
                }
            } catch (InvalidSyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private void process(HostJob job) {
        Object consumer;
        synchronized (job) {
            consumer = job.state == Job.JobState.QUEUED ? consumer(job.topic) : null;
            if (consumer == null) {
                return;
            }
            job.state = Job.JobState.ACTIVE;
            job.started = Calendar.getInstance();
        }
        try {
            if (consumer instanceof JobExecutor) {
                finish(job, ((JobExecutor) consumer).process(job, new Context(job)));
            } else {
                JobConsumer.JobResult result = ((JobConsumer) consumer).process(job);
                // JobResult.ASYNC lands here as ERROR at once; in Sling it leaves the job active
                // until the consumer's asynchronous handler reports its outcome.
                finish(job, result == JobConsumer.JobResult.OK ? Job.JobState.SUCCEEDED
                        : result == JobConsumer.JobResult.FAILED ? Job.JobState.GIVEN_UP : Job.JobState.ERROR, null);
            }
        } catch (Throwable e) {
            log.error("Job {} on {} failed", job.id, job.topic, e);
            finish(job, Job.JobState.GIVEN_UP, String.valueOf(e));
        }
    }

    private void finish(HostJob job, JobExecutionResult result) {
        // A JobExecutor that returns null means asynchronous processing in Sling, which keeps the
        // job ACTIVE until asyncProcessingFinished; here the job ends as ERROR straight away.
        if (result == null) {
            finish(job, Job.JobState.ERROR, "Asynchronous jobs are not part of the host stand-in");
        } else {
            finish(job, result.succeeded() ? Job.JobState.SUCCEEDED : result.cancelled() ? Job.JobState.ERROR
                    : Job.JobState.GIVEN_UP, result.getMessage());
        }
    }

    private void finish(HostJob job, Job.JobState state, String message) {
        synchronized (job) {
            job.resultMessage = message;
            job.finished = Calendar.getInstance();
            job.state = state;
        }
        String path = String.format("/var/eventing/jobs/%s/%s/%tY/%<tm/%<td/%s", state == Job.JobState.SUCCEEDED ? "finished" : "cancelled",
                job.topic.replace('/', '.'), job.finished, job.id);
        Map<String, Object> history = new HashMap<>(job.properties);
        history.values().removeIf(java.util.Objects::isNull);
        history.put("event.job.topic", job.topic);
        try (ResourceResolver resolver = host.newResolver()) {
            ResourceUtil.getOrCreateResource(resolver, path, history, null, true);
        } catch (Exception e) {
            log.warn("No history node for job {} on {}", job.id, job.topic, e);
        }
    }

    /** What a JobExecutor is given: its progress log and the builder of its result. */
    private final class Context implements JobExecutionContext {
        private final HostJob job;

        Context(HostJob job) {
            this.job = job;
        }

        @Override
        public void asyncProcessingFinished(JobExecutionResult result) {
            finish(job, result);
        }

        @Override
        public boolean isStopped() {
            // Always false, since no job can be stopped here; in Sling it turns true once the job
            // is stopped, so an executor's stop check never fires in this stub.
            return false;
        }

        /**
         * The progress calls below record nothing, unlike Sling, which keeps steps and ETA; so
         * getProgressStepCount and getFinishedProgressStep stay -1 and getProgressETA stays null.
         */
        @Override
        public void initProgress(int steps, long eta) {
        }

        @Override
        public void incrementProgressCount(int steps) {
        }

        @Override
        public void updateProgress(long eta) {
        }

        @Override
        public void log(String message, Object... args) {
            job.progressLog.add(MessageFormat.format(message, args));
        }

        @Override
        public ResultBuilder result() {
            return new ResultBuilder() {
                private String message;

                @Override
                public ResultBuilder message(String text) {
                    message = text;
                    return this;
                }

                @Override
                public JobExecutionResult succeeded() {
                    return result(true, false, false);
                }

                @Override
                public JobExecutionResult failed() {
                    return result(false, false, true);
                }

                @Override
                public JobExecutionResult failed(long retryDelayInMs) {
                    // The retry delay is dropped and the job is simply given up; Sling would
                    // schedule the retry after that delay.
                    return failed();
                }

                @Override
                public JobExecutionResult cancelled() {
                    return result(false, true, false);
                }

                private JobExecutionResult result(boolean succeeded, boolean cancelled, boolean failed) {
                    String text = message;
                    return new JobExecutionResult() {
                        @Override
                        public boolean succeeded() {
                            return succeeded;
                        }

                        @Override
                        public boolean cancelled() {
                            return cancelled;
                        }

                        @Override
                        public boolean failed() {
                            return failed;
                        }

                        @Override
                        public String getMessage() {
                            return text;
                        }

                        @Override
                        public Long getRetryDelayInMs() {
                            return null;
                        }
                    };
                }
            };
        }
    }

    private static final class HostJob implements Job {
        final String id = UUID.randomUUID().toString();
        final String topic;
        final Map<String, Object> properties;
        final Calendar created = Calendar.getInstance();
        final List<String> progressLog = Collections.synchronizedList(new ArrayList<>());
        volatile JobState state = JobState.QUEUED;
        volatile Calendar started;
        volatile Calendar finished;
        volatile String resultMessage;

        HostJob(String topic, Map<String, Object> properties) {
            this.topic = topic;
            this.properties = Collections.unmodifiableMap(new HashMap<>(properties == null ? Collections.emptyMap() : properties));
        }

        @Override
        public String getTopic() {
            return topic;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Object getProperty(String name) {
            return properties.get(name);
        }

        @Override
        public Set<String> getPropertyNames() {
            return properties.keySet();
        }

        @Override
        public <T> T getProperty(String name, Class<T> type) {
            return new ValueMapDecorator(properties).get(name, type);
        }

        @Override
        public <T> T getProperty(String name, T defaultValue) {
            return new ValueMapDecorator(properties).get(name, defaultValue);
        }

        @Override
        public int getRetryCount() {
            // Retry counts are fixed at 0, where Sling reports how often the job was retried and
            // its allowed number of retries.
            return 0;
        }

        @Override
        public int getNumberOfRetries() {
            return 0;
        }

        @Override
        public String getQueueName() {
            return QUEUE;
        }

        /**
         * Sling gives Sling instance ids for the target and creating instance; here both are the
         * queue name "host".
         */
        @Override
        public String getTargetInstance() {
            return QUEUE;
        }

        @Override
        public Calendar getProcessingStarted() {
            return started;
        }

        @Override
        public Calendar getCreated() {
            return created;
        }

        @Override
        public String getCreatedInstance() {
            return QUEUE;
        }

        @Override
        public JobState getJobState() {
            return state;
        }

        @Override
        public Calendar getFinishedDate() {
            return finished;
        }

        @Override
        public String getResultMessage() {
            return resultMessage;
        }

        @Override
        public String[] getProgressLog() {
            return progressLog.toArray(new String[0]);
        }

        @Override
        public int getProgressStepCount() {
            return -1;
        }

        @Override
        public int getFinishedProgressStep() {
            return -1;
        }

        @Override
        public Calendar getProgressETA() {
            return null;
        }
    }

    // ------------------------------------------------------------------ not used by the bundle

    private static UnsupportedOperationException unsupported() {
        // Every method below throws this, where Sling's job manager answers or acts (statistics,
        // queues, removing, stopping and retrying jobs, scheduled jobs).
        return new UnsupportedOperationException("Not part of the host stand-in's job manager");
    }

    @Override
    public Statistics getStatistics() {
        throw unsupported();
    }

    @Override
    public Iterable<TopicStatistics> getTopicStatistics() {
        throw unsupported();
    }

    @Override
    public Queue getQueue(String name) {
        throw unsupported();
    }

    @Override
    public Iterable<Queue> getQueues() {
        throw unsupported();
    }

    @Override
    public boolean removeJobById(String jobId) {
        throw unsupported();
    }

    @Override
    public Job getJob(String topic, Map<String, Object> template) {
        throw unsupported();
    }

    @Override
    public void stopJobById(String jobId) {
        throw unsupported();
    }

    @Override
    public Job retryJobById(String jobId) {
        throw unsupported();
    }

    @Override
    public Collection<ScheduledJobInfo> getScheduledJobs() {
        throw unsupported();
    }

    @Override
    public Collection<ScheduledJobInfo> getScheduledJobs(String topic, long limit, Map<String, Object>... templates) {
        throw unsupported();
    }
}
