/*
 * Covers wishes recorded with screen evidence. startWithEvidence builds one wish of two items with
 * screenEvidence on and expects the fragment to ask for screen capture with request code 1001,
 * which the tests then answer through onActivityResult. A denied request must show a message whose
 * OK ends the step with Z1031. A granted one binds an EvidenceService created by Robolectric,
 * records both items while idling that service's looper, and expects success and two screen videos
 * in the store.
 */
package wish.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.WishConfig;
import com.alipay.wish.api.WishResponse;
import com.alipay.wish.evidence.EvidenceService;

import codes.ZimCodes;
import objectstore.ObjectStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenEvidenceTest extends WishHarness {

    /** One wish of two items, screen recorded as evidence. */
    private void startWithEvidence(OSSConfig oss) {
        WishConfig config = wishes(10, "Do you agree?");
        // Adds the second question as another item of the same wish, not as a second wish, by
        // borrowing the item that wishes() builds.
        config.wishContent.get(0).content.add(wishes(10, "Is it your own wish?").wishContent.get(0).content.get(0));
        config.controlConfig = new WishConfig.ControlConfig();
        config.controlConfig.screenEvidence = true;
        start(config, 0, oss);
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void deniedCaptureShowsZ1031() {
        startWithEvidence(null);
        // A cancelled result with no data stands for the user refusing the capture.
        wish.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("Screen recording was not allowed.", box().messageView.getText().toString());
        box().okButton.performClick();
        assertEquals("Z1031", code());
    }

    @Test
    public void grantedCaptureRecordsThroughTheServiceAndUploadsTheVideos() throws Exception {
        ObjectStore store = new ObjectStore(0);
        startWithEvidence(oss(store.endpoint()));
        EvidenceService service = Robolectric.setupService(EvidenceService.class);
        // Makes binding to EvidenceService return this instance's binder, so the fragment talks to
        // the service the test holds.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, EvidenceService.class), service.onBind(null));
        wish.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        wish.onResume();
        idle(0);
        face();
        for (int i = 0; i < 2; i++) {
            assertTrue(page.pressRecord());
            // The service does its work on the looper of its field a, which the main-looper idle
            // does not run, so it is idled after each press and each release.
            shadowOf(service.a.getLooper()).idle();
            frame(0, 1, true);
            idle(2000);
            page.releaseRecord();
            shadowOf(service.a.getLooper()).idle();
            idle(0);
        }
        assertTrue(control.wishFinished);
        assertTrue(wish.responseState.responses.get(1) instanceof WishResponse);

        wish.generateOssContent(null, control.getOssConfig());
        wish.recordFinished(true);
        // Polls at most 100 times at 50 ms, about 5 seconds, for the result, idling the main
        // looper each time so that posted callbacks run.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(ZimCodes.SUCCESS, code());
        assertTrue(store.objects.containsKey("/bucket/v1_wish_video_0.mp4"));
        assertTrue(store.objects.containsKey("/bucket/v1_wish_video_1.mp4"));
        assertEquals(2, wish.getValidateParams().screenVideoFileIds.size());
        // There is no @After here, so the fragment and the store are torn down at the end of the
        // test.
        wish.onDestroy();
        store.stop();
    }
}
