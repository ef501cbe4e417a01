/*
 * Checks that the files of a finished wish reach a local object store through the shared uploader,
 * and that an unreachable store is reported file by file. Each test gets a fresh store and a reset
 * uploader in startStore, and stopStore shuts the store down afterwards. The upload helper runs
 * the uploader with a callback that collects failing file names in the shared failed list and
 * hands the finish code back through a latch, so a test blocks until the upload ends.
 */
package wish.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.voice.api.VoiceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import objectstore.ObjectStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import oss.OssUploader;
import wishutil.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class OssUploadTest extends WishHarness {
    /**
     * Filled by the callback's error method; JUnit makes a new test instance per test, so it
     * starts empty each time.
     */
    private final List<String> failed = new ArrayList<>();
    private ObjectStore store;

    @Before
    public void startStore() throws Exception {
        store = new ObjectStore(0);
        // The uploader is a process-wide singleton, so it is reset before each test so that one
        // test's queued state does not carry into the next.
        OssUploader.getInstance().reset();
    }

    @After
    public void stopStore() {
        store.stop();
    }

    private int upload(String endpoint) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback write the finish code; -1 would remain
        // only if onFinish never ran, and then the await assertion fails first.
        final int[] errorCode = {-1};
        // Uploads whatever was queued earlier, through addFile or generateOssContent, with the
        // same credentials that oss() puts in the config.
        OssUploader.getInstance().upload(null, endpoint, "key", "secret", "token", new OssUploader.UploadCallback() {
            public boolean onUploadError(int index, String bucketName, String fileName, String errorMsg) {
                failed.add(fileName);
                return true;
            }

            public boolean onUploadSuccess(int index, String bucketName, String fileName) {
                return true;
            }

            public void onFinish(int code, int retryTime) {
                errorCode[0] = code;
                done.countDown();
            }
        });
        // Fails the test if onFinish does not arrive within 10 seconds instead of letting it hang.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return errorCode[0];
    }

    @Test
    public void finishedWishGoesUpUnderItsFileIds() throws Exception {
        start(wishes(10, "Do you agree?", "Is it your own wish?"), 0, oss(store.endpoint()));
        face();
        answer(2);
        answer(3);
        // Queues the face bytes and the two recorded voice files for upload under the config's
        // bucket and prefix.
        wish.generateOssContent(new byte[] {1, 2, 3}, control.getOssConfig());
        assertEquals(0, upload(store.endpoint()));
        List<String> ids = wish.getValidateParams().voiceAudioFileIds;
        // Each id is the bucket, then the prefix "v1", the kind and the answer index, for example
        // "/bucket/v1_wish_voice_1.wav" for the second answer.
        assertEquals(List.of("/bucket/v1_wish_voice_0.wav", "/bucket/v1_wish_voice_1.wav"), ids);
        for (int i = 0; i < 2; i++) {
            VoiceResponse response = wish.responseState.responses.get(i);
            assertArrayEquals(FileUtil.readBytes(response.voiceContent), store.objects.get(ids.get(i)));
        }
        assertArrayEquals(new byte[] {1, 2, 3}, store.objects.get("/bucket/v1_face.jpg"));
        assertTrue(failed.isEmpty());
    }

    @Test
    public void aLateAnswerWakesTheWaitingUpload() throws Exception {
        start(wishes(10, "Do you agree?"), 0, oss(store.endpoint()));
        face();
        answer(2);
        // Marking the voice unfinished makes generateOssContent wait, so it runs on its own
        // thread, which must still be alive 200 ms later.
        wish.responseState.setVoiceFinished(false);
        Thread submit = new Thread(() -> wish.generateOssContent(null, control.getOssConfig()));
        submit.start();
        Thread.sleep(200);
        assertTrue(submit.isAlive());
        VoiceResponse last = new VoiceResponse();
        last.reason = "Z7000";
        // The late response with reason Z7000 ends the wait, after which one voice file id is
        // expected.
        wish.onVoiceResponse(last);
        submit.join(5000);
        assertEquals(1, wish.voiceFileIds.size());
    }

    @Test
    public void unreachableStoreReportsEachFileAndFails() throws Exception {
        // The endpoint is read before the store stops, so the uploader aims at a closed store.
        String endpoint = store.endpoint();
        store.stop();
        OssUploader.getInstance().addFile(6, "bucket", "a.wav", new byte[] {1});
        assertTrue(upload(endpoint) != 0);
        assertEquals(List.of("a.wav"), failed);
    }
}
