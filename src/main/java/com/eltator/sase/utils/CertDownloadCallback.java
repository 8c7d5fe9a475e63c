/*
 * Receives the result of an intermediate-certificate download request and reports the outcome
 * through the listener held in IntermediateCertHandler. A failed call or a non-success HTTP status
 * reports DOWNLOAD_FAILED at once. A successful response goes to a new thread. That thread streams
 * the body into temp.crt under the app files directory, then imports the file into the keystore
 * through CertificateUtils using IntermediateCertHandler.context. A failed stage reports
 * DOWNLOAD_FAILED and stops, so CERT_DOWNLOADED is sent only after both the write and the import
 * complete.
 */
package com.eltator.sase.utils;

import android.util.Log;

import com.eltator.sase.SaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.strongswan.android.utils.CertificateUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CertDownloadCallback implements Callback<ResponseBody> {
    private static final String TAG = "IntermediateCertHandler";

    /**
     * Runs off the callback thread. The path is fixed, so each download overwrites the previous
     * temp.crt, and two overlapping downloads write to the same file.
     */
    private static void saveCertificate(Response<ResponseBody> response) {

        InputStream inputStream = null;
        OutputStream outputStream = null;
        String path = SaseApplication.getInstance().getFilesDir().getAbsolutePath() + File.separator + "temp.crt";

        try {
            byte[] buff = new byte[4 * 1024];
            // OkHttp reports -1 when the length is unknown, so the progress log may read, for
            // example, 8192 of -1.
            long filesize = response.body().contentLength();
            long total = 0;
            inputStream = response.body().byteStream();
            outputStream = new FileOutputStream(path);

            // Copies in 4 KB chunks until read returns -1 at end of stream; a short final read of,
            // say, 1000 bytes writes only those 1000 bytes.
            while (true) {
                int read = inputStream.read(buff);

                if (read == -1) {
                    break;
                }

                outputStream.write(buff, 0, read);
                total += read;
                Log.d(TAG, "file download: " + total + " of " + filesize);
            }

            outputStream.flush();
        } catch (IOException e) {
            AppLogger.error(TAG, "Failed to download file: " + e.getMessage());
            // The static listener is read once into a local so the null check and the call use the
            // same object even if setListener runs on another thread in between.
            IntermediateCertHandler.CertHandlerListener listener = IntermediateCertHandler.listener;
            if (listener != null) {
                listener.onStatusChanged(IntermediateCertHandler.ResponseType.DOWNLOAD_FAILED);
            }
            // Returning here skips the keystore import, so a partially written file is not
            // imported.
            return;
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close; close errors are only logged and do not change the reported status.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AppLogger.error(TAG, "IOException: " + e);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AppLogger.error(TAG, "IOException: " + e);
                }
            }
        }

        // Save certificate in keystore certificate
        try (FileInputStream certStream = new FileInputStream(path)) {
            // Relies on IntermediateCertHandler.context having been set through setContext before
            // the download completes.
            CertificateUtils certificateUtils = new CertificateUtils(IntermediateCertHandler.context);
            certificateUtils.importCertificate(certStream);
        } catch (IOException e) {
            AppLogger.error(TAG, "FileInputStream: " + e.getMessage());
            IntermediateCertHandler.CertHandlerListener listener = IntermediateCertHandler.listener;
            if (listener != null) {
                listener.onStatusChanged(IntermediateCertHandler.ResponseType.DOWNLOAD_FAILED);
            }
            return;
        }

        // Notify listener
        IntermediateCertHandler.CertHandlerListener listener = IntermediateCertHandler.listener;
        if (listener != null) {
            listener.onStatusChanged(IntermediateCertHandler.ResponseType.CERT_DOWNLOADED);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        AppLogger.error(TAG, "Failed to download file: " + t.getMessage());

        IntermediateCertHandler.CertHandlerListener listener = IntermediateCertHandler.listener;
        if (listener != null) {
            listener.onStatusChanged(IntermediateCertHandler.ResponseType.DOWNLOAD_FAILED);
        }
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A non-2xx status is reported as a download failure without writing or importing
        // anything.
        if (!response.isSuccessful()) {
            AppLogger.error(TAG, "Failed to download file: " + response);

            IntermediateCertHandler.CertHandlerListener listener = IntermediateCertHandler.listener;
            if (listener != null) {
                listener.onStatusChanged(IntermediateCertHandler.ResponseType.DOWNLOAD_FAILED);
            }

        } else {
            // Retrofit on Android delivers this callback on the main thread, so the file write and
            // keystore import run on a fresh thread instead.
            new Thread(() -> saveCertificate(response)).start();
        }
    }
}
