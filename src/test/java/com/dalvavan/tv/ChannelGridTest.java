/*
 * Robolectric tests of the channel grid, image loading, the player hand-off and the banner, run
 * against the local ChannelServer. Each test starts the app through AppRun, polls until background
 * loads appear in the views, and then checks texts, request paths and started intents.
 */
package com.dalvavan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ChannelGridTest {

    /** True once the view shows the stub server's image: 64 px wide, where photo_no is 48. */
    static boolean served(ImageView view) {
        // The instanceof check comes first, so a view with no drawable or a non-bitmap one gives
        // false rather than throwing.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 64;
    }

    /** The grid of tab index, once it shows all its channels with their icons. */
    static GridView loadedGrid(MainActivity activity, int index, int channels) {
        final GridView grid = (GridView) AppRun.page(activity, index).getView().findViewById(R.id.gridView1);
        AppRun.waitFor("the channels of tab " + index, () -> {
            // The wait goes on while there are fewer children than expected (for example 2 of 3
            // while the lists still grow) or while any icon still shows photo_no.
            if (grid.getChildCount() < channels)
                return false;
            for (int i = 0; i < channels; i++)
                if (!served((ImageView) grid.getChildAt(i).findViewById(R.id.grid_icon)))
                    return false;
            return true;
        });
        return grid;
    }

    static String name(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.grid_name)).getText().toString();
    }

    @Test
    public void eachTabShowsItsCategorysChannels() throws Exception {
        MainActivity activity = AppRun.start();
        // Tab index 0 asks the server for item=1 and tab 1 asks for item=2, so the category number
        // is the pager position plus one.
        GridView grid = loadedGrid(activity, 0, 3);
        assertEquals(3, grid.getCount());
        assertEquals("1. Новости 24", name(grid, 0));
        assertEquals("2. Первый городской", name(grid, 1));
        assertEquals("3. Погода ТВ", name(grid, 2));
        assertTrue(AppRun.server.requests.contains("/channels_android.php?v=1&show=free&item=1"));

        activity.mViewPager.setCurrentItem(1);
        grid = loadedGrid(activity, 1, 2);
        assertEquals(2, grid.getCount());
        assertEquals("1. Спорт Арена", name(grid, 0));
        assertEquals("2. Футбол Плюс", name(grid, 1));
        assertTrue(AppRun.server.requests.contains("/channels_android.php?v=1&show=free&item=2"));
    }

    @Test
    public void failedRequestsGoThroughTheMirrorsAndStop() throws Exception {
        AppRun.server();
        // Replaces the address that server() set with port 1 on loopback, where nothing is
        // expected to listen, so every channel request fails; the next AppRun.server() call
        // restores it.
        System.setProperty("tvchannels.server", "http://127.0.0.1:1");
        MainActivity activity = AppRun.controller().setup().get();
        MainActivity.DummySectionFragment page = AppRun.page(activity, 0);
        // page.server reaching 4 marks the last retry; the half-second sleep and looper run that
        // follow give any further attempt time to show before the test checks that it stayed at 4
        // with an empty grid.
        AppRun.waitFor("the last retry", () -> page.server == 4);
        Thread.sleep(500);
        AppRun.idle();
        assertEquals(4, page.server);
        assertEquals(0, ((GridView) page.getView().findViewById(R.id.gridView1)).getCount());
    }

    @Test
    public void failedImageLeavesPhotoNo() throws Exception {
        ImageView view = new ImageView(AppRun.launcherContext());
        // ChannelServer answers /missing.png with 404, so URL.openStream throws, fetch returns
        // null and nothing is posted to the view.
        new ImageLoader(view.getContext()).DisplayImage(AppRun.server().address() + "/missing.png", view);
        AppRun.waitFor("the image request", () -> AppRun.server.requests.contains("/missing.png"));
        // The request is recorded before fetch has finished, so the sleep and idle give any late
        // post its chance before the width check.
        Thread.sleep(300);
        AppRun.idle();
        assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tapOnAChannelPlaysItsStream() throws Exception {
        MainActivity activity = AppRun.start();
        GridView grid = loadedGrid(activity, 0, 3);
        // Drops a start queued during launch, such as ShowAds, so the next intent read is the one
        // from the tap.
        shadowOf(activity).getNextStartedActivity();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("2. Первый городской", MainActivityTest.lastHit());
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatchTV_extra.class.getName(), watch.getComponent().getClassName());
        // The server turns values that begin with / into addresses on itself, so the expected
        // extra is built from its address.
        String stream = AppRun.server.address() + "/stream/city1.m3u8";
        assertEquals(stream, watch.getStringExtra("stream"));

        // Building the player from the intent that the tap produced checks the extra end to end.
        WatchTV_extra player = Robolectric.buildActivity(WatchTV_extra.class, watch).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals(stream, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void bannerShowsOpensAndSlidesToTheTop() throws Exception {
        MainActivity activity = AppRun.start();
        MainActivity.DummySectionFragment page = AppRun.page(activity, 0);
        // Waits both for the banner to be visible and for its image to be the served one.
        AppRun.waitFor("the banner", () -> page.banner.getVisibility() == View.VISIBLE && served(page.imageBanner));
        assertEquals("Новости всегда", page.textTitle.getText().toString());
        assertEquals("Смотрите новости онлайн", page.textText.getText().toString());
        // currentItem=1 is the first tab, numbered the same way as the channel requests.
        assertTrue(AppRun.server.requests.contains("/apromo_banner.php?i=russian&v=1&device=robolectric&currentItem=1"));

        page.SlideToAbove();
        // SlideToAbove is animated; 1100 ms of looper time has to cover it before the layout rule
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) page.banner.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertTrue(page.banner.getParent() instanceof RelativeLayout);

        shadowOf(activity).getNextStartedActivity();
        // The click hides the banner as INVISIBLE, so it keeps its layout space; it also logs the
        // hit and opens the banner's url in a VIEW intent.
        page.banner.performClick();
        assertEquals(View.INVISIBLE, page.banner.getVisibility());
        assertEquals("adv Новости всегда", MainActivityTest.lastHit());
        assertEquals("https://promo.example/news", MainActivityTest.nextView(activity));
    }
}
