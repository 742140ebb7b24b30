package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ClearEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.models.Link;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ca.senecacollege.navigate.R;

/**
 * The main screen of an open location: the toolbar, the drawer, the content screens that links
 * open, and the bottom sheet.
 */
public class MainActivity extends BaseActivity2 {
    private DrawerLayout drawer;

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
            default:
                return null;
        }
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
