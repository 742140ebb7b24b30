/*
 * Converts page JSON into Page objects carrying display settings, one merged list of links and
 * placemarks, slides and tabs, with Tab and Section as nested parsers. fromJsonArray calls
 * fromJson on each element. fromJson requires id and name, logs and skips unknown type or mode
 * names, and drops list entries that lack a URL or a page link. After parsing, getMapLinks and
 * getNonMapLinks split the stored links by kind, and the first also checks whether maps are
 * enabled for the current app.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.lists.ListUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page implements Serializable {
    private final static WhitelabelLogger LOG = WhitelabelLogger.getLogger("Page");

    private String id;
    private Type type;
    private Link.Mode mode;
    private String name;
    private String style;
    private String layout;
    private String description;
    private String url;
    private String imageUrl;
    private String sortBy;
    private String email;
    private String phone;
    private boolean requiresLogin;
    private List<Section> sections;
    private List<Link> links;
    private List<Slide> slides;
    private List<Tab> tabs;

    private Page() {}


    /**
     * id and name are read with getString, so a page missing either one throws JSONException.
     * Other keys are optional and leave their fields null or at a default.
     */
    public static Page fromJson(JSONObject pageJSON) throws JSONException {
        LOG.debug("Page JSON: %s", pageJSON);
        Page page = new Page();
        String temp;
        page.setId(pageJSON.getString("id"));
        try {
            if (pageJSON.has("type")) {
                // Locale.ENGLISH keeps upper-casing independent of the device locale; in a Turkish
                // locale "list" would become "LİST" and miss the enum. For example "event_list"
                // becomes EVENT_LIST. A name with no matching constant makes valueOf throw
                // IllegalArgumentException, which is logged and leaves type null.
                temp = pageJSON.getString("type").toUpperCase(Locale.ENGLISH);
                page.setType(Type.valueOf(temp));
            }
        } catch (IllegalArgumentException e) {
            LOG.warn("Error reading page type", e);
        }

        page.setName(pageJSON.getString("name"));
        if (!Strings.isNullOrEmpty(pageJSON.optString("description"))) {
            temp = pageJSON.getString("description");
            page.setDescription(temp);
        }
        if (pageJSON.has("url")) {
            page.setUrl(pageJSON.getString("url"));
        }

        try {
            // Uses the same conversion as type, but runs only for a non-empty value, and the
            // result must name a Link.Mode constant.
            if (!Strings.isNullOrEmpty(pageJSON.optString("mode"))) {
                temp = pageJSON.getString("mode").toUpperCase(Locale.ENGLISH);
                page.setMode(Link.Mode.valueOf(temp));
            }
        } catch (IllegalArgumentException e) {
            LOG.warn("Error reading page mode", e);
        }

        // image takes precedence over image_url when both are present.
        if (pageJSON.has("image")) {
            page.setImageUrl(pageJSON.getString("image"));
        } else if (pageJSON.has("image_url")) {
            page.setImageUrl(pageJSON.getString("image_url"));
        }
        if (pageJSON.has("style")) {
            page.setStyle(pageJSON.getString("style"));
        }
        // A page without a layout key gets "page_layout_1", so a page straight from fromJson never
        // has a null layout.
        page.setLayout(pageJSON.optString("layout", "page_layout_1"));
        if (pageJSON.has("sort_by")) {
            page.setSortBy(pageJSON.getString("sort_by"));
        }
        if (pageJSON.has("email")) {
            page.setEmail(pageJSON.getString("email"));
        }
        if (pageJSON.has("phone")) {
            page.setPhone(pageJSON.getString("phone"));
        }
        // Read only when present; a non-boolean value falls back to false.
        if (pageJSON.has("requires_login")) {
            page.setRequiresLogin(pageJSON.optBoolean("requires_login", false));
        }
        //get links and placemarks list

        List<Link> tmpLinks = new ArrayList<>();


        //parsing link array
        if ((pageJSON.has("links") && !pageJSON.isNull("links"))) {

            // Links and placemarks are merged into one list, links first. Link.parseJson may
            // return null, and such entries, along with those with an empty URL, are dropped.
            // getJSONArray throws if the value is present but is not an array.
            JSONArray linksArray = pageJSON.getJSONArray("links");

            for (int i = 0; i < linksArray.length(); i++) {
                Link linkToAdd = Link.parseJson(linksArray.getJSONObject(i));

                if (linkToAdd != null && !Strings.isNullOrEmpty(linkToAdd.getUrl())) {
                    tmpLinks.add(linkToAdd);
                }
            }
        }

        //add placemarks to the links list
        if ((pageJSON.has("placemarks") && !pageJSON.isNull("placemarks"))) {
            // Placemark entries go through the same Link parser and filter and are appended after
            // the links, so getMapLinks and getNonMapLinks see both sources together.
            JSONArray linksArray = pageJSON.getJSONArray("placemarks");
            for (int i = 0; i < linksArray.length(); i++) {
                Link linkToAdd = Link.parseJson(linksArray.getJSONObject(i));

                if (linkToAdd != null && !Strings.isNullOrEmpty(linkToAdd.getUrl())) {
                    tmpLinks.add(linkToAdd);
                }
            }
        }

        page.setLinks(tmpLinks);

        // Slide.fromJson always returns an object, so only the URL check filters here; a slide
        // without a url is skipped.
        List<Slide> slides = new ArrayList<>();
        if ((pageJSON.has("slides") && !pageJSON.isNull("slides"))) {
            JSONArray slidesArray = pageJSON.getJSONArray("slides");
            for (int i = 0; i < slidesArray.length(); i++) {
                Slide slide = Slide.fromJson(slidesArray.getJSONObject(i));
                if (!Strings.isNullOrEmpty(slide.getUrl()))
                    slides.add(slide);
            }
        }
        page.setSlides(slides);

        // Tab.fromJson sets a link only when it starts with "page/", so this check also drops tabs
        // that point anywhere else.
        List<Tab> tabList = new ArrayList<>();
        if ((pageJSON.has("tabs") && !pageJSON.isNull("tabs"))) {
            JSONArray tabsArray = pageJSON.getJSONArray("tabs");
            for (int i = 0; i < tabsArray.length(); i++) {
                Tab tab = Tab.fromJson(tabsArray.getJSONObject(i));
                if (!Strings.isNullOrEmpty(tab.getLink()))
                    tabList.add(tab);
            }
        }
        page.setTabs(tabList);


        // Sections are not filled here; getSections returns null until setSections is called.
        return page;
    }

    /**
     * The array itself is not checked for null. Each element must be a page object with an id and
     * a name, or the whole call throws.
     */
    public static List<Page> fromJsonArray(JSONArray pagesArray) throws JSONException {
        List<Page> resultList = new ArrayList<>();
        for (int i = 0; i < pagesArray.length(); i++) {
            Page page = fromJson(pagesArray.getJSONObject(i));
            resultList.add(page);
        }
        return resultList;
    }


    public String getId() {
        return this.id;
    }

    public void setMode(Link.Mode mode) {
        this.mode = mode;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public void setRequiresLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    public Type getType() {
        return this.type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getName() {
        return this.name;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setSlides(List<Slide> slides) {
        this.slides = slides;
    }

    public String getStyle() {
        return this.style;
    }

    public void setTabs(List<Tab> tabs) {
        this.tabs = tabs;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getLayout() {
        return this.layout;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public List<Section> getSections() {
        return this.sections;
    }


    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Link.Mode getMode() {
        return this.mode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return this.email;
    }

    public String getPhone() {
        return this.phone;
    }

    public List<Link> getLinks() {
        return this.links;
    }

    /**
     * Returns an empty list when maps are switched off in the shared Meridian instance or the
     * current app has a null or empty key. Otherwise it returns the SHOW_ON_MAP links in stored
     * order. It reads this.links directly, so it relies on links having been set, which fromJson
     * always does.
     */
    public List<Link> getMapLinks() {
        List<Link> mapLinks = new ArrayList<>();

        if (!Meridian.getShared().showMaps() ||
                MeridianApplication.getCurrentApp().getAppInfo().getKey() == null ||
                MeridianApplication.getCurrentApp().getAppInfo().getKey().isEmpty())
            return mapLinks;

        for (Link l : this.links) {
            if (l.getKind() == Link.Kind.SHOW_ON_MAP)
                mapLinks.add(l);
        }
        return mapLinks;
    }

    /**
     * Keeps every link whose kind is not SHOW_ON_MAP and skips the map checks. So when maps are
     * off, SHOW_ON_MAP links appear in neither this list nor getMapLinks.
     */
    public List<Link> getNonMapLinks() {
        List<Link> nonMapLinks = new ArrayList<>();

        for (Link l : this.links) {
            if (l.getKind() != Link.Kind.SHOW_ON_MAP)
                nonMapLinks.add(l);
        }
        return nonMapLinks;
    }

    public List<Slide> getSlides() {
        return this.slides;
    }

    public List<Tab> getTabs() {
        return this.tabs;
    }

    public boolean isRequiresLogin() {
        return requiresLogin;
    }

    public String toString() {
        return "Page{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", mode=" + mode +
                ", name='" + name + '\'' +
                ", style='" + style + '\'' +
                ", layout='" + layout + '\'' +
                ", description='" + description + '\'' +
                ", url='" + url + '\'' +
                ", imageURL='" + imageUrl + '\'' +
                ", sortBy='" + sortBy + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", sections=" + sections +
                ", links=" + links +
                ", slides=" + slides +
                ", tabs=" + tabs +
                '}';
    }

    /**
     * Matched against the upper-cased JSON type, so each constant's spelling is the expected JSON
     * value in capitals.
     */
    public enum Type {
        DEFAULT, LIST, EVENT_LIST, POSTER, TABS, SLIDESHOW, WEBPAGE
    }

    public static class Tab implements Serializable {
        private String link;
        private String title;

        private String pageId;

        private Tab() {
            // Default constructor
        }

        /**
         * Both keys are optional. A link is kept only when it starts with "page/", and the page id
         * is the remainder after those five characters: "page/abc" gives link "page/abc" and
         * pageId "abc". Any other link leaves link and pageId null, and Page.fromJson then drops
         * the tab.
         */
        public static Tab fromJson(JSONObject jsonObject) throws JSONException {
            Tab result = new Tab();

            if (jsonObject.has("link") && (jsonObject.getString("link").startsWith("page/"))) {
                result.setLink(jsonObject.getString("link"));
                LOG.debug("Parsing page ID for link %s", result.getLink());
                result.setPageId(result.getLink().substring(5, result.getLink().length()));
            }
            if (jsonObject.has("title")) {
                result.setTitle(jsonObject.getString("title"));
            }

            return result;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPageId() {
            return pageId;
        }

        public void setPageId(String pageId) {
            this.pageId = pageId;
        }

        public String toString() {
            return "Tab{" +
                    "link='" + link + '\'' +
                    ", title='" + title + '\'' +
                    ", pageId='" + pageId + '\'' +
                    '}';
        }
    }

    public static class Section implements Serializable {

        private List<Link> items;

        private String title;

        private Section() {
            // Default constructor
        }

        /**
         * Unlike page links, items are kept even with an empty URL; only null results from
         * Link.parseJson are dropped. A missing or null items key gives an empty list, never null.
         */
        public static Section fromJson(JSONObject jsonObject) throws JSONException {
            Section result = new Section();

            if (jsonObject.has("title")) {
                result.setTitle(jsonObject.getString("title"));
            }

            List<Link> itemsToAdd = ListUtils.newArrayList();

            if ((jsonObject.has("items") && !jsonObject.isNull("items"))) {

                JSONArray linksArray = jsonObject.getJSONArray("items");

                for (int i = 0; i < linksArray.length(); i++) {
                    Link linkToAdd = Link.parseJson(linksArray.getJSONObject(i));
                    if (linkToAdd != null) {
                        itemsToAdd.add(linkToAdd);
                    }
                }

            }

            result.setItems(itemsToAdd);

            return result;
        }

        public List<Link> getItems() {
            return items;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setItems(List<Link> items) {
            this.items = items;
        }

        public String getTitle() {
            return title;
        }
    }
}
