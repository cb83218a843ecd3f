package com.ixrevio.android.barcode.zxing.camera.open;

/**
 * Simple enumeration of the directions a camera can face on the device.
 */
public enum CameraFacing {

    /**
     * Declaration order sets the ordinals: BACK is 0, FRONT is 1.
     */
    BACK,
    FRONT;

}
