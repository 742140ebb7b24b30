package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ClearEvent;
import com.valrorio.appviewer.events.FriendLocationEvent;
import com.valrorio.appviewer.events.IndexChangeEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.StringUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ca.senecacollege.navigate.R;

/**
 * The main screen of an open location: the toolbar, the drawer, the content screens that links
 * open, and the bottom sheet.
 */
public class MainActivity extends BaseActivity2 {
    private DrawerLayout drawer;
    private BottomSheetBehavior<View> sheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.main_drawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, 0, 0);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        sheet = BottomSheetBehavior.from(findViewById(R.id.main_sheet));
        sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int state) {
                IndexChangeEvent.ofIndex(state).post();
            }

            @Override
            public void onSlide(@NonNull View view, float offset) {
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_drawer_container, new NavDrawerFragment())
                    .commit();
            showFirstScreen();
        }
    }

    private void showFirstScreen() {
        setTitle(MeridianApplication.getCurrentApp().getAppInfo().getName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkViewEvent(LinkViewEvent event) {
        drawer.closeDrawers();
        Fragment screen = screenFor(event.getLink());
        if (screen != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, screen)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /** The screen that shows a link, or null where the link opens outside this activity. */
    private Fragment screenFor(Link link) {
        switch (link.getKind()) {
            case ACCOUNT:
                return AccountFragment.newInstance(link.getRedirectToLink());
            case PROFILE:
                return StringUtils.isNullOrEmpty(link.getInviteKey()) ? ProfileFragment.createInstance() : ProfileFragment.newInstance(link);
            case FRIENDS:
                // Invites land on the profile screen, which keeps the link until a profile exists.
                return ProfileFragment.newInstance(link);
            default:
                return null;
        }
    }

    /** The bottom sheet: a screen's details about what is selected on the map. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFriendLocationEvent(FriendLocationEvent event) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_sheet);
        if (event.getKind() == FriendLocationEvent.KIND_SHOW_EMPTY) {
            if (current != null) {
                getSupportFragmentManager().beginTransaction().remove(current).commit();
            }
            sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (event.getKind() == FriendLocationEvent.KIND_SHOW_SELECTED) {
            sheet.setState(event.isSelected() ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            Fragment content = sheetFor(event);
            if (content != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.main_sheet, content).commit();
                sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    /** The sheet for what the event names. */
    private Fragment sheetFor(FriendLocationEvent event) {
        if (event.getFriend() != null) {
            return FriendSheetFragment.newInstance(event.getFriend().getFullName(), event.getFriend().getKey());
        }
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearEvent(ClearEvent event) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Screens that ask through the activity hear the answer here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (top instanceof BaseFragment && ((BaseFragment) top).handleBack()) {
            return;
        }
        super.onBackPressed();
    }
}
