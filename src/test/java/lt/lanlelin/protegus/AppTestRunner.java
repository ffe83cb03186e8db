/*
 * Runs tests under Robolectric but leaves the lt.lanlelin.protegus.standin package to the ordinary
 * class loader, not Robolectric's instrumenting one. Static state in those classes is then one
 * copy, seen both by the tests and by app code running in the sandbox.
 */
package lt.lanlelin.protegus;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, sharing the stand-in servers' classes (and so their state) with the tests. */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("lt.lanlelin.protegus.standin")
                .build();
    }
}
