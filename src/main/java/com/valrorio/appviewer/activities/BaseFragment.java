package com.valrorio.appviewer.activities;

import org.greenrobot.eventbus.EventBus;

/**
 * A screen of the main activity: it receives events on the bus while started, cancels its requests
 * when its view goes, and may handle back and set the toolbar title.
 */
public abstract class BaseFragment extends BaseFragment2 {
    protected boolean initialLoad = true;

    @Override
    public void onStart() {
        // EventBus rejects a subscriber without @Subscribe methods, so every subclass needs at
        // least one.
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Requests are cancelled before the view goes.
        cleanUp();
        super.onDestroyView();
    }

    protected void cleanUp() {
        cancelRequests();
    }

    protected void cancelRequests() {
        cancelRequest();
    }

    /**
     * This does nothing here; subclasses that send requests override it.
     */
    protected void cancelRequest() {
    }

    protected boolean hasToolbar() {
        return true;
    }

    /** Whether the toolbar offers search on this screen. */
    protected boolean isSearchEnabled() {
        return true;
    }

    protected boolean isTopLevel() {
        return false;
    }

    /** True when the fragment handled back itself. */
    protected boolean handleBack() {
        return false;
    }

    protected void setToolbarTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    protected void setTitle(String title) {
        setToolbarTitle(title);
    }
}
