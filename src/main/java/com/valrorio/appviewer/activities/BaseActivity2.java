package com.valrorio.appviewer.activities;

import org.greenrobot.eventbus.EventBus;

/**
 * A BaseActivity whose subclass receives events on the bus while it is started.
 */
public class BaseActivity2 extends BaseActivity {

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
