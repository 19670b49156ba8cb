/*
 * Each test opens the Fixed Layout card through Reader against the demo server, reports the web
 * pages finished and takes the window's first MultiStateOverlayView as the slideshow. Actions go
 * through the private run helper, which hands them to the overlay's executeAction with a click as
 * the event and lets the display run until the overlay calls done. The index is checked only after
 * that, so every expected value is the state at rest. The link case instead builds its task with
 * OverlayActionTasks and runs it at once.
 */
package com.adobe.dps.viewer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.media.MediaPlayer;
import android.net.Uri;

import com.adobe.dps.viewer.DemoServer;
import com.adobe.dps.viewer.articlemodel.ChangeStateOverlayAction;
import com.adobe.dps.viewer.articlemodel.NextStateOverlayAction;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OpenLinkAction;
import com.adobe.dps.viewer.articlemodel.OverlayAction;
import com.adobe.dps.viewer.articlemodel.PlaySlideshowOverlayAction;
import com.adobe.dps.viewer.content.overlays.MultiStateOverlayView;
import com.adobe.dps.viewer.content.overlays.binding.IOverlayActionTarget;
import com.adobe.dps.viewer.content.overlays.binding.OverlayActionTasks;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of overlay state: a multi-state overlay's steps stop at its end or go round as the
 * action asks, an unknown state leaves it as it is, a click on it may open a link as a button's
 * does, and an article that loses the reader's focus resets its overlays (the slideshow to its
 * first slide, the video to stopped).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayStateTest {
    /**
     * One server serves every test of the class, started once around them all.
     */
    @ClassRule
    public static final DemoServer server = new DemoServer();

    @Test
    public void stepsStopAtTheEndOrGoRoundUnknownStatesChangeNothingAndAClickCanOpenALink() throws Exception {
        Reader reader = Reader.start().openCard("Fixed Layout");
        reader.finishWebPages();
        MultiStateOverlayView slideshow = reader.view(MultiStateOverlayView.class);

        // The state named "S3" is the third slide, so the index is 2.
        run(reader, slideshow, changeState("S3"));
        assertEquals(2, slideshow.getCurrentViewIndex());
        // From the last slide, next with stopAtEnd stays on 2, while plain next goes round to 0.
        NextStateOverlayAction nextStoppingAtEnd = new NextStateOverlayAction(true);
        nextStoppingAtEnd.stopAtEnd = true;
        run(reader, slideshow, nextStoppingAtEnd);
        assertEquals(2, slideshow.getCurrentViewIndex());
        run(reader, slideshow, new NextStateOverlayAction(true));
        assertEquals(0, slideshow.getCurrentViewIndex());
        // From the first slide, previous with stopAtEnd stays on 0, while plain previous goes
        // round to the last slide, 2.
        NextStateOverlayAction previousStoppingAtEnd = new NextStateOverlayAction(false);
        previousStoppingAtEnd.stopAtEnd = true;
        run(reader, slideshow, previousStoppingAtEnd);
        assertEquals(0, slideshow.getCurrentViewIndex());
        run(reader, slideshow, new NextStateOverlayAction(false));
        assertEquals(2, slideshow.getCurrentViewIndex());
        // An unknown state must still call done, since run waits for it and cancel fails the test.
        run(reader, slideshow, changeState("S9"));
        assertEquals(2, slideshow.getCurrentViewIndex());

        // A click on a multi-state overlay may be bound to open a link, as a button's is.
        AssetView page = FixedLayoutArticleTest.drawnPdfPageOf(reader, reader.view("Fixed Layout, page 1"));
        // The task takes the drawn page's context, the slideshow as the source and its id as the
        // binding's owner; it is run on this thread rather than through executeAction.
        OverlayActionTasks.createTaskForAction(page._context, new OpenLinkAction(Uri.parse("navto://article/welcome"), false, true),
                slideshow, slideshow.getData().id, OnEventOverlayBinding.Type.CLICK).run();
        reader.waitUntil("the welcome article", () -> reader.onScreen(reader.view("Welcome")) != null);
    }

    @Test
    public void leavingTheArticleResetsTheSlideshowAndStopsTheVideo() throws Exception {
        // Every media source reports 5000 ms, so the shadow players can be prepared; each player
        // created is kept, in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Reader reader = Reader.start().openCard("Fixed Layout");
        reader.finishWebPages();
        MultiStateOverlayView slideshow = reader.view(MultiStateOverlayView.class);
        reader.tap(reader.view("Button: show the last slide"));
        reader.waitUntil("the last slide", () -> slideshow.getCurrentViewIndex() == 2);
        // A left swipe turns to page 2, where the video overlay is.
        reader.swipe(300, 420, 20, 420);
        reader.tap(reader.view("Video overlay"));
        // The software-drawn host never makes the video's TextureView available, so this is needed
        // before playback can start.
        Reader.makeSurfacesAvailable(reader.activity);
        reader.settle(300);
        // The last player created is taken as the video's.
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // On to the next article and back.
        reader.swipe(300, 420, 20, 420);
        // Page 2 no longer starting at the screen's left edge means the next article is shown.
        reader.waitUntil("the next article", () -> reader.onScreen(reader.view("Fixed Layout, page 2")) == null);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Two right swipes: back to page 2, then to page 1.
        reader.swipe(20, 420, 300, 420);
        reader.swipe(20, 420, 300, 420);
        assertNotNull(reader.onScreen(reader.view("Fixed Layout, page 1")));
        // The slideshow is looked up anew; it was on slide 2 before leaving.
        reader.waitUntil("the first slide", () -> reader.view(MultiStateOverlayView.class).getCurrentViewIndex() == 0);
    }

    /** A play action with a loop count of 1 goes round the slides once and completes. */
    @Test
    public void playingTheSlideshowOnceCompletes() throws Exception {
        Reader reader = Reader.start().openCard("Fixed Layout");
        reader.finishWebPages();
        MultiStateOverlayView slideshow = reader.view(MultiStateOverlayView.class);
        PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
        // Three slides at 100 ms each, gone round once from 0, end back on 0.
        play.loopCount = 1;
        play.delayInMs = 100;
        run(reader, slideshow, play);
        assertEquals(0, slideshow.getCurrentViewIndex());
    }

    private static ChangeStateOverlayAction changeState(String state) {
        ChangeStateOverlayAction action = new ChangeStateOverlayAction();
        action.state = state;
        return action;
    }

    /** Runs an action as the binding service does, and waits until the overlay reports it done. */
    private static void run(Reader reader, MultiStateOverlayView target, OverlayAction action) {
        // A one-element array, since the anonymous delegate can only capture effectively final
        // locals.
        boolean[] done = {false};
        target.executeAction(action, new IOverlayActionTarget.ExecutionDelegate() {
            @Override
            public void done() {
                done[0] = true;
            }

            @Override
            public void cancel() {
                // A cancelled action fails the test at once instead of waiting for the timeout.
                throw new AssertionError("cancelled");
            }
        }, OnEventOverlayBinding.Type.CLICK);
        reader.waitUntil("the action done", () -> done[0]);
        // The display runs 300 ms more after done before the caller checks the index.
        reader.settle(300);
    }
}
