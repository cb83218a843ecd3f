package com.ixrevio.android.host;

/**
 * Retrofit on a device: it sees the Dalvik VM and delivers enqueue() callbacks on the main thread. On the JVM
 * it takes itself for plain Java and calls back on OkHttp's threads, so the app's callbacks would touch views
 * off the main thread. Its platform is chosen once per class loader, when first loaded: here it is loaded in
 * the sandbox while the VM names itself as a device's does.
 */
final class RetrofitHost {
    private RetrofitHost() {
    }

    static void loadAsOnDevice(ClassLoader sandbox) throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, sandbox);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
