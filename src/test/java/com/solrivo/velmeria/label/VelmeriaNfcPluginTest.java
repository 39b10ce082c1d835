/*
 * Tests VelmeriaNfcPlugin end to end through Page and EzSignLabelStandIn. It covers availability
 * for each NFC setup, a full picture write to a held label with its progress events and command
 * sequence, cancellation at several points, and the write error codes. A write call puts the
 * plugin into reader mode, and the test then holds a tag with Page.hold. The plugin talks to the
 * label and reports progress as nfcProgress listener events before the write resolves or rejects.
 */
package com.solrivo.velmeria.label;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EzSignLabelStandIn;

@RunWith(RobolectricTestRunner.class)
public class VelmeriaNfcPluginTest {
    /**
     * Four bytes in hex; hold decodes it into the tag id, and a successful write returns it in
     * this same form.
     */
    private static final String UID = "04A10BFF";

    private static String write(BufferedImage image) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Options for write: the image as a PNG in Base64 under "image".
        return new JSONObject().put("image", Base64.getEncoder().encodeToString(png.toByteArray())).toString();
    }

    private static JSONObject error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error");
    }

    @Test
    public void availabilityReportsNoHardwareOffAndOn() throws Exception {
        for (String nfc : new String[] {"none", "off", "on"}) {
            Page page = Page.start(nfc, null);
            JSONObject data = page.await(page.call("VelmeriaNfc", "availability", "{}")).getJSONObject("data");
            // No hardware means not available; off is available but not enabled; only on is both.
            assertEquals(nfc, !nfc.equals("none"), data.getBoolean("available"));
            assertEquals(nfc, nfc.equals("on"), data.getBoolean("enabled"));
        }
    }

    @Test
    public void writeSendsThePictureToTheHeldLabel() throws Exception {
        Page page = Page.start("on", null);
        BufferedImage image = ImageIO.read(new File("examples/label.png"));
        // Registered before the write, so every progress event of the write goes to this callback
        // id.
        String listener = page.call("VelmeriaNfc", "addListener", "{\"eventName\":\"nfcProgress\"}");
        String write = page.call("VelmeriaNfc", "write", write(image));
        // Reader mode starts only once the plugin has handled the write, hence the settle before
        // checking it.
        page.settle(200);
        assertTrue(shadowOf(page.adapter).isInReaderMode());
        page.hold(UID);
        JSONObject data = page.await(write).getJSONObject("data");
        assertTrue(data.getBoolean("ok"));
        assertEquals(UID, data.getString("uid"));
        assertEquals("250 x 128, color mode 7, block rows 32", data.getString("description"));

        List<String> expected = new ArrayList<>(List.of("Hold the electronic label against the NFC antenna.",
                "Compatible display: 250 x 128, color mode 7, block rows 32"));
        // Two opening messages, one message per image command (36, from 4 blocks of 9 chunks),
        // then the refresh message.
        for (int index = 1; index <= 36; index++) expected.add("Keep holding. Sending " + index + "/36");
        expected.add("Keep holding. Display is refreshing.");
        List<String> events = new ArrayList<>();
        for (JSONObject message : page.messages()) {
            if (message.getString("callbackId").equals(listener)) events.add(message.getJSONObject("data").getString("message"));
        }
        assertEquals(expected, events);
        // The label first sees SELECT, AUTH and INFO; the 36 image commands take indices 3 to 38,
        // so REFRESH is at 39, followed by two POLLs.
        assertEquals(List.of("SELECT", "AUTH", "INFO"), EzSignLabelStandIn.received().subList(0, 3));
        assertEquals(List.of("REFRESH", "POLL", "POLL"), EzSignLabelStandIn.received().subList(39, 42));
        // The picture the label received equals the PNG's pixels, row-major with 250 per row.
        assertArrayEquals(image.getRGB(0, 0, 250, 128, null, 0, 250), EzSignLabelStandIn.picture());
        page.settle(100);
        // Reader mode ends after the write finishes.
        assertFalse(shadowOf(page.adapter).isInReaderMode());
    }

    @Test
    public void cancelRejectsThePendingWriteAndLeavesReaderMode() throws Exception {
        Page page = Page.start("on", null);
        BufferedImage image = new BufferedImage(250, 128, BufferedImage.TYPE_INT_RGB);
        String write = page.call("VelmeriaNfc", "write", write(image));
        // Cancel resolves, rejects the pending write with nfc_cancelled and leaves reader mode,
        // without a tag ever being held.
        assertTrue(page.await(page.call("VelmeriaNfc", "cancel", "{}")).getBoolean("success"));
        assertEquals("nfc_cancelled", error(page.await(write)).getString("code"));
        assertFalse(shadowOf(page.adapter).isInReaderMode());

        // A new write after a cancel enters reader mode again and completes.
        String again = page.call("VelmeriaNfc", "write", write(image));
        page.settle(200);
        assertTrue(shadowOf(page.adapter).isInReaderMode());
        page.hold(UID);
        assertTrue(page.await(again).getBoolean("success"));

        // Cancelled while the label refreshes, then a new write before the old worker ends.
        EzSignLabelStandIn.reset();
        String during = page.call("VelmeriaNfc", "write", write(image));
        page.settle(200);
        page.hold(UID);
        // Waits until the label has been told to refresh, so the cancel lands while the refresh is
        // being polled.
        page.settle(() -> EzSignLabelStandIn.received().contains("REFRESH"), 5000);
        assertTrue(page.await(page.call("VelmeriaNfc", "cancel", "{}")).getBoolean("success"));
        // Issued right after the cancel, while the cancelled worker may still be polling the
        // label.
        String last = page.call("VelmeriaNfc", "write", write(image));
        assertEquals("nfc_cancelled", error(page.await(during)).getString("code"));
        // Two POLLs mark the end of the old worker; the assertion below requires reader mode to
        // still be on for the new write after that.
        page.settle(() -> Collections.frequency(EzSignLabelStandIn.received(), "POLL") == 2, 5000);
        page.settle(200);
        assertTrue(shadowOf(page.adapter).isInReaderMode());
        page.hold(UID);
        assertTrue(page.await(last).getBoolean("success"));
    }

    @Test
    public void writeErrorPaths() throws Exception {
        // With NFC off, write is refused at once with nfc_unavailable.
        Page page = Page.start("off", null);
        String label = write(new BufferedImage(250, 128, BufferedImage.TYPE_INT_RGB));
        assertEquals("nfc_unavailable", error(page.await(page.call("VelmeriaNfc", "write", label))).getString("code"));
        shadowOf(page.adapter).setEnabled(true);
        // A 128 x 250 image (the sizes swapped) and data that isn't Base64 both get invalid_image.
        String small = write(new BufferedImage(128, 250, BufferedImage.TYPE_INT_RGB));
        assertEquals("invalid_image", error(page.await(page.call("VelmeriaNfc", "write", small))).getString("code"));
        assertEquals("invalid_image", error(page.await(page.call("VelmeriaNfc", "write", "{\"image\":\"%%%\"}"))).getString("code"));

        String first = page.call("VelmeriaNfc", "write", label);
        // A second write while the first still waits for a tag is refused as nfc_busy, and the
        // first keeps waiting.
        assertEquals("nfc_busy", error(page.await(page.call("VelmeriaNfc", "write", label))).getString("code"));
        // A descriptor with colour mode 3 is readable but unsupported, so the write fails with
        // nfc_failed and a message naming the display.
        EzSignLabelStandIn.setDescriptor(new byte[] {(byte) 0xA0, 7, 0, 3, 32, 0, (byte) 0xFA, 0, (byte) 0x80});
        page.hold(UID);
        JSONObject unsupported = error(page.await(first));
        assertEquals("nfc_failed", unsupported.getString("code"));
        assertTrue(unsupported.getString("message").contains("Unsupported display: 250 x 128, color mode 3"));

        // Restores the supported descriptor for the next write.
        EzSignLabelStandIn.setDescriptor(EzSignLabelStandIn.DESCRIPTOR);
        String next = page.call("VelmeriaNfc", "write", label);
        page.settle(200);
        // A three-byte UID is refused as unusable, again with nfc_failed.
        page.hold("04A10B");
        JSONObject refused = error(page.await(next));
        assertEquals("nfc_failed", refused.getString("code"));
        assertTrue(refused.getString("message").contains("Display has no usable NFC UID."));
    }
}
