package devicestubs;

/**
 * Host side, used by the tests only: stands in for the device's VM name where Retrofit reads it.
 * Retrofit delivers call results on the main thread when the VM is "Dalvik" (a device) and on
 * OkHttp's threads otherwise, so under Robolectric the app's callbacks would run off the main
 * thread, where its dialogs and views can't be used. This makes Retrofit take the device's choice:
 * results are posted to the main looper, which the tests idle.
 */
public final class DeviceVm {
    private DeviceVm() {
    }

    /**
     * Call inside the Robolectric sandbox (DeviceRunner does, before each test) before the app's
     * first Retrofit call; once Retrofit has chosen, later calls change nothing.
     */
    public static synchronized void useMainThreadCallbacks() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, DeviceVm.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
