/*
 * Builds the fragment under test the way a host would and gives tests the gestures they need.
 * start makes a HostWishControl from the configs, sets up an activity holding a WishPage, routes
 * reported results into the results list through ToygerGlobals, and calls the fragment's create,
 * attach and resume in that order. Time moves only when a test calls idle, which advances the main
 * looper by the given milliseconds, so each frame, press and release is followed by idle to let
 * posted work run. clearGlobals removes the listener after each test because
 * ToygerGlobals.instance outlives a test.
 */
package wish.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;
import com.alipay.face.ui.overlay.CommAlertOverlay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import core.ToygerGlobals;
import host.HostWishControl;
import host.WishPage;
import org.junit.After;
import org.robolectric.Robolectric;
import result.ToygerResult;

/** Joins WishVerifyFragment as the host does: page in an activity, control, listener, lifecycle. */
public abstract class WishHarness {
    /**
     * Every result the fragment reports, in order; code() reads it.
     */
    public final List<ToygerResult> results = new ArrayList<>();
    public Activity activity;
    public WishPage page;
    public HostWishControl control;
    public WishVerifyFragment wish;

    /** Wishes of one item each (time seconds); minTime and maxTime bound the total, in seconds. */
    public static WishConfig wishes(int time, String... questions) {
        // Each question becomes its own wish holding one readMode item; with no questions the wish
        // list is empty rather than null.
        WishConfig config = new WishConfig();
        config.wishContent = new ArrayList<>();
        for (String question : questions) {
            WishConfig.WishContent wish = new WishConfig.WishContent();
            wish.recognizeType = "readMode";
            WishConfig.WishItem item = new WishConfig.WishItem();
            item.question = question;
            item.time = time;
            // A mutable list, so tests can add items to a wish afterwards, as ScreenEvidenceTest
            // does.
            wish.content = new ArrayList<>(List.of(item));
            config.wishContent.add(wish);
        }
        return config;
    }

    public static OSSConfig oss(String endpoint) {
        OSSConfig oss = new OSSConfig();
        oss.OssEndPoint = endpoint;
        oss.BucketName = "bucket";
        oss.FileNamePrefix = "v1";
        oss.AccessKeyId = "key";
        oss.AccessKeySecret = "secret";
        oss.SecurityToken = "token";
        return oss;
    }

    public void start(WishConfig config, int minTime, OSSConfig oss) {
        VoiceConfig voice = new VoiceConfig();
        voice.coll = new VoiceConfig.Coll();
        voice.coll.minTime = minTime;
        // Only minTime varies between tests; the total upper bound is always 60 seconds.
        voice.coll.maxTime = 60;
        // A null config leaves no control, so setWishControl is skipped below and the fragment
        // runs without one.
        control = config == null ? null : new HostWishControl(config, voice, oss, "param");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new WishPage();
        // commitNow attaches the page at once, so its views exist before the fragment is attached
        // to it.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ToygerGlobals.instance.resultListener = results::add;
        wish = new WishVerifyFragment();
        if (control != null) {
            wish.setWishControl(control);
        }
        wish.onFragmentCreate(page, activity);
        wish.onViewAttach(page, activity);
        wish.onResume();
    }

    @After
    public void clearGlobals() {
        ToygerGlobals.instance.resultListener = null;
    }

    public void frame(int detectRst, int faceId, boolean lipMovement) {
        Bundle info = new Bundle();
        info.putInt("faceID", faceId);
        info.putBoolean("lipMovement", lipMovement);
        wish.onFaceFrame(detectRst, 0, info);
    }

    public static void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given time; idle(0) runs only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A face that stays, enabled after 500 ms. */
    public void face() {
        frame(0, 1, false);
        // 600 ms outlasts the 500 ms a face must stay before the page is enabled.
        idle(600);
    }

    /** Presses the trigger, moves the lips, speaks for the seconds given and lets go. */
    public void answer(int seconds) {
        page.pressRecord();
        frame(0, 1, true);
        // Seconds become milliseconds as a long, so answer(2) idles 2000 ms of speech.
        idle(seconds * 1000L);
        page.releaseRecord();
        idle(0);
    }

    public CommAlertOverlay box() {
        return page.getMessageBox();
    }

    public String code() {
        // Yields the single code, or "results: n" when there are none or several, so a test
        // expecting one code fails showing the count, such as "results: 0".
        return results.size() == 1 ? results.get(0).code : "results: " + results.size();
    }
}
