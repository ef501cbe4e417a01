package wishverify;

import com.alipay.wish.evidence.EvidenceService;

/**
 * Starts recording an item's screen and voice; posted to the service's handler.
 */
public class StartEvidenceTask implements Runnable {
    private final EvidenceService service;
    private final String videoPath;
    private final String voicePath;

    public StartEvidenceTask(EvidenceService service, String videoPath, String voicePath) {
        this.service = service;
        this.videoPath = videoPath;
        this.voicePath = voicePath;
    }

    @Override
    public void run() {
        service.startRecord(videoPath, voicePath);
    }
}
