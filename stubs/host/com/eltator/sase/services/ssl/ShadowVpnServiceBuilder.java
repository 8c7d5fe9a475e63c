package com.eltator.sase.services.ssl;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.strongswan.android.utils.Utils;

/**
 * Stands in for the device's VPN interface (the system side of android.net.VpnService.Builder).
 * Host side only: a Robolectric shadow for the tests and the start, configured together with
 * ShadowSslVpnService. Under Robolectric the framework has no VPN or package manager service and
 * the JVM lacks Android's address and descriptor internals, so the real Builder's establish()
 * returns null, its String address overloads and per-app rules throw, and
 * ParcelFileDescriptor.detachFd throws. This shadow parses numeric addresses itself, checks
 * packages against Robolectric's package manager, and establishes an interface backed by an
 * empty temp file whose detachFd hands out a handle; close(int) releases it. No packets flow.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static final Map<Integer, ParcelFileDescriptor> DETACHED = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(1000);

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(parse(address));
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return realBuilder;
    }

    /**
     * The interface; its detachFd gives a handle (from 1000 up) that stays open until close.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("tun", null);
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        file.delete();
        int handle = NEXT_HANDLE.getAndIncrement();
        return new ParcelFileDescriptor(tun) {
            @Override
            public int detachFd() {
                DETACHED.put(handle, tun);
                return handle;
            }
        };
    }

    /**
     * Closes the interface behind a handle from detachFd; other values are ignored.
     */
    public static void close(int handle) {
        ParcelFileDescriptor tun = DETACHED.remove(handle);
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
                // nothing is left to release
            }
        }
    }

    private static java.net.InetAddress parse(String address) {
        try {
            return Utils.parseInetAddress(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + address, e);
        }
    }
}
