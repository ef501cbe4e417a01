/*
 * Drives the fragment through the harness and checks what each path of the voice check produces.
 * Each test starts a fresh fragment with start, acts through the page's buttons, face frames and
 * voice responses, moves time forward with idle, and then checks the page's texts and enabled
 * flag, the fragment's state and indexes, and the one result code. Dialog buttons carry the flow:
 * on several boxes OK continues while cancel exits, and a box's OK can also be what reports the
 * final code.
 */
package wish.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alipay.face.config.WishConfig;
import com.alipay.voice.api.VoiceResponse;

import java.io.File;
import java.io.RandomAccessFile;

import codes.ZimCodes;
import facebase.BaseFaceFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WishVerifyFragmentTest extends WishHarness {

    @Test
    public void closeOpensExitDialogWhoseExitEndsTheStepOnce() {
        start(wishes(10, "Do you agree?"), 0, null);
        page.getCloseButton().performClick();
        assertEquals("Leave the check?", box().titleView.getText().toString());
        // OK is labelled Continue and keeps the step running, so no result is reported and the
        // activity stays open.
        box().okButton.performClick(); // "Continue"
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());

        page.getCloseButton().performClick();
        // Here cancel is labelled Exit; the state change that follows then reports EXIT exactly
        // once and finishes the activity.
        box().cancelButton.performClick(); // "Exit"
        wish.onStateChanged(1, 2);
        assertEquals(ZimCodes.EXIT, code());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configWithoutContentLeavesNothingToRecordAndStillExits() {
        start(new WishConfig(), 0, null);
        face();
        // A config with no wish content has no item to record, so a press is refused even with a
        // face present.
        assertFalse(page.pressRecord());
        page.getCloseButton().performClick();
        box().okButton.performClick(); // "Continue"
        page.getCloseButton().performClick();
        box().cancelButton.performClick(); // "Exit"
        wish.onDestroy();
        assertEquals(ZimCodes.EXIT, code());
    }

    @Test
    public void stateMismatchEndsWithStateError() {
        start(wishes(10, "Do you agree?"), 0, null);
        // Moving to the same state reports nothing, while running to paused here ends the step
        // with STATE_ERROR.
        wish.onStateChanged(BaseFaceFragment.STATE_RUNNING, BaseFaceFragment.STATE_RUNNING);
        assertTrue(results.isEmpty());
        wish.onStateChanged(BaseFaceFragment.STATE_RUNNING, BaseFaceFragment.STATE_PAUSED);
        assertEquals(ZimCodes.STATE_ERROR, code());
    }

    @Test
    public void setUpCleansCacheAndWithoutControlEndsWithZ7001() throws Exception {
        // A stale file in the ZLZWish cache folder must be gone after start, while the folder
        // itself remains.
        File stale = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "ZLZWish/stale.wav");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        // Started without a control, the fragment must report Z7001.
        start(null, 0, null);
        assertFalse(stale.exists());
        assertTrue(stale.getParentFile().isDirectory());
        assertEquals("Z7001", code());
    }

    @Test
    public void twoWishesRunToOnWishFinished() {
        start(wishes(10, "Do you agree?", "Is it your own wish?"), 0, null);
        assertEquals("Do you agree?", page.getFaceTips().getText().toString());
        // Before a face has stayed long enough, the page refuses a press.
        assertFalse(page.pressRecord());
        face();
        assertTrue(page.enabled);
        answer(2);
        assertEquals(1, page.wishIndex);
        assertEquals("Is it your own wish?", page.question());
        answer(2);
        assertTrue(control.wishFinished);
        assertEquals(2, wish.responseState.responses.size());
        // Two 2-second answers add up to about 4000 ms, allowing 100 ms of slack.
        assertEquals(4000, wish.responseState.duration, 100);
        assertTrue(wish.responseState.isUploadReady());
        assertTrue(results.isEmpty());

        // Finishing the wishes reports nothing by itself; the result comes only with onWishStatus.
        wish.onWishStatus(ZimCodes.SUCCESS, null);
        assertEquals(ZimCodes.SUCCESS, code());
    }

    @Test
    public void recordingUsesVoiceConfigAndTicksTheRing() throws Exception {
        start(wishes(10, "Do you agree?"), 0, null);
        // The sample rate is changed after start but before the press, and the WAV file must carry
        // it, so the recorder reads the voice config at press time.
        control.getVoiceConfig().coll.sampleFreq = 8000;
        face();
        assertTrue(page.pressRecord());
        // A second press while already recording is refused.
        assertFalse(page.pressRecord());
        assertTrue(control.recording);
        idle(3000);
        // The ring's maximum is the item time of 10 seconds, and after 3000 ms its progress is 3.
        assertEquals(10, page.getScanProgress().max);
        assertEquals(3, page.getScanProgress().progress);
        page.releaseRecord();
        try (RandomAccessFile wav = new RandomAccessFile(new File(wish.wishCacheDir, "wish_0_0.wav"), "r")) {
            wav.seek(24);
            // Bytes 24 to 27 of a WAV header hold the sample rate in little-endian order, so
            // reverseBytes turns it back into 8000.
            assertEquals(8000, Integer.reverseBytes(wav.readInt()));
        }
    }

    @Test
    public void faceLostMidRecordingResetsAndShowsZ7012() {
        start(wishes(10, "Do you agree?"), 0, null);
        face();
        page.pressRecord();
        // A detection result of 1 is a lost face; the page is still enabled at 100 ms and disabled
        // by 250 ms, so the loss takes effect only after a delay between the two.
        frame(1, 1, false);
        idle(100);
        assertTrue(page.enabled);
        idle(150);
        assertFalse(page.enabled);
        assertFalse(wish.verifyState.recording);
        assertEquals("Your face left the frame.", box().messageView.getText().toString());
    }

    @Test
    public void anotherFaceDisablesAtOnce() {
        start(wishes(10, "Do you agree?"), 0, null);
        face();
        // A different face id disables the page at once, with no message box shown.
        frame(0, 2, false);
        idle(0);
        assertFalse(page.enabled);
        assertFalse(box().getVisibility() == View.VISIBLE);
        assertFalse(page.pressRecord());
    }

    @Test
    public void noLipMovementTurnsAPassIntoZ7009() {
        start(wishes(10, "Do you agree?"), 0, null);
        face();
        page.pressRecord();
        // No frame with lip movement is sent while recording, so releasing turns the answer into
        // the no-lip-movement message and nothing is stored.
        idle(2000);
        page.releaseRecord();
        idle(0);
        assertEquals("No lip movement was seen. Read the text aloud.", box().messageView.getText().toString());
        assertTrue(wish.responseState.responses.isEmpty());
        assertFalse(control.wishFinished);
    }

    @Test
    public void localAlarmEndsWithZ7001AndExitTypeErrorWithItsCode() {
        start(wishes(10, "Do you agree?"), 0, null);
        VoiceResponse ignored = new VoiceResponse();
        ignored.reason = "Z7001";
        // Z7001 arriving before lip movement has started is ignored, and the following Z7015 shows
        // a box whose OK reports Z1032.
        wish.onVoiceResponse(ignored);
        VoiceResponse busy = new VoiceResponse();
        busy.reason = "Z7015";
        wish.onVoiceResponse(busy);
        assertTrue(results.isEmpty());
        box().okButton.performClick();
        assertEquals("Z1032", code());

        // The first part's result is cleared so that code() reads only the second start's result.
        results.clear();
        start(wishes(10, "Do you agree?"), 0, null);
        // Once lip movement has started, the Z7014 alarm ends the step with Z7001.
        wish.verifyState.startLipMovement();
        VoiceResponse alarm = new VoiceResponse();
        alarm.reason = "Z7014";
        wish.onVoiceResponse(alarm);
        assertEquals("Z7001", code());
    }

    @Test
    public void tooShortTotalShowsZ7006AndRollsBack() {
        // With minTime at 5 seconds, two 2-second answers total 4000 ms, short of 5000, so the
        // second answer is rolled back to wish 1, item 0, and the duration keeps only the first
        // 2000 ms.
        start(wishes(10, "Do you agree?", "Is it your own wish?"), 5, null);
        face();
        answer(2);
        answer(2);
        assertEquals("Your answers were too short.", box().messageView.getText().toString());
        assertFalse(control.wishFinished);
        assertEquals(1, wish.currentWishIndex);
        assertEquals(0, wish.currentItemIndex);
        assertEquals(2000, wish.responseState.duration, 100);
        box().okButton.performClick();
        // A 4-second retry brings the total to about 6000 ms, past the 5-second minimum, so the
        // wishes finish.
        answer(4);
        assertTrue(control.wishFinished);
    }

    @Test
    public void itemTimeoutShowsZ7013WithItsSeconds() {
        start(wishes(5, "Do you agree?"), 0, null);
        face();
        page.pressRecord();
        // Holding the press for the full item time of 5 seconds triggers the timeout box, whose
        // message names those 5 seconds.
        idle(5000);
        assertEquals("Time is up", box().titleView.getText().toString());
        assertEquals("Answer within 5 seconds.", box().messageView.getText().toString());
        assertFalse(wish.verifyState.recording);
    }

    @Test
    public void lifecycleAndTimeLabel() {
        start(wishes(10, "Do you agree?"), 0, null);
        // A single frame without idling shows the keep-your-face tip but does not enable the page
        // yet.
        frame(0, 1, false);
        assertEquals("Keep your face in the circle", page.getFaceTips().getText().toString());
        wish.onPause();
        assertEquals(BaseFaceFragment.STATE_PAUSED, wish.state);
        frame(0, 1, false);
        // Frames and time passing while paused must not enable the page.
        idle(600);
        assertFalse(page.enabled);
        wish.onResume();
        assertEquals(BaseFaceFragment.STATE_RUNNING, wish.state);

        face();
        page.pressRecord();
        // Destroying the fragment mid-recording means nothing is stored even after 2 seconds pass.
        wish.onDestroy();
        idle(2000);
        assertTrue(wish.responseState.responses.isEmpty());
    }
}
