/*
 * Declares the calls a wish page takes and the trigger callback it calls back, with plain holders
 * for its wishes and their items; WishMode gives each mode a type string, such as readMode for
 * FOLLOW_READ_MODE.
 */
package com.alipay.wish.api;

import com.alipay.face.api.IZimFragment;

import java.util.List;

/**
 * Stand-in for the verification SDK: the contract of the wish page, a scan page that also shows
 * the wishes to confirm by voice and has a record trigger.
 */
public interface IZimWishFragment extends IZimFragment {
    void setWishTriggerCallBack(IWishCallBack callBack);

    void onWishContentUpdate(WishContent content);

    void onWishVerify(int wishIndex);

    void onWishItemVerify(int itemIndex);

    void onWishItemCompleted(int itemIndex);

    void onWishItemReset();

    void onWishStatusEnable();

    void onWishStatusDisable();

    /** What the record trigger calls. */
    interface IWishCallBack {
        void onWishReset();

        boolean startRecordWish();

        boolean endRecordWish();
    }

    enum WishMode {
        FOLLOW_READ_MODE("readMode"), CODE_MODE("codeMode"), QA_MODE("qaMode"), REGISTER_MODE("registerMode");

        private final String type;

        WishMode(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    class WishContent {
        private List<Wish> wishes;

        public List<Wish> getWishes() {
            return wishes;
        }

        public void setWishes(List<Wish> wishes) {
            this.wishes = wishes;
        }
    }

    class Wish {
        private String wishTitle;
        private WishMode wishMode;
        private List<Item> content;

        public void setWishTitle(String wishTitle) {
            this.wishTitle = wishTitle;
        }

        public WishMode getWishMode() {
            return wishMode;
        }

        public void setWishMode(WishMode wishMode) {
            this.wishMode = wishMode;
        }

        public List<Item> getContent() {
            return content;
        }

        public void setContent(List<Item> content) {
            this.content = content;
        }
    }

    class Item {
        private String answerType;
        private String question;
        private String answerTitle;
        private int time;

        public Item setAnswerType(String answerType) {
            this.answerType = answerType;
            return this;
        }

        public String getQuestion() {
            return question;
        }

        public Item setQuestion(String question) {
            this.question = question;
            return this;
        }

        public Item setAnswerTitle(String answerTitle) {
            this.answerTitle = answerTitle;
            return this;
        }

        public int getTime() {
            return time;
        }

        public Item setTime(int time) {
            this.time = time;
            return this;
        }
    }
}
