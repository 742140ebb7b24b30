package com.valrorio.appviewer.events;

public abstract class AppEvent {

    /**
     * Hands this event to the default EventBus instance so subscribers for its class receive it.
     */
    public void post() {
        org.greenrobot.eventbus.EventBus.getDefault().post(this);
    }
}
