/*
 * Finds the generated view binding classes by listing the directory that holds HeaderBinding's
 * compiled class. It then calls each binding's static inflate(LayoutInflater) by reflection with
 * an inflater that carries the app theme. Failures are collected instead of stopping the loop, so
 * one run reports every broken binding. A final count check keeps a scan that finds almost nothing
 * from passing.
 */
package app.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.verizon.trustedconnection.R;

import devicestubs.DeviceRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Every view binding inflates its layout and finds each view it binds.
 */
@RunWith(DeviceRunner.class)
public class BindingsInflateTest {

    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        // The theme wrapper lets layouts that use theme attributes resolve them.
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        // Requires the classes to be loaded from a directory, since the URL is turned into a File.
        File dir = new File(HeaderBinding.class.getResource("HeaderBinding.class").toURI()).getParentFile();
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (String name : dir.list()) {
            // Accepts names like "XBinding.class" and "XBinding2.class" (one digit), and skips
            // inner classes such as "XBinding$1.class".
            if (!name.endsWith("Binding.class") && !name.matches(".*Binding\\d\\.class")) {
                continue;
            }
            Class<?> binding = Class.forName("app.databinding." + name.replace(".class", ""));
            Method inflate;
            try {
                // Classes without a one-argument inflate are skipped, not counted as failures.
                inflate = binding.getMethod("inflate", LayoutInflater.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                Object bound = inflate.invoke(null, inflater);
                assertNotNull(binding.getMethod("getRoot").invoke(bound));
                inflated++;
            } catch (Exception e) {
                // Reflection wraps the real error in an InvocationTargetException, so its cause is
                // reported when present.
                failures.add(binding.getSimpleName() + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        // Comparing against an empty list makes the failure message show every collected error.
        assertEquals(new ArrayList<String>(), failures);
        // Guards against a scan that finds too few bindings and passes without testing them.
        assertTrue(inflated > 30);
    }
}
