package com.alipay.face.api;

/**
 * Stand-in for the verification SDK: the host app's customisation of the scan page. An empty text
 * or a non-positive id keeps the page's own.
 */
public interface ZIMUICustomListener {
    boolean onIsPageScanCloseImageLeft();

    int onPageScanCloseImage();

    String onAlertTitle(String title);

    String onAlertMessage(String message);

    String onAlertOKButton(String ok);

    String onAlertCancelButton(String cancel);
}
