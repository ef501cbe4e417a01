package com.alipay.face.network.model;

import java.util.List;

/**
 * Stand-in for the verification SDK: what the validate request sends beside the face.
 */
public class ValidateParams {
    public List<String> voiceAudioFileIds;
    public List<String> screenVideoFileIds;

    public ValidateParams setVoiceAudioFileIds(List<String> ids) {
        voiceAudioFileIds = ids;
        return this;
    }

    public ValidateParams setScreenVideoFileIds(List<String> ids) {
        screenVideoFileIds = ids;
        return this;
    }
}
