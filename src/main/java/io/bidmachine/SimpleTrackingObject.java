/*
 * Identifies itself to the SDK's session tracker by a key and forwards event starts, finishes and
 * clears to that tracker. It supplies no tracking URLs and no event configuration, returning null
 * for both, so only session tracking applies. Each forwarding method fetches the tracker from
 * BidMachineImpl at call time and does nothing when it is null. The shorter overloads fill in null
 * or convert their input, then delegate to the fuller form.
 */
package io.bidmachine;

import io.bidmachine.protobuf.AdExtension;
import io.bidmachine.utils.BMError;

import java.util.List;
import java.util.UUID;

public class SimpleTrackingObject implements TrackingObject {

    /**
     * Passed as this object's identity on every tracker call; any Object is accepted, and the
     * second constructor does not reject null.
     */
    private final Object trackingKey;

    public SimpleTrackingObject() {
        // Defaults to a random UUID string, so each instance built this way gets its own key.
        this(UUID.randomUUID().toString());
    }

    public SimpleTrackingObject(Object trackingKey) {
        this.trackingKey = trackingKey;
    }

    @Override
    public Object getTrackingKey() {
        return trackingKey;
    }

    @Override
    public List<String> getTrackingUrls(TrackEventType event) {
        return null;
    }

    @Override
    public AdExtension.EventConfiguration getEventConfiguration() {
        return null;
    }

    @Override
    public void eventStart(TrackEventType event) {
        // Delegates with null event info.
        eventStart(event, null);
    }

    @Override
    public void eventStart(TrackEventType event, TrackEventInfo info) {
        SessionTracker sessionTracker = BidMachineImpl.get().getSessionTracker();
        if (sessionTracker != null) {
            sessionTracker.trackEventStart(this, event, info);
        }
    }

    @Override
    public void eventFinish(TrackEventType event,
                            AdsType placement,
                            AdResponse adResponse,
                            BMError error) {
        // Wraps a non-null AdResponse in EventData; a null response becomes null event data rather
        // than an empty wrapper.
        eventFinish(
            event,
            placement,
            adResponse != null ? new EventData(adResponse) : null,
            error
        );
    }

    @Override
    public void eventFinish(TrackEventType event,
                            AdsType placement,
                            EventData eventData,
                            BMError error) {
        SessionTracker sessionTracker = BidMachineImpl.get().getSessionTracker();
        if (sessionTracker != null) {
            // The tracker takes error before eventData, the reverse of this method's parameter
            // order.
            sessionTracker.trackEventFinish(
                this,
                event,
                placement,
                error,
                eventData
            );
        }
    }

    @Override
    public void clearEvent(TrackEventType event) {
        // Drops tracking for one event type on this object; clear below drops all of its trackers.
        SessionTracker sessionTracker = BidMachineImpl.get().getSessionTracker();
        if (sessionTracker != null) {
            sessionTracker.clearTrackingEvent(this, event);
        }
    }

    @Override
    public void clear() {
        SessionTracker sessionTracker = BidMachineImpl.get().getSessionTracker();
        if (sessionTracker != null) {
            sessionTracker.clearTrackers(this);
        }
    }
}
