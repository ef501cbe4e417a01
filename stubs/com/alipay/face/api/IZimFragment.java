package com.alipay.face.api;

import android.widget.FrameLayout;

/**
 * Stand-in for the verification SDK: the contract of the page that the SDK adds to its activity
 * and drives while it scans a face.
 */
public interface IZimFragment {
    FrameLayout getCameraContainer();

    FrameLayout getPhotinusContainer();

    boolean onBackPressed();

    void onVerifyBegin();

    void onVerifyEnd();

    boolean isActive();

    void onCameraPreviewBegin();

    void onCameraPreviewEnd();

    void onCameraSizeChanged(double previewWidth, double previewHeight);

    void onPhotinusBegin();

    void onPhotinusEnd();

    void onFaceTipsUpdateFace(String faceTips, String messageCode);

    boolean onMessageBoxShow(String title, String content, String btnOk, String btnCancel, IZimFragmentCallBack.MessageBoxCallBack callBack);

    void hideMessageBox();

    void onPhotinusColorUpdate(int color);

    boolean hasShowMessageBox();

    void onRetry(int pageCount);

    void onTimeChanged(int lastTime, int totalTime);

    void setCloseCallBack(ICloseCallBack callBack);

    interface ICloseCallBack {
        void onClose();
    }
}
