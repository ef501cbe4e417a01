package com.alipay.face.config;

import java.util.List;

/**
 * Stand-in for the verification SDK: the wishes to confirm by voice and how they are recorded.
 */
public class WishConfig {
    public List<WishContent> wishContent;
    public ControlConfig controlConfig;

    public static class WishContent {
        public String recognizeType;
        public String recognizeTypeName;
        public List<WishItem> content;
    }

    public static class WishItem {
        public String answerType;
        public String question;
        public String answerTitle;
        public int time;
    }

    public static class ControlConfig {
        public boolean screenEvidence;
    }
}
