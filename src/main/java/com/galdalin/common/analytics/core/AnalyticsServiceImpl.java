/*
 * Sends analytics events to Keen. The constructor builds a client, registers it, sets the default
 * project from the two keys and installs the host and plugin maps as global properties, so each
 * event carries them. Every add call wraps its data under eventInfo and submits the send to a new
 * single-thread executor, so the caller returns at once. Failures are logged at debug level and
 * never reach the caller.
 */
package com.galdalin.common.analytics.core;

import com.galdalin.common.analytics.bean.EventDetails;
import com.galdalin.common.analytics.bean.GlobalEventData;
import com.galdalin.common.analytics.util.AnalyticsUtil;

import io.keen.client.java.JavaKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsServiceImpl implements AnalyticsService {

    private static final Logger log = LoggerFactory.getLogger(AnalyticsServiceImpl.class);
    private final String projectKey;
    private final String writeKey;
    private final GlobalEventData globalData;

    private KeenClient keenClient;


    public AnalyticsServiceImpl(String projectKey, String writeKey, GlobalEventData globalData) {
        this.projectKey = projectKey;
        this.writeKey = writeKey;
        this.globalData = globalData;
        // The fields are assigned first because initializeKeenClient reads them, and the client
        // must exist before it is registered.
        keenClient = new JavaKeenClientBuilder().build();
        initializeKeenClient();
    }

    public KeenClient getKeenClient() {
        return keenClient;
    }

    @Override
    public void addEvent(EventDetails eventDetails) {
        postEvent(eventDetails);
    }

    @Override
    public void addEvent(String eventType, Map<String, Object> eventData) {
        postEvent(eventType, eventData);
    }

    @Override
    public void addEvents(Collection<EventDetails> eventDetailsList) {
        postEvents(eventDetailsList);
    }

    private void postEvent(final EventDetails eventDetails) {
        // A null event, or a null, empty or whitespace collection name, posts nothing.
        if (eventDetails != null && StringUtils.isNotBlank(eventDetails.getCollectionName())) {
            postEvent(eventDetails.getCollectionName(), eventDetails.getEventData());
        }
    }

    private void postEvent(final String eventType, final Map<String, Object> eventData) {
        try {

            ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The map is nested as it is, so a null eventData yields
                                // {eventInfo=null}.
                                final Map<String, Object> eventDataMap = AnalyticsUtil.buildEventDataMap(eventData);
                                AnalyticsClientCallback callback = new AnalyticsClientCallback(eventDataMap);
                                log.debug("Posting analytics with collection name : " + eventType);
                                // The null project falls back to the default project set in
                                // initializeKeenClient.
                                keenClient.addEventAsync(null, eventType, eventDataMap, null, callback);
                            } catch (Exception e) {
                                log.debug("Error while posting event", e);
                            }
                        }
                    });
            // Shutdown refuses further tasks but lets the submitted one finish, after which the
            // worker thread ends.
            executor.shutdown();
        } catch (Exception e) {
            log.debug("Error with executor service which is used for posting event", e);
        }
    }

    private void postEvents(final Collection<EventDetails> eventDetailsList) {
        // A null or empty collection posts nothing.
        if (eventDetailsList != null && eventDetailsList.size() > 0) {
            log.debug("Events count:" + eventDetailsList.size());
            try {
                ExecutorService executor = Executors.newSingleThreadExecutor();

                executor.submit(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Entries are sent in order on one worker thread; an exception
                                // from one entry ends the loop, so later entries are not sent.
                                eventDetailsList.forEach(eventDetails -> {
                                    // Uses the EventDetails overload, which leaves out eventInfo
                                    // when the entry's data is null or empty.
                                    Map<String, Object> eventDataMap = AnalyticsUtil.buildEventDataMap(eventDetails);
                                    AnalyticsClientCallback callback = new AnalyticsClientCallback(eventDataMap);
                                    log.debug("Posting analytics with collection name : " + eventDetails.getCollectionName());
                                    keenClient.addEventAsync(null, eventDetails.getCollectionName(), eventDataMap, null, callback);
                                });
                            }
                        });
                executor.shutdown();
            } catch (Exception e) {
                log.debug("Error while posting analytics data", e);
            }
        }
    }


    /**
     * Throwable is caught so that a failed setup never breaks construction; the service still
     * exists but may lack a project or global properties.
     */
    private void initializeKeenClient() {
        try {
            KeenClient.initialize(keenClient);
            log.debug("initialized client.");
            // The third argument is the read key, and it is left null here.
            KeenProject keenProject = new KeenProject(projectKey, writeKey, null);
            keenClient.setDefaultProject(keenProject);
            // The client adds these global properties, hostInfo and pluginInfo, to each event it
            // sends.
            keenClient.setGlobalProperties(AnalyticsUtil.buildGlobalProps(globalData));
        } catch (Throwable e) {
            log.debug("Error while initializing keen client", e);
        }
    }
}
