/*
 * Receives one ToygerResult per call through its single onResult method.
 */
package pelsafen.ui;

import result.ToygerResult;

public interface PelsafenResultListener {
    void onResult(ToygerResult result);
}
