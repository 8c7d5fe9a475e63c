package devicestubs;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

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
}
