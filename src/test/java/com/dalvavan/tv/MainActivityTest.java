/*
 * Robolectric tests of what MainActivity does by itself: tab titles, the options menu, analytics
 * hits, and the time rules for the promo dialog and the full-screen ad. The time rules are set up
 * by writing two timestamps, in seconds, into the activity's preferences before a new activity is
 * built. Each read of a started intent removes it from Robolectric's queue, so tests drain the
 * starts made at launch before checking their own.
 */
package com.dalvavan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerTitleStrip;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String lastHit() {
        // MainActivity.tracker keeps every hit sent; if none has been sent yet, get(-1) throws
        // IndexOutOfBoundsException.
        List<Map<String, String>> hits = MainActivity.tracker.hits;
        return hits.get(hits.size() - 1).get(Tracker.SCREEN_NAME);
    }

    static String nextView(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives null instead of throwing when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Stores the activity's time stamps, seconds ago. */
    static void stamps(long promoAgo, long adAgo) {
        // Activity.getPreferences opens the file named after the activity's class name without its
        // package, so this "MainActivity" file is the one the activity itself reads.
        SharedPreferences preferences = AppRun.launcherContext().getSharedPreferences("MainActivity", 0);
        // For example, stamps(61, 0) stores iShowsN as now − 61 and iShowsFull as now; commit
        // writes before it returns, so the next activity built sees both values.
        preferences.edit().putLong("iShowsN", now() - promoAgo).putLong("iShowsFull", now() - adAgo).commit();
    }

    static long promoRequests() {
        // The list is copied first because the copy constructor reads the synchronized list under
        // its lock, while streaming it directly would iterate unlocked as server threads add
        // entries.
        return new ArrayList<String>(AppRun.server.requests).stream().filter(r -> r.startsWith("/apromo.php")).count();
    }

    @Test
    public void startShowsTabsMenuAdAndStartHit() throws Exception {
        assertEquals(MainActivity.class.getName(), AppRun.launcher().getComponent().getClassName());
        MainActivity activity = AppRun.start();
        String[] titles = {"ОСНОВНЫЕ", "СПОРТ", "КИНО", "ДЛЯ ДЕТЕЙ", "МУЗЫКА", "НАУКА И ТЕХНИКА"};
        assertEquals(titles.length, activity.mSectionsPagerAdapter.getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], activity.mSectionsPagerAdapter.getPageTitle(i));
        // The pager's first child is its title strip, and child 1 of the strip is the centre
        // title, which names the current tab.
        PagerTitleStrip strip = (PagerTitleStrip) activity.mViewPager.getChildAt(0);
        assertEquals("ОСНОВНЫЕ", ((TextView) strip.getChildAt(1)).getText().toString());

        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        String[] items = {"прокачать батарею", "обновить лаунчер", "скачать браузер", "мы вконтакте", "поставить нам оценку"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++)
            assertEquals(items[i], menu.getItem(i).getTitle());

        // A fresh test environment has no stored stamps, and launch then starts ShowAds.
        assertEquals(ShowAds.class.getName(), nextStarted(activity));
        assertEquals("ѕривет v1.1", MainActivity.tracker.hits.get(0).get(Tracker.SCREEN_NAME));
    }

    @Test
    public void promoDialogOpensItsUrlOrCloses() throws Exception {
        MainActivity activity = AppRun.start();
        // The dialog comes from the /apromo.php answer, which arrives off the main thread, hence
        // the wait.
        AppRun.waitFor("the promo dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Новое приложение", shadowOf(dialog).getTitle());
        assertEquals("Попробуйте наш новый плеер", shadowOf(dialog).getMessage());
        assertEquals("Скачать", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Позже", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        shadowOf(activity).getNextStartedActivity();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertFalse(dialog.isShowing());
        // The negative button only closes the dialog and starts no intent.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowAlertDialog.reset();
        // A promo shown 61 s ago is due again on the next activity, and an ad stamp of now keeps
        // ShowAds from starting.
        stamps(61, 0);
        activity = AppRun.controller().setup().get();
        AppRun.waitFor("the promo dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("adPopup Новое приложение", lastHit());
        assertEquals("https://promo.example/app", nextView(activity));

        ShadowAlertDialog.reset();
        stamps(61, 0);
        ActivityController<MainActivity> rotated = AppRun.controller();
        // ChannelServer.handle adds each request to this synchronized list before it answers, so
        // holding the list's lock stalls the handler until the activity has been destroyed.
        synchronized (AppRun.server.requests) { // the server answers once the activity is gone
            rotated.setup().pause().stop().destroy();
        }
        // A non-null pTitle means the late answer was read; the test then checks that no dialog
        // came of it.
        AppRun.waitFor("the promo answer", () -> rotated.get().pTitle != null);
        Thread.sleep(200);
        AppRun.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promoAndAdFollowTheirTimeRules() throws Exception {
        AppRun.server();
        stamps(30, 1000);
        MainActivity activity = AppRun.controller().setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The delta of 1 s allows for the clock ticking; the stamp staying at now − 30 shows that
        // this launch did not rewrite it.
        assertEquals(now() - 30, activity.getPreferences(0).getLong("iShowsN", 0), 1);

        // Counts the /apromo.php requests so far, so the wait below can spot a new one.
        long promos = promoRequests();
        stamps(61, 2000);
        ActivityController<MainActivity> controller = AppRun.controller().setup();
        // With the ad stamp 2000 s old, create gives no ShowAds, but a pause followed by a resume
        // does.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().resume();
        assertEquals(ShowAds.class.getName(), nextStarted(controller.get()));
        AppRun.waitFor("the promo request", () -> promoRequests() > promos);

        // At 3661 s, an hour and 61 s, ShowAds starts already at create(), with no resume.
        stamps(0, 3661);
        controller = AppRun.controller().create();
        assertEquals(ShowAds.class.getName(), nextStarted(controller.get()));
    }

    @Test
    public void optionsMenuOpensPagesAndRateDialog() throws Exception {
        MainActivity activity = AppRun.start();
        shadowOf(activity).getNextStartedActivity();
        activity.onCreateOptionsMenu(new RoboMenu(activity));
        // The battery, launcher and browser items all open the same getapp page and send the same
        // hit.
        for (int id : new int[] {MainActivity.IDM_BATTERY, MainActivity.IDM_LAUNCHER, MainActivity.IDM_BROWSER}) {
            assertTrue(shadowOf(activity).clickMenuItem(id));
            assertEquals("http://tvchannels.example/getapp.php?v=1", nextView(activity));
            assertEquals("Скачать приложения", lastHit());
        }
        assertTrue(shadowOf(activity).clickMenuItem(MainActivity.IDM_VK));
        assertEquals("https://vk.com/examplegroup", nextView(activity));
        assertEquals("\u00ac\u00a0", lastHit());
        // IDM_CHECKNEW goes straight to onOptionsItemSelected through a RoboMenuItem instead of
        // through a menu click.
        MenuItem checkNew = new RoboMenuItem(MainActivity.IDM_CHECKNEW);
        assertTrue(activity.onOptionsItemSelected(checkNew));
        assertEquals("http://updates.example/android/checkupdate.php?v=1", nextView(activity));
        assertEquals("Обновления (v1.1)", lastHit());

        // Negative then positive; the reset before each round makes getLatestAlertDialog return
        // that round's dialog, and the hit and market intent are checked after the positive round.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            ShadowAlertDialog.reset();
            assertTrue(shadowOf(activity).clickMenuItem(MainActivity.IDM_RATE));
            AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.rate), shadowOf(rate).getTitle());
            assertEquals(activity.getString(R.string.rate_text), shadowOf(rate).getMessage());
            rate.getButton(button).performClick();
            AppRun.idle();
            assertFalse(rate.isShowing());
        }
        assertEquals("Оценить", lastHit());
        assertEquals("market://details?id=com.dalvavan.tv", nextView(activity));
    }
}
