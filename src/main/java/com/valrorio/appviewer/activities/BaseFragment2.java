/*
 * Abstract fragment base that drives the toolbar and app-wide UI state by posting events at
 * lifecycle points. Each subclass must supply a toolbar event, and may override hooks for screen
 * name, search mode, full screen, toolbar visibility and location need. onResume posts the toolbar
 * event and then a flag event chosen by full-screen and search mode. onDetach first runs the
 * beforeDetach hook, and onDestroy passes the fragment to a leak watcher when one is available.
 */
package com.valrorio.appviewer.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BooleanFlagEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ReloadEvent;
import com.valrorio.appviewer.events.TextEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.squareup.leakcanary.RefWatcher;

public abstract class BaseFragment2 extends Fragment {
    protected final WhitelabelLogger logger = WhitelabelLogger.getLogger(getClass().getSimpleName()).withFeature(WhitelabelLogger.Feature.UI);
    protected boolean enabled = true;

    protected abstract ChangeToolbarEvent getToolbarEvent();

    protected String getScreenName() {
        return getClass().getSimpleName();
    }

    protected boolean isSearchMode() {
        return false;
    }

    protected boolean isFullScreen() {
        return false;
    }

    protected boolean shouldShowToolbar() {
        return true;
    }

    protected boolean isLocationRequired() {
        return false;
    }

    protected void postTitle(String title) {
        TextEvent.of(title).post();
    }

    @Override
    public void onDetach() {
        // Called before super.onDetach, while the fragment is still attached.
        beforeDetach();
        super.onDetach();
    }

    protected void beforeDetach() {
        // By default a toggle-off event is posted on detach; subclasses may override this to post
        // something else.
        ToggleEvent.off().post();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The watcher may be absent, and the fragment is only registered with LeakCanary when
            // one is returned.
            RefWatcher refWatcher = MeridianApplication.getRefWatcher(activity);
            if (refWatcher != null) {
                refWatcher.watch(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null toolbar event skips posting, so the toolbar is not changed by this fragment.
        if (getToolbarEvent()!=null) {
            getToolbarEvent().post();
        }

        if (!isFullScreen()) {
            // With the default hooks, which are not search mode and not full screen, a
            // non-full-screen fragment posts of(false) followed by a reload event. A full-screen
            // fragment instead posts ofFlagged(true) and posts no reload.
            BooleanFlagEvent.of(isSearchMode()).post();
            ReloadEvent.create().post();
        } else {
            BooleanFlagEvent.ofFlagged(!isSearchMode()).post();
        }
    }
}
