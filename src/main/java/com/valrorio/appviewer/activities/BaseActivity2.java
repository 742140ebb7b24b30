package com.valrorio.appviewer.activities;

import org.greenrobot.eventbus.EventBus;

/**
 * A BaseActivity whose subclass receives events on the bus while it is started.
 */
public class BaseActivity2 extends BaseActivity {

    @Override
    protected void onStart() {
        // Registered first, so that what the screens post while they start is heard.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Unregistering while stopped means posted events reach only started screens.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
