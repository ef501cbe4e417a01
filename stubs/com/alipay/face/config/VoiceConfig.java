package com.alipay.face.config;

/**
 * Stand-in for the verification SDK: the voice settings the server hands in.
 */
public class VoiceConfig {
    public Coll coll;

    public Coll getColl() {
        return coll;
    }

    /** How the voice is collected; times are the bounds of all answers together, in seconds. */
    public static class Coll {
        public int channelNum = 1;
        public int sampleFreq = 16000;
        public int sampleBit = 16;
        public int minDb;
        public int minTime;
        public int maxTime;
    }
}
