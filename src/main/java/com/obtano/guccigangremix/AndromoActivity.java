package com.obtano.guccigangremix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, sets up
 * the toolbar from that layout and returns Up to the first parent class name.
 */
public class AndromoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette swatch is taken from a header image here: -1 asks for the theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Sets the layout of the screen; subclasses call setContentView(int) with their own.
     */
    protected void setContentView() {
    }

    /**
     * @param titleRes string resource shown as the toolbar title
     */
    protected void setToolbarTitle(int titleRes) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return class names of the screens Up may return to, first one preferred
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the toolbar colours are known; -1 for a colour means none was found.
     *
     * @param swatchColor background colour for the controls, or -1
     * @param titleColor  colour of the titles and icons, or -1 to take it from the theme
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /**
     * Called when ads may be loaded again. No ad network is used (see {@link AdHelper}).
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Completes a subclass's onCreateOptionsMenu(Menu) after it has inflated its own items.
     *
     * @param inflater   the inflater the subclass used
     * @param menu       the options menu
     * @param addDefault whether the base would add its own items; it has none to add
     * @return true so the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefault) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                final String[] parents = getParentClassNamesArray();
                if (parents != null && parents.length > 0) {
                    try {
                        final Intent intent = new Intent(this, Class.forName(parents[0]));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        // Unknown parent: finishing alone still goes back.
                    }
                }
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen that Up can return to.
     */
    public static class ReachabilityChecker {
        /**
         * @param activity the screen asking
         * @param style    name of the look the screen was made for; every style is supported
         * @return true when the activity names at least one parent class
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                return parents != null && parents.length > 0;
            }
            return false;
        }
    }
}
