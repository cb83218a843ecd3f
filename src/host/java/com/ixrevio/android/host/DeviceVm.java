package com.ixrevio.android.host;

/**
 * The app's libraries as they start on a device, whose VM calls itself "Dalvik": Retrofit picks its platform by that
 * name, and only on Android does it deliver the app's callbacks on the main thread. On this host the JVM keeps its own
 * name; only Retrofit's platform is set up under the device's.
 */
final class DeviceVm {

    private DeviceVm() {
    }

    /** Initialises Retrofit's platform, in the test's class loader, as on a device. */
    static void startRetrofitIn(ClassLoader testLoader) throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, testLoader);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
