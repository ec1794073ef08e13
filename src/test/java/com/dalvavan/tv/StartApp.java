/*
 * Runs as a JUnit test but asserts nothing. It waits until the first tab has at least one channel,
 * a visible banner and the promo dialog, then prints the tab titles, the shown tab, each channel
 * with its listURL entry, the banner texts, and the dialog's title and message.
 */
package com.dalvavan.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: launches the app against the stub channel server and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        final MainActivity activity = AppRun.start();
        AppRun.waitFor("the first tab's channels, banner and promo", () -> {
            MainActivity.DummySectionFragment page = AppRun.page(activity, 0);
            // A count above zero only means that the first channel has arrived, so later channels
            // may be missing from the printout.
            return page.mAdapter.getCount() > 0 && page.banner.getVisibility() == View.VISIBLE
                    && ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        MainActivity.DummySectionFragment page = AppRun.page(activity, 0);
        StringBuilder screen = new StringBuilder("Tabs:");
        for (int i = 0; i < activity.mSectionsPagerAdapter.getCount(); i++)
            screen.append(" [").append(activity.mSectionsPagerAdapter.getPageTitle(i)).append(']');
        screen.append("\nShown tab: ").append(activity.mSectionsPagerAdapter.getPageTitle(activity.mViewPager.getCurrentItem()));
        GridView grid = (GridView) page.getView().findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getCount(); i++)
            screen.append("\n  ").append(grid.getItemAtPosition(i)).append("  ").append(page.listURL.get(i));
        screen.append("\nBanner: ").append(page.textTitle.getText()).append(" / ").append(page.textText.getText());
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        screen.append("\nPromo dialog: ").append(shadowOf(promo).getTitle()).append(" / ").append(shadowOf(promo).getMessage());
        System.out.println(screen);
    }
}
