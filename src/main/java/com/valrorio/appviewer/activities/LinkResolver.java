/*
 * Fills in a page's links with data from follow-up requests once the page itself arrives.
 * onResponse stores the page on the fragment, then resolveLinks sorts the links into placemark ids
 * and page ids, sends a PlacemarksRequest and a PagesRequest for whichever list is non-empty, and
 * copies matching results back onto the links. The two pending id lists are shared state. Each
 * callback clears its own list on success or on error and then calls postPageIfResolved, which
 * posts the fragment's PageRequestEvent only when both lists are empty, so the event fires once,
 * after the last outstanding request finishes.
 */
package com.valrorio.appviewer.activities;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.requests.PlacemarksRequest;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class LinkResolver implements MeridianRequest.Listener<Page> {
    final PageDetailFragment fragment;
    /**
     * Ids taken from placemark links that are still waiting on the placemark request; emptied in
     * either callback and checked together with pendingPageIds to decide when the page is
     * complete.
     */
    List<String> pendingPlacemarkIds;
    List<String> pendingPageIds;

    LinkResolver(PageDetailFragment fragment) {
        this.fragment = fragment;
        // Collections.synchronizedList makes each single add, clear and isEmpty call on these
        // lists synchronized.
        this.pendingPlacemarkIds = Collections.synchronizedList(new ArrayList<String>());
        this.pendingPageIds = Collections.synchronizedList(new ArrayList<String>());
    }

    @Override
    public void onResponse(Page page) {
        fragment.page = page;
        resolveLinks();
    }

    private void resolveLinks() {
        // A page with no links goes straight to postPageIfResolved; on a fresh resolver both lists
        // are empty, so the event is posted at once.
        if (fragment.page.getLinks().isEmpty()) {
            postPageIfResolved();
            return;
        }
        for (Link link : fragment.page.getLinks()) {
            // A link lands in at most one list; links of neither kind are left as they are and
            // never requested.
            if (isPlacemarkLink(link)) {
                pendingPlacemarkIds.add(placemarkIdOf(link));
            } else if (isPageLink(link)) {
                pendingPageIds.add(pageIdOf(link));
            }
        }
        // Links existed but none were placemark or page links, so there is nothing to wait for.
        if(pendingPageIds.isEmpty() && pendingPlacemarkIds.isEmpty()) {
            postPageIfResolved();
            return;
        }

        // Both requests may be in flight together; whichever finishes second sees both lists empty
        // and triggers the post.
        if (!pendingPlacemarkIds.isEmpty()) {
            new PlacemarksRequest.Builder()
                    .setEditorKey(MeridianApplication.getCurrentEditorKey())
                    .setPlacemarkIds(pendingPlacemarkIds)
                    .setContext(fragment.getContext())
                    .setListener(new MeridianRequest.Listener<List<Placemark>>() {
                        @Override
                        public void onResponse(List<Placemark> placemarks) {
                            // Matches each placemark link against the response by id; links
                            // without a match keep their existing fields.
                            for (Link link : fragment.page.getLinks()) {
                                if (!isPlacemarkLink(link)) {
                                    continue;
                                }
                                String referencePlacemarkId = placemarkIdOf(link);
                                for (Placemark placemark : placemarks) {
                                    if (placemark.getKey().getId().equals(referencePlacemarkId)) {
                                        link.setId(placemark.getKey().getId());
                                        link.setMapKey(placemark.getKey().getParent());
                                        link.setName(placemark.getName());
                                        // A matched link becomes SHOW_ON_MAP, with the map key
                                        // taken from the placemark key's parent and a
                                        // WhitelabelPlacemark wrapping the result.
                                        link.setKind(Link.Kind.SHOW_ON_MAP);
                                        link.setPlacemark(new WhitelabelPlacemark(placemark));
                                        break;
                                    }
                                }
                            }
                            pendingPlacemarkIds.clear();
                            postPageIfResolved();
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable exception) {
                            fragment.logger.debug("Error getting the placemarks", exception);
                            // The list is still cleared on error, so a failed lookup leaves those
                            // links unresolved but still lets the page be shown.
                            pendingPlacemarkIds.clear();
                            postPageIfResolved();
                        }
                    })
                    .build().sendRequest();
        }
        if (!pendingPageIds.isEmpty()) {
            new PagesRequest.Builder()
                    .setEditorKey(MeridianApplication.getCurrentEditorKey())
                    .setPageIds(pendingPageIds.toArray(new String[0]))
                    .setContext(fragment.getContext())
                    .setListener(new MeridianRequest.Listener<List<Page>>() {
                        @Override
                        public void onResponse(List<Page> pages) {
                            for (Link link : fragment.page.getLinks()) {
                                if (!isPageLink(link)) {
                                    continue;
                                }
                                String referencePageId = pageIdOf(link);
                                for (Page page : pages) {
                                    if (page.getId().equals(referencePageId)) {
                                        link.setId(page.getId());
                                        link.setName(page.getName());
                                        link.setPageType(page.getType());
                                        link.setUrl(page.getUrl());
                                        // A matched link becomes a PAGE link carrying the target
                                        // page's type, URL, mode and login requirement.
                                        link.setKind(Link.Kind.PAGE);
                                        link.setMode(page.getMode());
                                        link.setRequiresLogin(page.isRequiresLogin());
                                        break;
                                    }
                                }
                            }
                            pendingPageIds.clear();
                            postPageIfResolved();
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable exception) {
                            fragment.logger.debug("Error getting the placemarks", exception);
                            pendingPageIds.clear();
                            postPageIfResolved();
                        }
                    })
                    .build().sendRequest();
        }
    }

    private boolean isPlacemarkLink(Link link) {
        // A placemark link needs an empty getName() and a URL starting with "placemark/". A null
        // URL would throw here.
        return Strings.isNullOrEmpty(link.getName()) && link.getUrl().startsWith("placemark/");
    }

    /**
     * Called from the empty-link paths and from every callback; it does nothing while either
     * request is still pending.
     */
    final void postPageIfResolved() {
        if (pendingPlacemarkIds.isEmpty() && pendingPageIds.isEmpty()) {
            fragment.new PageRequestEvent().post();
        }
    }

    final boolean isPageLink(Link link) {
        // Only the prefix is checked here, unlike isPlacemarkLink, which also requires an empty
        // name.
        return link.getUrl().startsWith("page/");
    }

    final String placemarkIdOf(Link link) {
        // Takes everything after the first "placemark/": for "placemark/abc123", indexOf gives 0,
        // plus the 10-character prefix, so substring(10) yields "abc123".
        return link.getUrl().substring(link.getUrl().indexOf("placemark/") + "placemark/".length());
    }

    final String pageIdOf(Link link) {
        // Works like placemarkIdOf with the 5-character "page/" prefix: "page/p42" yields
        // substring(5), which is "p42".
        return link.getUrl().substring(link.getUrl().indexOf("page/") + "page/".length());
    }
}
