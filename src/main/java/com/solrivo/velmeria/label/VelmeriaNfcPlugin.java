/*
 * Exposes a Capacitor plugin named VelmeriaNfc that writes a 250 x 128 image to an electronic
 * label over ISO-DEP. write validates and decodes the base64 image, claims the busy flag, parks
 * the call and bitmap in shared fields, then enables reader mode on the UI thread. onTagDiscovered
 * takes a snapshot of those fields and, on one worker thread, sends select, auth, info, the image
 * commands, refresh and polling, emitting nfcProgress events along the way. The worker settles the
 * call on the UI thread. Either cancel or the worker's cleanup clears the shared fields and
 * disables reader mode.
 */
package com.solrivo.velmeria.label;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Base64;

import app.velmeria.nfc.EzSignProtocol;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "VelmeriaNfc")
public class VelmeriaNfcPlugin extends Plugin implements NfcAdapter.ReaderCallback {
    /**
     * A single worker thread, so tag transfers run one after another, never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set from a successful write until that call is settled or cancelled; a second write during
     * that time is rejected with nfc_busy.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * True only while a worker task runs, so any tag discovered during a transfer is ignored.
     */
    private final AtomicBoolean processing = new AtomicBoolean(false);
    private NfcAdapter adapter;
    /**
     * Volatile because the reader callback and the worker read it while plugin methods write it.
     */
    private volatile PluginCall pending;
    private Bitmap pendingBitmap;

    @Override
    public void load() {
        // Null on a device without NFC, which availability, write and stop all check.
        adapter = NfcAdapter.getDefaultAdapter(getContext());
    }

    @PluginMethod
    public void availability(PluginCall call) {
        JSObject result = new JSObject();
        // available reports NFC hardware, while enabled also requires NFC to be switched on.
        result.put("available", adapter != null);
        result.put("enabled", adapter != null && adapter.isEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void write(PluginCall call) {
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("Enable NFC on this Android device.", "nfc_unavailable");
            return;
        }
        Bitmap bitmap;
        try {
            // Malformed base64 makes decode throw, and the catch below turns that into
            // invalid_image.
            byte[] data = Base64.decode(call.getString("image", ""), Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only pass reads the dimensions without allocating pixels, so a 256 x 128
            // image is rejected here before any full decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth != 250 || options.outHeight != 128) {
                call.reject("Electronic label image must be exactly 250 x 128.", "invalid_image");
                return;
            }
            // A full decode can still return null even after the header parsed.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                call.reject("The electronic label image could not be decoded.", "invalid_image");
                return;
            }
        } catch (Exception error) {
            call.reject("The electronic label image is invalid.", "invalid_image", error);
            return;
        }
        // Claimed only after validation, so a rejected image never leaves busy set.
        if (!busy.compareAndSet(false, true)) {
            call.reject("An NFC transfer is already active.", "nfc_busy");
            return;
        }
        pendingBitmap = bitmap;
        pending = call;
        // Keeps the call open after this method returns, so the worker can resolve or reject it
        // later.
        call.setKeepAlive(true);
        final Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            Bundle options = new Bundle();
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
            // NFC-A and NFC-B only. Skipping the NDEF check hands the tag straight to
            // onTagDiscovered.
            adapter.enableReaderMode(
                activity,
                this,
                NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
                    | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                options
            );
            progress("Hold the electronic label against the NFC antenna.");
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Reader mode is disabled before the pending call is rejected, so no new tag starts a
        // transfer for it.
        stop();
        PluginCall current = pending;
        pending = null;
        pendingBitmap = null;
        busy.set(false);
        if (current != null) {
            current.setKeepAlive(false);
            current.reject("NFC transfer cancelled.", "nfc_cancelled");
        }
        // The cancel call itself always resolves, even when no write was pending.
        call.resolve();
    }

    @Override
    public void onTagDiscovered(final Tag tag) {
        // Snapshots the shared fields, so a later cancel or new write does not change what this
        // transfer uses.
        final PluginCall active = pending;
        final Bitmap image = pendingBitmap;
        if (active == null || image == null || !processing.compareAndSet(false, true)) return;

        executor.execute(() -> {
            IsoDep dep = null;
            try {
                dep = IsoDep.get(tag);
                if (dep == null) {
                    throw new IOException("This tag is not an ISO-DEP electronic label.");
                }
                dep.connect();
                // Each transceive below may take up to 5000 ms before failing.
                dep.setTimeout(5000);
                EzSignProtocol.checked(dep.transceive(EzSignProtocol.SELECT));
                EzSignProtocol.checked(dep.transceive(EzSignProtocol.AUTH));

                EzSignProtocol.Device device =
                    EzSignProtocol.device(EzSignProtocol.checked(dep.transceive(EzSignProtocol.INFO)));
                if (!device.supported()) {
                    throw new IOException("Unsupported display: " + device.description());
                }
                progress("Compatible display: " + device.description());

                // Row-major ARGB buffer of 250 * 128 = 32000 ints, read with a stride of 250.
                int[] pixels = new int[250 * 128];
                image.getPixels(pixels, 0, 250, 0, 0, 250, 128);
                List<byte[]> writes = EzSignProtocol.imageCommands(pixels);
                for (int index = 0; index < writes.size(); index++) {
                    EzSignProtocol.checked(dep.transceive(writes.get(index)));
                    // Counts from one, for example "Sending 3/12" after the third of twelve
                    // commands.
                    progress("Keep holding. Sending " + (index + 1) + "/" + writes.size());
                }
                EzSignProtocol.checked(dep.transceive(EzSignProtocol.REFRESH));

                // A 70 s limit with a 500 ms sleep allows at most about 140 polls, and fewer once
                // transceive time is counted.
                long deadline = System.currentTimeMillis() + 70_000;
                boolean done = false;
                while (System.currentTimeMillis() < deadline) {
                    byte[] response = EzSignProtocol.checked(dep.transceive(EzSignProtocol.POLL));
                    if (EzSignProtocol.refreshed(response)) {
                        done = true;
                        break;
                    }
                    progress("Keep holding. Display is refreshing.");
                    // An InterruptedException from the sleep ends up in the catch below as
                    // nfc_failed.
                    Thread.sleep(500);
                }
                if (!done) throw new IOException("Display refresh timed out.");

                JSObject result = new JSObject();
                result.put("ok", true);
                // uid can throw, which rejects the call even though the display has refreshed.
                result.put("uid", uid(tag.getId()));
                result.put("description", device.description());
                // No longer kept alive, so Capacitor releases the call once it is settled.
                active.setKeepAlive(false);
                getActivity().runOnUiThread(() -> active.resolve(result));
            } catch (Exception error) {
                active.setKeepAlive(false);
                getActivity().runOnUiThread(() ->
                    active.reject("Electronic label update failed: " + error.getMessage(), "nfc_failed", error)
                );
            } finally {
                if (dep != null) {
                    try {
                        dep.close();
                    } catch (IOException ignored) {
                        // The result has already been delivered.
                    }
                }
                // Cleanup runs on success and on failure, so the next write can claim busy and
                // re-enable reader mode. After a cancel, cancel has cleaned up and a newer write
                // may already be pending, so only the worker's own call is cleared.
                if (pending == active) {
                    pending = null;
                    pendingBitmap = null;
                    busy.set(false);
                    stop();
                }
                // Reset last, so a new tag is accepted only after cleanup is finished.
                processing.set(false);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Lets a running task finish but accepts no new ones.
        executor.shutdown();
    }

    private static String uid(byte[] value) throws IOException {
        // A UID must have between 4 and 10 bytes; any other length, or null, is refused.
        if (value == null || value.length < 4 || value.length > 10) {
            throw new IOException("Display has no usable NFC UID.");
        }
        StringBuilder result = new StringBuilder();
        for (byte item : value) {
            // The mask gives a value from 0 to 255, so byte -1 formats as "FF"; a 4-byte UID
            // becomes 8 hex characters.
            result.append(String.format("%02X", item & 0xff));
        }
        return result.toString();
    }

    private void progress(String message) {
        JSObject event = new JSObject();
        event.put("message", message);
        notifyListeners("nfcProgress", event);
    }

    private void stop() {
        Activity activity = getActivity();
        // Does nothing when there is no NFC adapter or no activity; otherwise reader mode is
        // disabled on the UI thread.
        if (activity != null && adapter != null) {
            activity.runOnUiThread(() -> adapter.disableReaderMode(activity));
        }
    }
}
