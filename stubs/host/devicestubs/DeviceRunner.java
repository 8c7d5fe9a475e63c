package devicestubs;

import com.eltator.sase.SaseApplication;
import com.eltator.sase.utils.MdmConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * Host side, used by the tests and the start only: the Robolectric runner that plays the device.
 * Before the app's Application is created it installs the device keystore and system CA store
 * stand-ins, which a real device has from boot.
 */
public class DeviceRunner extends RobolectricTestRunner {

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        DeviceKeyStore.install();
        DeviceCaStore.install();
    }

    /** A device starts each launch in a new process; here one JVM runs every test. */
    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return NewProcess.class;
    }

    /**
     * Before each test lets Retrofit answer on the main thread as on a device (DeviceVm); after
     * each test drops what the app keeps in statics across Application instances (the
     * preferences SaseApplication publishes and PreferenceStore reuses, the managed configuration
     * MdmConfig holds), as the process end would.
     */
    public static class NewProcess extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            DeviceVm.useMainThreadCallbacks();
            super.beforeTest(method);
        }

        @Override
        public void afterTest(Method method) {
            SaseApplication.setAppPreferences(null);
            for (Field field : MdmConfig.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        field.set(null, field.getType() == boolean.class ? false : null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
