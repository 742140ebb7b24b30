/*
 * Base class whose post() publishes the event on EventBus's default instance.
 */
package com.valrorio.appviewer.events;

import org.greenrobot.eventbus.EventBus;

public abstract class AppEvent {

    public void post() {
        EventBus.getDefault().post(this);
    }
}
