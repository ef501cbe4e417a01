package com.alipay.voice.api;

/**
 * Stand-in for the verification SDK: receives the voice check's answer.
 */
public interface IVoiceCallBack {
    void onVoiceResponse(VoiceResponse response);
}
