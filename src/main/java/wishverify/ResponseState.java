package wishverify;

import com.alipay.voice.api.VoiceResponse;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The passed answers of the wish step and how it ends.
 */
public class ResponseState {
    public final List<VoiceResponse> responses = new ArrayList<>();
    /** Length of the passed answers' recordings together, in ms. */
    public long duration = 0L;
    public boolean wishFinished = false;
    public boolean verifySuccess = false;
    public boolean evidenceSuccess = false;
    /** A voice answer is still to come. */
    public boolean voicePending = true;

    public void addResponse(VoiceResponse response) {
        responses.add(response);
        duration += lengthOf(response);
        voicePending = false;
    }

    /** Takes the last answer off. */
    public void rollback() {
        if (!responses.isEmpty()) {
            duration -= lengthOf(responses.remove(responses.size() - 1));
        }
    }

    public boolean isUploadReady() {
        return wishFinished && !voicePending;
    }

    public void setVoiceFinished(boolean voiceFinished) {
        voicePending = !voiceFinished;
    }

    public boolean isWishFinished() {
        return wishFinished;
    }

    public void setWishFinished(boolean wishFinished) {
        this.wishFinished = wishFinished;
    }

    public boolean isVerifySuccess() {
        return verifySuccess;
    }

    public void setVerifySuccess(boolean verifySuccess) {
        this.verifySuccess = verifySuccess;
    }

    public boolean isEvidenceSuccess() {
        return evidenceSuccess;
    }

    public void setEvidenceSuccess(boolean evidenceSuccess) {
        this.evidenceSuccess = evidenceSuccess;
    }

    /** The length of the answer's WAV recording in ms: its PCM data over the header's byte rate. */
    private static long lengthOf(VoiceResponse response) {
        if (response.voiceContent == null) {
            return 0L;
        }
        try (RandomAccessFile wav = new RandomAccessFile(new File(response.voiceContent), "r")) {
            wav.seek(28);
            long byteRate = Integer.reverseBytes(wav.readInt());
            return byteRate <= 0 ? 0L : (wav.length() - 44) * 1000 / byteRate;
        } catch (IOException e) {
            return 0L;
        }
    }
}
