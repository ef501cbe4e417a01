package host;

import com.alipay.face.config.OSSConfig;
import com.alipay.face.config.VoiceConfig;
import com.alipay.face.config.WishConfig;

import wishapi.WishControl;

/**
 * Stand-in for the verification SDK's side of the wish step: holds the configs and voice param it
 * is given and notes what the step tells it.
 */
public class HostWishControl implements WishControl {
    private final WishConfig wishConfig;
    private final VoiceConfig voiceConfig;
    private final OSSConfig ossConfig;
    private final String voiceParam;
    public boolean recording = false;
    public boolean wishFinished = false;

    public HostWishControl(WishConfig wishConfig, VoiceConfig voiceConfig, OSSConfig ossConfig, String voiceParam) {
        this.wishConfig = wishConfig;
        this.voiceConfig = voiceConfig;
        this.ossConfig = ossConfig;
        this.voiceParam = voiceParam;
    }

    @Override
    public WishConfig getWishConfig() {
        return wishConfig;
    }

    @Override
    public VoiceConfig getVoiceConfig() {
        return voiceConfig;
    }

    @Override
    public OSSConfig getOssConfig() {
        return ossConfig;
    }

    @Override
    public String getVoiceParam() {
        return voiceParam;
    }

    @Override
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    @Override
    public void onWishFinished() {
        wishFinished = true;
    }
}
