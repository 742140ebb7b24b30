/*
 * Adds a NearbyAppsRequest.Builder setter that takes the organization's EditorKey and uses its id
 * as the org id.
 */
package com.valrorio.appviewer.requests.nearby;

import com.valrorio.appviewer.requests.NearbyAppsRequest;
import com.valrorio.meridian.editor.EditorKey;

/**
 * NearbyAppsRequest.Builder keyed by the organization's EditorKey.
 */
public class NearbyAppsRequestBuilder extends NearbyAppsRequest.Builder {

    public NearbyAppsRequestBuilder setOrganizationKey(EditorKey organizationKey) {
        setOrgId(organizationKey.getId());
        return this;
    }
}
