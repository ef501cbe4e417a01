package wishverify;

import android.os.SystemClock;

/**
 * Where the wish step stands with the face and the current item's recording.
 */
public class VerifyState {
    /** The tracked face, -1 until the first face. */
    public int faceId = -1;
    /** When the lips were first seen moving in this recording; 0 or less: not yet. */
    public long lipMovementTime = -1L;
    public boolean faceLost = false;
    /** A recording may start: at once in voice mode, once the projection runs with evidence. */
    public boolean ready = false;
    public boolean recording = false;
    public boolean recordEnded = false;
    public boolean itemPassed = false;
    public boolean projectionStarted = false;
    public boolean evidenceStopped = false;

    public void startLipMovement() {
        lipMovementTime = SystemClock.uptimeMillis();
    }

    public void onRecordStart() {
        recording = true;
        recordEnded = false;
        evidenceStopped = false;
    }

    public void onRecordStop() {
        recording = false;
        recordEnded = true;
    }

    public boolean canRecordEvidence() {
        return projectionStarted;
    }

    /** For a new attempt; faceLost stays for whoever reset it to read. */
    public void reset() {
        lipMovementTime = -1L;
        recording = false;
        recordEnded = false;
        itemPassed = false;
    }
}
