package com.alipay.face.api;

/**
 * Stand-in for the verification SDK: the page's answers to the SDK.
 */
public interface IZimFragmentCallBack {
    interface MessageBoxCallBack {
        void onOK();

        void onCancel();
    }
}
