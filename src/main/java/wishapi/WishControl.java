package wishapi;

import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;

/**
 * The host's side of the wish step: its configs, and what it is told while the step runs.
 */
public interface WishControl {
    WishConfig getWishConfig();

    VoiceConfig getVoiceConfig();

    OSSConfig getOssConfig();

    /** Handed to the voice recorder as it is. */
    String getVoiceParam();

    void setRecording(boolean recording);

    /** Every wish is answered; the host goes on to upload and validate. */
    void onWishFinished();
}
