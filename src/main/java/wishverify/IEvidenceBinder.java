package wishverify;

import com.alipay.voice.api.IVoiceCallBack;

/**
 * What the evidence service's binder is to the recorder.
 */
public interface IEvidenceBinder {
    /** Where the service answers each stopped recording. */
    void setVoiceCallback(IVoiceCallBack callback);

    /** Stops the current recording without an answer. */
    void cancel();
}
