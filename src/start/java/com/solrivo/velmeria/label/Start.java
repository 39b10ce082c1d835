/*
 * Runs a scripted session against MainActivity: it starts LabelBridgeStandIn, launches the app
 * through Page and then executes the call file line by line. After each line it lets the app
 * settle until 300 ms pass with no new page script. report then prints only what is new since the
 * previous report: page scripts and Capacitor messages, started activities, keyboard changes and
 * the native search field. The fields carry that state from one report call to the next, and a
 * write's resolve also saves the label's picture as a PNG.
 */
package com.solrivo.velmeria.label;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EzSignLabelStandIn;
import standin.LabelBridgeStandIn;
import standin.WebViewStandIn;

/**
 * The start (see the README): launches MainActivity and plays the page from a call file
 * (-Dcalls, default examples/calls.txt), one line each:
 *   PLUGIN METHOD JSON   a page call; a JSON string "@base64:PATH" becomes that file in Base64
 *   hold UID             the label (UID in hex) is held to the antenna until the write answers
 *   answer VALUE         the page answers the newest script that waits for it (true, "l|t|w|h|value")
 *   type TEXT            typing in the native search field that lies over the page
 *   search               the keyboard's search action in that field
 * -Dnfc=none|off|on (default on) and -Dmodel=Build.MODEL set up the device. It prints what reaches
 * the page, the activities started, the keyboard and the native search field. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Pattern FILE = Pattern.compile("\"@base64:([^\"]*)\"");
    private Page page;
    /**
     * Index of the next script report has not printed; it only grows, so each script is printed
     * once.
     */
    private int printed;
    /**
     * Last printed keyboard state; it starts as hidden, so a keyboard that is already hidden at
     * start prints nothing.
     */
    private String keyboard = "hidden";
    /**
     * The native search field report last saw, or null; type and search act on it, so they need an
     * earlier showKeyboard that laid the field over the page.
     */
    private EditText field;
    /**
     * Count of saved pictures, used to number target/label-N.png.
     */
    private int pictures;

    @Test
    public void run() throws Exception {
        // Opened before the app so requests the plugins make through the JVM's proxy reach it, and
        // closed when the run ends.
        try (LabelBridgeStandIn bridge = LabelBridgeStandIn.start()) {
            System.out.println("label bridge stand-in on 127.0.0.1:" + bridge.port() + " (the JVM's proxy)");
            page = Page.start(System.getProperty("nfc", "on"), System.getProperty("model"));
            System.out.println("MainActivity started, plugins: " + page.activity.getBridge().getPlugin("VelmeriaNfc").getId()
                    + ", " + page.activity.getBridge().getPlugin("VelmeriaLabelBridge").getId());
            // Callback id of the newest write, so a hold line can wait for that write's answer.
            String lastWrite = null;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
                line = line.trim();
                // Blank lines and lines starting with # are comments in the call file.
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Long lines, such as ones with inline data, are cut to 160 characters for
                // printing only.
                System.out.println("> " + (line.length() > 160 ? line.substring(0, 160) + "..." : line));
                // At most three parts, so the JSON options keep their spaces in parts[2].
                String[] parts = line.split(" ", 3);
                if (parts[0].equals("hold")) {
                    page.hold(parts[1]);
                    // A write answers only after the whole transfer and refresh, which can outlast
                    // the quiet settle below, so await waits up to 20 s. A later hold with the
                    // same lastWrite returns at once, because that answer is already there.
                    if (lastWrite != null) page.await(lastWrite);
                } else if (parts[0].equals("answer")) {
                    // Everything after "answer " is the value, spaces included.
                    if (!page.answer(line.substring(7))) System.out.println("  (no script waits for the page)");
                } else if (parts[0].equals("type")) {
                    // Everything after "type " becomes the field's text; setText fires the field's
                    // text listeners as typing would.
                    field.setText(line.substring(5));
                } else if (parts[0].equals("search")) {
                    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                } else {
                    // Any other first word is a plugin id, the second a method, and the rest its
                    // JSON options (default {}) once @base64 paths are filled in.
                    String callbackId = page.call(parts[0], parts[1], withFiles(parts.length > 2 ? parts[2] : "{}"));
                    if (parts[1].equals("write")) lastWrite = callbackId;
                }
                // Waits until 300 ms pass with no new page script, so the report below sees the
                // line's effects.
                page.settle(300);
                report();
            }
        }
    }

    private static String withFiles(String options) throws Exception {
        Matcher matcher = FILE.matcher(options);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String encoded = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(matcher.group(1))));
            matcher.appendReplacement(result, "\"" + encoded + "\"");
        }
        return matcher.appendTail(result).toString();
    }

    private void report() throws Exception {
        List<WebViewStandIn.Script> scripts = page.scripts();
        // Starts at printed, so only scripts added since the previous report are shown.
        for (; printed < scripts.size(); printed++) {
            String source = scripts.get(printed).source;
            JSONObject message = Page.message(source);
            if (message == null) {
                System.out.println("  page script: " + source);
                continue;
            }
            // addListener messages are listener events; any other message is a resolve or a
            // reject, by its success flag.
            String kind = message.getString("methodName").equals("addListener") ? "event" : message.getBoolean("success") ? "resolve" : "reject";
            System.out.println("  page <- " + kind + " " + message.getString("pluginId") + "." + message.getString("methodName")
                    + " #" + message.getString("callbackId") + " "
                    + (message.has("error") ? message.get("error") : message.optJSONObject("data")));
            // Only a successful write saves a picture, taken from what the label received.
            if (kind.equals("resolve") && message.getString("methodName").equals("write")) savePicture();
        }
        Intent intent;
        // Drains the queue of started activities, so each one is printed once.
        while ((intent = shadowOf(page.activity).getNextStartedActivity()) != null) {
            System.out.println("  activity started: " + intent.getAction() + " " + intent.getData()
                    + ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? " NEW_TASK" : ""));
        }
        String now = page.keyboardShown() ? "shown" : "hidden";
        if (!now.equals(keyboard)) System.out.println("  keyboard: " + (keyboard = now));
        View found = page.activity.findViewById(android.R.id.content).findViewWithTag("velmeria-inline-search");
        // Compared by identity: a field being added, replaced or removed is reported, but text
        // typed into the same field is not.
        if (found != field) {
            field = (EditText) found;
            if (field == null) {
                System.out.println("  native search field removed");
            } else {
                // The field is placed by margins inside the content view, so leftMargin and
                // topMargin are its position over the page.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) field.getLayoutParams();
                System.out.println("  native search field over the page at " + params.leftMargin + "," + params.topMargin
                        + " size " + params.width + "x" + params.height + ", text \"" + field.getText() + "\"");
            }
        }
    }

    private void savePicture() throws Exception {
        int[] picture = EzSignLabelStandIn.picture();
        // null when the label has not received a picture.
        if (picture == null) return;
        // 250 x 128 matches the label's display; picture is row-major with 250 pixels per row,
        // hence the scan size 250.
        BufferedImage image = new BufferedImage(250, 128, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 250, 128, picture, 0, 250);
        File file = new File("target/label-" + (++pictures) + ".png");
        ImageIO.write(image, "png", file);
        System.out.println("  the label shows the picture sent, saved: " + file.getAbsolutePath());
    }
}
