/*
 * Builds a plain-text diagnostics report for the HockeyApp crash listener and sets two of the
 * library's options. getDescription appends a header, version and SDK settings from the shared
 * Meridian instance. When a current app can be loaded, it then appends that app's location,
 * organization, maps and facilities. The only state is the Context given at construction. If any
 * Throwable is thrown while the values are read, the report stops at that point and the exception
 * message is appended, so a partial report is still returned.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppInfo;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Organization;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.maps.MapInfo;

import java.util.List;

import net.hockeyapp.android.CrashManagerListener;

public class AppDebugInfo extends CrashManagerListener {

    /**
     * Held for the listener's lifetime and used only to read the application label through the
     * package manager.
     */
    private Context context;

    public AppDebugInfo( Context context ) {
        this.context = context;
    }

    /**
     * Returning false keeps the default uncaught-exception handler being called after the
     * library's own handling.
     */
    @Override
    public boolean ignoreDefaultHandler() {
        return false;
    }

    /**
     * Asks the library to attach its device data alongside the description.
     */
    @Override
    public boolean includeDeviceData() {
        return true;
    }

    /**
     * Sections are separated by blank lines. The last field of the location block and of the
     * organization block gets its newline from the shared append after each if/else.
     */
    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("Meridian Application Info\n");
        sb.append("-------------------------\n\n");
        try {
            // The whitelabel version name and its numeric code are fixed literals here, not read
            // from the package.
            sb.append("Whitelabel version: ").append("5.2.1")
                    .append(" (").append(502100).append(")\n");
            sb.append("SDK version: ").append(Meridian.getShared().getSDKVersion()).append("\n");
            sb.append("App Name: ").append(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .append("\n\n").append("\n");

            sb.append("SDK\n");
            sb.append("Editor Token: ");
            String editorToken = Meridian.getShared().getEditorToken();
            // Only a slice near the end of the token is shown. substring(length-7, length-1) keeps
            // six characters and drops the last one, so a 20-character token shows indexes 13
            // through 18 after "...". A null token prints "null".
            sb.append(editorToken != null ? "..." + editorToken.substring(editorToken.length() - 7, editorToken.length() - 1) : "null").append("\n");
            sb.append("API Base Url: ").append(Meridian.getShared().getAPIBaseUri()).append("\n");
            sb.append("Tags Base Url: ").append(Meridian.getShared().getTagsBaseUri()).append("\n");
            sb.append("AppMaker Enabled: ").append(Meridian.getShared().appMakerEnabled()).append("\n");
            sb.append("Campaigns Enabled: ").append(Meridian.getShared().campaignsEnabled()).append("\n");
            sb.append("Show Blue Dot: ").append(Meridian.getShared().showBlueDot()).append("\n");
            sb.append("Show Compass: ").append(Meridian.getShared().showCompass()).append("\n");
            sb.append("Show Maps: ").append(Meridian.getShared().showMaps()).append("\n");
            sb.append("Show Tags: ").append(Meridian.getShared().showTags()).append("\n");
            sb.append("\n");


            // The location, organization, maps and facilities sections appear only when
            // loadCurrentApp(false) returns an app. After that check, each section fetches the app
            // again through getCurrentApp().
            if ( MeridianApplication.loadCurrentApp(false) != null ) {
                sb.append("Location Info\n");
                AppInfo appInfo = MeridianApplication.getCurrentApp().getAppInfo();
                if ( appInfo != null ) {
                    sb.append("Location Id: ").append(appInfo.getKey().getId()).append("\n");
                    sb.append("Location Name: ").append(appInfo.getName()).append("\n");
                    sb.append("Published: ").append(appInfo.isPublished()).append("\n");
                    sb.append("Locked: ").append(appInfo.isLocked()).append("\n");
                    sb.append("Incomplete: ").append(appInfo.isIncomplete()).append("\n");
                    sb.append("Location Sharing Enabled: ").append(appInfo.isLocationSharingEnabled());
                } else {
                    sb.append("appinfo is null");
                }
                sb.append("\n");

                sb.append("\n");

                sb.append("Organization Info\n");
                Organization organization = MeridianApplication.getCurrentApp().getOrganization();
                if ( organization != null ) {
                    sb.append("Org id: ").append(organization.getId()).append("\n");
                    sb.append("Org name: ").append(organization.getName()).append("\n");
                    sb.append("Account enabled: ").append(organization.hasLoginUrl()).append("\n");
                    sb.append("Location Sharing enabled: ").append(organization.isLocationSharingEnabled());
                } else {
                    sb.append("organization is null");
                }
                sb.append("\n");

                sb.append("\n");
                sb.append("Maps\n");
                List<MapInfo> maps = MeridianApplication.getCurrentApp().getMaps();
                // Null and empty lists are reported differently ("maps is null" versus "maps is
                // empty"), and facilities follow the same pattern.
                if (maps != null && !maps.isEmpty()) {
                    for (MapInfo map : maps) {
                        sb.append("Map ").append(map.getKey().getId()).append(" - ").append(map.getName()).append("\n");
                        // A map without a group key prints "null" for the group id instead of
                        // dereferencing the key.
                        sb.append("Group ").append((map.getGroupKey() != null ? map.getGroupKey().getId() : "null")).append(" - ").append(map.getGroupName()).append("\n");
                        sb.append("Default: ").append(map.isDefaultMap()).append("\n");
                        sb.append("Invalid: ").append(map.isInvalid()).append("\n");
                        sb.append("Outdoor: ").append(map.isOutdoor()).append("\n");
                    }
                } else {
                    sb.append("maps is ").append((maps == null ? "null" : "empty")).append("\n");
                }

                sb.append("\n");
                    sb.append("Facilities\n");
                List<Facility> facilities = MeridianApplication.getCurrentApp().getFacilities();
                if (facilities != null && !facilities.isEmpty()) {
                    for (Facility facility : facilities) {
                        sb.append("Facility: ").append(facility.getName()).append("\n");
                    }
                } else {
                    sb.append("facilities is ").append((facilities == null ? "null" : "empty")).append("\n");
                }
            }
        } catch ( Throwable e ) {
            // Everything appended so far is kept. The exception message follows on its own line,
            // or "null" if the exception has none.
            sb.append("\n");
            sb.append(e.getMessage()).append("\n");
        }
        return sb.toString();
    }
}
