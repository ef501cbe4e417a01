package facebase;

import wishapi.WishControl;

/**
 * A controller that the host hands its WishControl to.
 */
public interface WishControlHolder {
    void setWishControl(WishControl wishControl);
}
