/*
 * Base for screens with a navigation drawer. A subclass calls _onCreateNavbar once its content
 * view, holding R.id.drawer_layout and R.id.nav_view, is set. From then on the home button and the
 * menu entries are routed here. onNavigationItemSelected maps each menu id to a hook that does
 * nothing by default, and closes the drawer after any entry it knows.
 */
package com.telmevik.floatingnotekeeper;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

/**
 * A screen with the sidebar: the drawer R.id.drawer_layout with its navigation menu. Each menu
 * entry calls its hook, which the subclass fills in.
 */
public class ParentSidebarActivity extends MyAppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null unless the screen has a support action bar, which is why onOptionsItemSelected checks
     * it.
     */
    private ActionBarDrawerToggle drawerToggle;

    protected void _onCreateNavbar(Bundle savedInstanceState) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Without an action bar the menu listener is still set, but no toggle is made.
        if (getSupportActionBar() != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawer,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(drawerToggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // syncState sets the toggle icon to match whether the drawer is open or closed at this
            // moment.
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button press to open or close the drawer; every other item
        // goes to the superclass.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_settings) {
            openSettingsView();
        } else if (id == R.id.nav_files) {
            openLoadFilesView();
        } else if (id == R.id.nav_shop) {
            openLoadShopPremiumView();
        } else if (id == R.id.nav_info) {
            openLoadInformationView();
        } else if (id == R.id.nav_faq) {
            openLoadFAQView();
        } else if (id == R.id.nav_alarm) {
            createAlarmAction();
        } else if (id == R.id.nav_new) {
            clearAndNewFile();
        } else if (id == R.id.nav_share_plain) {
            shareTextPlain();
        } else if (id == R.id.nav_share_html) {
            shareTextHtml();
        } else if (id == R.id.nav_drive_connect) {
            connectWithGoogleDrive();
        } else if (id == R.id.nav_drive_resync) {
            restartSyncManuallyNow();
        } else if (id == R.id.nav_releasenotes) {
            showUpdateNotesAgain();
        } else {
            // An unknown id returns false and leaves the drawer open, which tells the
            // NavigationView the item was not handled.
            return false;
        }
        // The drawer is looked up again here because only the toggle is kept in a field.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    protected void openSettingsView() {
    }

    protected void openLoadFilesView() {
    }

    protected void openLoadShopPremiumView() {
    }

    protected void openLoadInformationView() {
    }

    protected void openLoadFAQView() {
    }

    /**
     * The boolean hooks return false here, and onNavigationItemSelected ignores their results
     * either way.
     */
    public boolean createAlarmAction() {
        return false;
    }

    public boolean clearAndNewFile() {
        return false;
    }

    public boolean shareTextPlain() {
        return false;
    }

    public boolean shareTextHtml() {
        return false;
    }

    public boolean showUpdateNotesAgain() {
        return false;
    }

    public void connectWithGoogleDrive() {
    }

    public void restartSyncManuallyNow() {
    }

    @Deprecated
    public void testfunctionABC() {
    }
}
