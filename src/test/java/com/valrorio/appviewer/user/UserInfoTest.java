/*
 * Checks how UserInfo.fromJson reads a profile: which key supplies the image, that strings are
 * trimmed, what a missing badge becomes, and how each links entry is classified from the shape of
 * its link string. The JSON uses unquoted keys and single quotes, which org.json's lenient parser
 * accepts.
 */
package com.valrorio.appviewer.user;

import static org.junit.Assert.*;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    private static UserInfo info(String json) throws Exception {
        return UserInfo.fromJson(new JSONObject(json));
    }

    @Test
    public void imageWinsOverPictureAndStringsAreTrimmed() throws Exception {
        UserInfo u = info("{name:' Ann ', image:'i.png', picture:'p.png'}");
        assertEquals("Ann", u.getName());
        assertEquals("i.png", u.getImageUrl());
        // Without an image key, picture is used, and its leading space is trimmed too.
        assertEquals("p.png", info("{picture:' p.png'}").getImageUrl());
        // A missing badge reads as an empty string, not null.
        assertEquals("", info("{}").getBadge());
    }

    @Test
    public void linksBecomePagePlacemarkOrHostedWebPage() throws Exception {
        UserInfo u = info("{links:[{link:'pages/abc', title:'P'}, {link:'placemark/pm1', title:'M'},"
                + " {link:'https://x.org/me', title:'W'}]}");
        Link page = u.getLinks().get(0);
        assertEquals(Link.Kind.PAGE, page.getKind());
        assertEquals("abc", page.getId());
        assertEquals(Link.Kind.PLACEMARK, u.getLinks().get(1).getKind());
        assertEquals("pm1", u.getLinks().get(1).getId());
        Link web = u.getLinks().get(2);
        assertEquals(Page.Type.WEBPAGE, web.getPageType());
        assertEquals(Link.Mode.HOSTED, web.getMode());
        assertEquals("https://x.org/me", web.getUrl());
        assertTrue(web.isRequiresLogin());
    }
}
