package com.ixrevio.android.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric as the app meets a device at start: the content providers of the manifest (the app's own, the file
 * provider, Firebase's init provider) are created, by initOrder, before the Application's onCreate. Plain
 * Robolectric creates them only when first asked for, so FirebaseApp would stay uninitialised.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // the test environment lives in the sandbox's class loader: its switch is reached by reflection
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        RetrofitHost.loadAsOnDevice(sandbox.getRobolectricClassLoader());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        FreshProcess.resetIn(bootstrappedMethod.getDeclaringClass().getClassLoader());
        super.afterTest(method, bootstrappedMethod);
    }
}
