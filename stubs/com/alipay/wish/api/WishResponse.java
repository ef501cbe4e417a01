package com.alipay.wish.api;

import com.alipay.voice.api.VoiceResponse;

/**
 * Stand-in for the verification SDK: the answer for one item recorded in screen-evidence mode,
 * with the path of the screen video beside the voice.
 */
public class WishResponse extends VoiceResponse {
    public String evidenceContent;
}
