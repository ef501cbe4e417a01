/*
 * Runs one whole wish verification under Robolectric and prints each stage. It builds the configs,
 * presets the global tip text and listeners, adds a WishPage to a bare activity, and drives a
 * WishVerifyFragment by hand: lifecycle calls, then face frames that advance the main looper, then
 * pressing and releasing the page's record trigger until control.wishFinished turns true. It then
 * queues the face picture, uploads the queue to the ObjectStore and waits on a latch, because the
 * upload answers on a worker thread. Whether every expected path reached the store decides the
 * code handed to onWishStatus.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.alipay.face.api.ZIMUICustomListener;
import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import codes.ZimCodes;
import config.ToygerText;
import core.ToygerGlobals;
import host.HostWishControl;
import host.WishPage;
import objectstore.ObjectStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import oss.OssUploader;
import wish.control.WishVerifyFragment;

/**
 * The host's part, under Robolectric: opens the page, runs a two-wish voice step on it, uploads
 * to the stand-in object store and prints what the page shows, what the store holds and the
 * result. Run: mvn test -Dtest=WishExample
 */
@RunWith(RobolectricTestRunner.class)
public class WishExample {
    /**
     * Set in run before show is first called, since show reads the tip and message box from it.
     */
    private WishPage page;

    /**
     * One wish holding a single item of 10 seconds, such as a readMode wish whose only item is the
     * sentence to read.
     */
    private static WishConfig.WishContent wish(String type, String question) {
        WishConfig.WishItem item = new WishConfig.WishItem();
        item.question = question;
        item.time = 10;
        WishConfig.WishContent wish = new WishConfig.WishContent();
        wish.recognizeType = type;
        wish.content = List.of(item);
        return wish;
    }

    /**
     * The dialog part is added only while the page shows a message box, so a step without one
     * prints just the tip.
     */
    private void show(String step) {
        String dialog = page.hasShowMessageBox() ? ", dialog: " + page.getMessageBox().messageView.getText() : "";
        System.out.println(step + " | tip: " + page.getFaceTips().getText() + dialog);
    }

    /**
     * Each frame reports face 7 with detectRst and alert 0, then advances the main looper by 500
     * ms so that posted timers and callbacks due by then run.
     */
    private static void frame(WishVerifyFragment controller, boolean lipMovement) {
        Bundle info = new Bundle();
        info.putInt("faceID", 7);
        info.putBoolean("lipMovement", lipMovement);
        controller.onFaceFrame(0, 0, info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void run() throws Exception {
        // The endpoint comes from the store itself, so the signed PUTs below go to it and its
        // objects map can be read afterwards.
        ObjectStore store = new ObjectStore(0);
        OSSConfig oss = new OSSConfig();
        oss.OssEndPoint = store.endpoint();
        oss.BucketName = "wishes";
        oss.FileNamePrefix = "demo";
        oss.AccessKeyId = "demo-key";
        oss.AccessKeySecret = "demo-secret";
        WishConfig config = new WishConfig();
        config.wishContent = List.of(wish("readMode", "Please read: I buy this policy of my own will."),
                wish("qaMode", "Do you know the policy can be cancelled within 15 days?"));
        VoiceConfig voice = new VoiceConfig();
        voice.coll = new VoiceConfig.Coll();
        voice.coll.minTime = 2;
        voice.coll.maxTime = 60;
        HostWishControl control = new HostWishControl(config, voice, oss, "demo");

        // A preset tip; ToygerText keeps the page's own tip only when this is null or empty.
        ToygerText.faceTipsText = "Face the screen and read aloud";
        // Every alert text is returned as null, and the close image is asked for on the left with
        // icon 0.
        ToygerGlobals.instance.uiCustomListener = new ZIMUICustomListener() {
            public boolean onIsPageScanCloseImageLeft() { return true; }
            public int onPageScanCloseImage() { return 0; }
            public String onAlertTitle(String title) { return null; }
            public String onAlertMessage(String message) { return null; }
            public String onAlertOKButton(String ok) { return null; }
            public String onAlertCancelButton(String cancel) { return null; }
        };
        // finishWithCode calls this at most once, so exactly one result line is printed however
        // the step ends.
        ToygerGlobals.instance.resultListener = result -> System.out.println("result: ToygerResult " + result.code);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new WishPage();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.onCameraPreviewBegin();
        show("page open");

        // The wish control has to be set before the lifecycle calls, and onResume has to come
        // after creation and attachment, because it is what sets the controller's state to running
        // before frames arrive.
        WishVerifyFragment controller = new WishVerifyFragment();
        controller.setWishControl(control);
        controller.onFragmentCreate(page, activity);
        controller.onViewAttach(page, activity);
        controller.onResume();
        // Two frames without lip movement let the face be picked up before the record trigger is
        // read.
        frame(controller, false);
        frame(controller, false);
        System.out.println("face found, record trigger enabled: " + page.enabled);
        // Each pass answers one item. Six lip-moving frames of 500 ms each give 3 s of simulated
        // time before the release.
        while (!control.wishFinished) {
            show("wish " + (page.wishIndex + 1) + ", item " + (page.itemIndex + 1));
            System.out.println("  press record: " + page.pressRecord());
            for (int i = 0; i < 6; i++) {
                frame(controller, true);
            }
            // The release goes in first; the idle that follows runs whatever it posted that is
            // already due, before the answers are counted.
            page.releaseRecord();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  answer after 3 s passed, answers: " + controller.responseState.responses.size());
        }
        System.out.println("wish finished, answers last " + controller.responseState.duration + " ms");

        // Empties the shared singleton queue, so the upload sends only what generateOssContent
        // queues here. The base controller queues the picture in bucket wishes as demo_face.jpg.
        OssUploader.getInstance().reset();
        controller.generateOssContent(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, oss);
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> failed = new ArrayList<>();
        // Both callbacks return true, so a failed file does not stop the others. Failures are
        // collected, and onFinish releases the latch.
        OssUploader.getInstance().upload(activity, oss.OssEndPoint, oss.AccessKeyId, oss.AccessKeySecret, oss.SecurityToken, new OssUploader.UploadCallback() {
            public boolean onUploadError(int index, String bucketName, String fileName, String errorMsg) {
                failed.add(fileName + ": " + errorMsg);
                return true;
            }

            public boolean onUploadSuccess(int index, String bucketName, String fileName) {
                return true;
            }

            public void onFinish(int errorCode, int retryTime) {
                done.countDown();
            }
        });
        // The latch lets the test thread read failed safely once the worker thread has counted
        // down.
        done.await(10, TimeUnit.SECONDS);
        // A TreeSet sorts the paths, so the listing comes out in the same order on every run.
        for (String path : new java.util.TreeSet<>(store.objects.keySet())) {
            System.out.println("store holds " + path + " (" + store.objects.get(path).length + " bytes)");
        }
        // A copy, so that adding the face path leaves the params' own list untouched. The face
        // path matches the resource /bucket/fileName that OssUploader puts to.
        List<String> sent = new ArrayList<>(controller.getValidateParams().voiceAudioFileIds);
        sent.add("/wishes/demo_face.jpg");
        // Arrived only when no error callback ran and the store holds every expected path.
        boolean arrived = failed.isEmpty() && store.objects.keySet().containsAll(sent);
        System.out.println("every file arrived: " + arrived + (failed.isEmpty() ? "" : " " + failed));
        // The step's own failure code stands for a rejected verification.
        controller.onWishStatus(arrived ? ZimCodes.SUCCESS : "Z7001", null);
        // Shows whether ending the step finished the host activity, as finishWithCode does when an
        // activity is attached.
        System.out.println("host activity finishing: " + activity.isFinishing());
        store.stop();
    }
}
