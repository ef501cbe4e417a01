package wishverify;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alipay.voice.api.IVoiceCallBack;
import com.alipay.voice.api.VoiceFacade;
import com.alipay.wish.evidence.EvidenceService;

import wishapi.WishControl;

/**
 * Records the wish step's items: through the voice facade, or through the evidence service when
 * the screen is recorded as evidence. Both answer voiceCallback.
 */
public class WishRecorder {
    public final Context context;
    public final VerifyState state;
    public final IVoiceCallBack voiceCallback;
    public final boolean screenEvidence;
    public WishControl wishControl;
    public VoiceFacade voiceFacade;
    public IEvidenceBinder evidenceBinder;
    /** The finished wish is being submitted. */
    public boolean submitting = false;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            evidenceBinder = (IEvidenceBinder) service;
            evidenceBinder.setVoiceCallback(voiceCallback);
            state.projectionStarted = true;
            state.ready = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            evidenceBinder = null;
        }
    };

    public WishRecorder(Context context, VerifyState state, IVoiceCallBack voiceCallback, boolean screenEvidence) {
        this.context = context;
        this.state = state;
        this.voiceCallback = voiceCallback;
        this.screenEvidence = screenEvidence;
        state.ready = !screenEvidence;
    }

    /** Binds the evidence service with the screen-capture grant and the first item's files. */
    public void startProjection(int resultCode, Intent data, String videoPath, String voicePath) {
        Intent intent = new Intent(context, EvidenceService.class)
                .putExtra("resultCode", resultCode)
                .putExtra("data", data)
                .putExtra("videoPath", videoPath)
                .putExtra("voicePath", voicePath);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /** Cancels the current recording without an answer. */
    public void stop() {
        if (voiceFacade != null) {
            voiceFacade.cancelRecord();
        }
        if (evidenceBinder != null && !state.evidenceStopped) {
            state.evidenceStopped = true;
            evidenceBinder.cancel();
        }
    }
}
