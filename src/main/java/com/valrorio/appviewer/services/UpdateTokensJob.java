/*
 * Refreshes the signed-in user's session as a scheduled JobService. onStartJob reads the stored
 * refresh token and, if there is one, fetches a new UserSession asynchronously. The callback
 * either installs the new profile or, on a null result, clears the stored session, resets the
 * location sharing user when that feature is on and posts an inactive state event. jobParameters
 * is kept so the callback can call jobFinished once the request completes.
 */
package com.valrorio.appviewer.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.StateEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;

import net.openid.appauth.AuthorizationService;

public class UpdateTokensJob extends JobService {

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("UpdateTokensJob");

    private AuthorizationService authService;
    private JobParameters jobParameters;

    public UpdateTokensJob() {
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        logger.debug("onStartJob (%d)", params.getJobId());

        jobParameters = params;
        String currentRefresh = WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken();
        // Returning true below tells the scheduler the work goes on after onStartJob returns, so
        // the job stays held until jobFinished runs in the callback.
        if (!StringUtils.isNullOrEmpty(currentRefresh)) {
            //getting userSession
            UserSession.fetchSession(getApplicationContext(),
                    WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken(),
                    new MeridianRequest.Listener<UserSession>() {
                        @Override
                        public void onResponse(UserSession result) {
                            handleSession(result);
                        }

                        private void handleSession(UserSession result) {
                            // A null session is treated as sign-out. The stored session is
                            // cleared, and the friends user is reset only when the current app has
                            // location sharing enabled.
                            if (result == null) {
                                WhitelabelPrefsManager.getInstance().clearUserSession();
                                if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()) {
                                    WhitelabelPrefsManager.getInstance().setFriendsUser(null);
                                    LocationSharing.shared().setCurrentUser(null);
                                }
                                StateEvent.inactive().post();
                            } else {
                                // The server may return no refresh token. The stored one is copied
                                // in before setUserProfile, so the next run still has a token to
                                // use.
                                if (StringUtils.isNullOrEmpty(result.getRefreshToken()))
                                    result.setRefreshToken(WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken());
                                MeridianApplication.setUserProfile(result);
                            }
                            // Passing false tells the scheduler not to retry, after either
                            // outcome.
                            jobFinished(jobParameters, false);
                        }
                    });
            return true;
        } else {
            logger.debug("null refresh token (%s)", WhitelabelPrefsManager.getInstance().getUserSession());
            // With no refresh token there is nothing to refresh, so the job ends at once and
            // onStartJob returns false.
            jobFinished(jobParameters, false);
        }

        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Any authorization service held is released first. Returning false means a stopped job is
        // not rescheduled.
        if (authService != null) {
            authService.dispose();
        }
        return false;
    }
}
