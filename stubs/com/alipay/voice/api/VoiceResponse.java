package com.alipay.voice.api;

/**
 * Stand-in for the verification SDK: the voice check's answer for one recording: its reason code
 * (Z7000 passes), a message and the path of the recorded voice.
 */
public class VoiceResponse {
    public String reason;
    public String msg;
    public String voiceContent;
}
