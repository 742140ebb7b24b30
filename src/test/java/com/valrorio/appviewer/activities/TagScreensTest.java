/*
 * Opens the tag screens from MainActivity and checks what they list and which links they post. A
 * FriendLocationEvent brings up the tag sheet in main_sheet, while Link.beaconTag and
 * Link.beaconTagList open the tag and label lists in main_content, whose rows listed waits for.
 * Clicks either post LinkViewEvents, collected in posted, or replace fragments;
 * executePendingTransactions applies those changes before the next assertion.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.events.FriendLocationEvent;
import com.valrorio.appviewer.models.Link;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import ca.senecacollege.navigate.R;

/** The tag sheet, the tags with a label and the labels, against the local server. */
public class TagScreensTest extends ScreenTestCase {

    /**
     * The wait ends when either the list or the no-results text becomes visible, so an empty
     * result also returns, as an empty list of rows.
     */
    private static List<View> listed(MainActivity main) throws Exception {
        View screen = top(main).getView();
        RecyclerView list = screen.findViewById(R.id.ftl_list);
        idleUntil(() -> list.getVisibility() == View.VISIBLE || screen.findViewById(R.id.ftl_no_results_text).getVisibility() == View.VISIBLE);
        return rows(list);
    }

    @Test
    public void aSelectedTagsSheetShowsItAndLeadsToItsLabelAndDirections() throws Exception {
        MainActivity main = openMain();
        // As the map posts it for a selected tag: the MAC travels as the image URL.
        FriendLocationEvent.ofImage("Wheelchair 1", "F0C1A2000001").post();
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment sheet = main.getSupportFragmentManager().findFragmentById(R.id.main_sheet);
        assertTrue(sheet instanceof TagSheetFragment);
        RecyclerView data = sheet.getView().findViewById(R.id.fts_data);
        // Waits for the three sections to be filled from the server before they are laid out.
        idleUntil(() -> data.getAdapter().getItemCount() == 3);

        List<View> sections = rows(data);
        assertEquals(Arrays.asList("Labels", "Last heard", "External ID"), texts(sections, R.id.fts_section_name));
        assertEquals("WC-001", texts(sections, R.id.fts_section_details).get(2));
        assertEquals(View.VISIBLE, sheet.getView().findViewById(R.id.fts_image).getVisibility());

        // The Labels section holds its own list of label chips, and its first chip is Wheelchairs.
        TextView chip = (TextView) rows((RecyclerView) sections.get(0).findViewById(R.id.fts_section_label_list)).get(0);
        assertEquals("Wheelchairs", chip.getText().toString());
        chip.performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(top(main) instanceof TagListFragment);

        sheet.getView().findViewById(R.id.fts_directions_button).performClick();
        // The last posted link is taken, so events posted before the directions click do not
        // matter.
        Link directions = posted.get(posted.size() - 1).getLink();
        assertEquals(Link.Kind.DIRECTIONS, directions.getKind());
        assertEquals("F0C1A2000001", directions.getTagMac());
        main.getSupportFragmentManager().executePendingTransactions();
        // Asking for directions also removes the sheet.
        assertEquals(null, main.getSupportFragmentManager().findFragmentById(R.id.main_sheet));
    }

    @Test
    public void directionsTappedBeforeTheTagHasLoadedOpenNothing() throws Exception {
        MainActivity main = openMain();
        FriendLocationEvent.ofImage("Wheelchair 1", "F0C1A2000001").post();
        main.getSupportFragmentManager().executePendingTransactions();
        posted.clear();
        // The looper is not idled first, so the tag's data has not loaded when the button is
        // clicked, and no link is posted.
        main.findViewById(R.id.fts_directions_button).performClick();
        assertTrue(posted.isEmpty());
    }

    @Test
    public void theTagsWithALabelLeadToTheirTagOnTheMap() throws Exception {
        MainActivity main = openMain();
        // L1 is the id of the Wheelchairs label.
        open(main, Link.beaconTag("Wheelchairs", "L1"));
        List<View> tags = listed(main);
        // The control tag with that label is left out.
        assertEquals(Arrays.asList("Wheelchair 1", "Wheelchair 2"), texts(tags, R.id.ft_li_link_title));

        posted.clear();
        // The second row is Wheelchair 2, so the posted MAC ends in 02.
        tags.get(1).performClick();
        assertEquals(Link.Kind.ASSETBEACON, posted.get(0).getLink().getKind());
        assertEquals("F0C1A2000002", posted.get(0).getLink().getTagMac());
    }

    @Test
    public void theLabelsLeadToTheirTags() throws Exception {
        MainActivity main = openMain();
        open(main, Link.beaconTagList());
        // The labels screen offers no search.
        assertFalse(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.main_search).isVisible());
        List<View> labels = listed(main);
        assertEquals(Arrays.asList("Wheelchairs", "Carts"), texts(labels, R.id.ft_li_link_title));

        row(labels, R.id.ft_li_link_title, "Carts").performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The Carts label has a single tag.
        assertEquals(Arrays.asList("Supply Cart"), texts(listed(main), R.id.ft_li_link_title));
    }
}
