/*
 * Wraps an HTTP entity so that, while it writes its body, a filtering stream counts the bytes
 * passing through. The stream reports that count, together with a total supplied by the caller, to
 * the listener. A report is sent only after more than 1000 bytes have been counted since the last
 * one, so a final remainder below that is not reported.
 */
package com.torbetec.android.basis.web;

import com.torbetec.android.basis.Logger;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class UploadProgressWrapper extends HttpEntityWrapper {

    private int totalLength;
    private UploadProgressListener listener;

    UploadProgressWrapper(HttpEntity wrappedEntity, int totalLength, UploadProgressListener listener) {
        super(wrappedEntity);
        this.totalLength = totalLength;
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {

            private int written = 0;
            private int sinceReport = 0;

            private void reportProgress() {
                // Example: 4096-byte chunks trigger a report after each chunk, while single-byte
                // writes trigger one on every 1001st byte.
                if (sinceReport > 1000) {
                    sinceReport = 0;
                    Logger.debug("UploadProgressWrapper", String.format("Upload progress - written = %d, total upload = %d", written, totalLength));
                    listener.onProgress(written, totalLength);
                }
            }

            public void write(int c) throws IOException {
                super.write(c);
                written++;
                sinceReport++;
                reportProgress();
            }

            public void write(byte[] b, int off, int len) throws IOException {
                // Write directly to the wrapped stream so the bytes are not counted again by write(int)
                this.out.write(b, off, len);
                Logger.info("UploadProgressWrapper", String.format("Upload progress writeTo called with offset %d length %d, is repeatable %s",
                        off, len, isRepeatable() ? "true" : "false"));

                // Only count progress while the written total has not passed the expected length
                if (written <= totalLength) {
                    written += len;
                    sinceReport += len;
                    reportProgress();
                }
            }
        });
    }

    public static interface UploadProgressListener {
        public void onProgress(int written, int total);
    }
}
