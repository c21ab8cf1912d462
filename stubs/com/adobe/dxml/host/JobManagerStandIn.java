/*
 * All three Sling job interfaces are answered by proxies that share one queue. Each createJob call
 * makes a builder that keeps its own property map, and add freezes that map into a queued Job,
 * which runQueuedJobs later drains.
 */
package com.adobe.dxml.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobBuilder;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.apache.sling.event.jobs.consumer.JobConsumer.JobResult;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for Sling's job manager, which needs a whole Sling instance. It serves only the calls
 * the bundle makes: createJob(topic).properties(map).add() queues a job, whose getTopic() and
 * getProperty(name, type) answer from it. runQueuedJobs then does the host's part: it hands each
 * queued job to the JobConsumer registered for its topic (job.topics) and reports the results.
 * Any other method throws UnsupportedOperationException.
 */
public class JobManagerStandIn {

    private final Queue<Job> queued = new ArrayDeque<>();

    public JobManager asJobManager() {
        return proxy(JobManager.class, (jobManager, method, args) -> {
            if (!"createJob".equals(method.getName())) {
                throw new UnsupportedOperationException(method.toString());
            }
            return jobBuilder((String) args[0]);
        });
    }

    @SuppressWarnings("unchecked")
    private JobBuilder jobBuilder(String topic) {
        Map<String, Object> properties = new HashMap<>();
        return proxy(JobBuilder.class, (builder, method, args) -> {
            if ("properties".equals(method.getName())) {
                properties.putAll((Map<String, Object>) args[0]);
                return builder;
            }
            if (!"add".equals(method.getName()) || args != null) {
                throw new UnsupportedOperationException(method.toString());
            }
            Job job = job(topic, properties);
            queued.add(job);
            return job;
        });
    }

    private static Job job(String topic, Map<String, Object> properties) {
        return proxy(Job.class, (job, method, args) -> {
            if ("getTopic".equals(method.getName())) {
                return topic;
            }
            if (!"getProperty".equals(method.getName()) || !Arrays.asList(method.getParameterTypes()).equals(Arrays.asList(String.class, Class.class))) {
                throw new UnsupportedOperationException(method.toString());
            }
            return ((Class<?>) args[1]).cast(properties.get(args[0]));
        });
    }

    /**
     * Runs every queued job through the consumers registered for its topic.
     *
     * @return the consumers' results, in the order the jobs were queued
     */
    public List<JobResult> runQueuedJobs(BundleContext bundleContext) throws InvalidSyntaxException {
        List<JobResult> results = new ArrayList<>();
        for (Job job = queued.poll(); job != null; job = queued.poll()) {
            for (ServiceReference<JobConsumer> consumer : bundleContext.getServiceReferences(JobConsumer.class, null)) {
                String[] topics = PropertiesUtil.toStringArray(consumer.getProperty(JobConsumer.PROPERTY_TOPICS));
                if (topics != null && Arrays.asList(topics).contains(job.getTopic())) {
                    results.add(bundleContext.getService(consumer).process(job));
                }
            }
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler calls) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() != Object.class) {
                return calls.invoke(proxy, method, args);
            }
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return type.getSimpleName() + " stand-in";
            }
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
