package com.valrorio.appviewer.activities;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.appviewer.AppTestCase;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ca.senecacollege.navigate.R;

/** Screens of the main activity, opened on Campus Centre (app1), with the links they post recorded. */
public abstract class ScreenTestCase extends AppTestCase {
    /**
     * Every LinkViewEvent posted during the test, in order. Tests clear it just before the click
     * they check, so index 0 is that click's link.
     */
    protected final List<LinkViewEvent> posted = new ArrayList<>();

    @Before
    public void recordLinks() {
        // Registered before each test, so links posted while a screen opens are recorded too.
        // Subscriber methods that subclasses add, such as SearchTest's, are reached through this
        // same registration.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onLinkViewEvent(LinkViewEvent event) {
        posted.add(event);
    }

    /** The main screen of Campus Centre: the location is opened the app's way and made current. */
    protected static MainActivity openMain() throws Exception {
        NavigationEvent.ofKey(EditorKey.forApp("app1")).post();
        // The activity that the navigation starts is taken from the started queue. The main
        // activity is then built directly, with the location already current.
        nextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts the link as the app does and lets its screen open. */
    protected static void open(MainActivity main, Link link) {
        LinkViewEvent.of(link).post();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    protected static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The list's rows, laid out as on a tall screen. */
    protected static List<View> rows(RecyclerView list) {
        // An exact 1080 by 5000 size lays out every row. findViewHolderForAdapterPosition returns
        // null for a position that was not laid out, so a longer list would throw below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return out;
    }

    /** The texts of a view id in each row (null where the row has none). */
    protected static List<String> texts(List<View> rows, int id) {
        List<String> out = new ArrayList<>();
        for (View row : rows) {
            TextView text = row.findViewById(id);
            out.add(text == null ? null : text.getText().toString());
        }
        return out;
    }

    /** The row whose view id shows the text. */
    protected static View row(List<View> rows, int id, String text) {
        // indexOf gives -1 when no row shows the text, and get then throws
        // IndexOutOfBoundsException. Of several matching rows, the first is returned.
        return rows.get(texts(rows, id).indexOf(text));
    }
}
