package core;

import com.alipay.face.api.ZIMUICustomListener;

import pelsafen.ui.PelsafenResultListener;

/**
 * What the host hands in for a verification, shared by the page and the controller.
 */
public class ToygerGlobals {
    public static final ToygerGlobals instance = new ToygerGlobals();
    public ZIMUICustomListener uiCustomListener;
    public PelsafenResultListener resultListener;
}
