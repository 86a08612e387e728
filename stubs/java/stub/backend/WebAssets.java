// Stand-in for the SDK operator's web content (agreement, privacy and float menu pages, menu
// icons and the web pay pages); part of the backend stand-in SdkBackendServer.
package stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The pages and icons the backend serves, built in memory: small HTML pages and solid colour
 * PNG icons made at start-up.
 */
final class WebAssets {

    /** Float menu items: key, title, page name, icon colour, selected icon colour. */
    static final String[][] FLOAT_ITEMS = {
            {"gift_display", "Gift", "gift", "E8862A", "F5B041"},
            {"kefu_display", "Customer Service", "service", "2E86C1", "5DADE2"},
            {"community_display", "Community", "community", "28B463", "58D68D"},
    };

    private static final Map<String, String> PAGES = new HashMap<>();

    static {
        PAGES.put("agreement", page("User Agreement",
                "<p>By playing you agree to play fair and to keep your account to yourself.</p>"));
        PAGES.put("privacy", page("Privacy Policy",
                "<p>We keep your account, device id and game events to run the game and its support.</p>"));
        PAGES.put("gift", page("Gift", "<p>Enter a gift code in the game to claim its reward.</p>"));
        PAGES.put("service", page("Customer Service", "<p>Write to support with your user id.</p>"));
        PAGES.put("community", page("Community", "<p>News and events of the game.</p>"));
    }

    private final Map<String, byte[]> icons = new HashMap<>();

    WebAssets() {
        for (String[] item : FLOAT_ITEMS) {
            icons.put(item[2] + ".png", png(48, 48, Integer.parseInt(item[3], 16)));
            icons.put(item[2] + "_selected.png", png(48, 48, Integer.parseInt(item[4], 16)));
        }
    }

    /** The page under /web/ with that name, or null. */
    String page(String name) {
        return PAGES.get(name);
    }

    /** The icon under /icons/ with that file name, or null. */
    byte[] icon(String name) {
        return icons.get(name);
    }

    static String payPage(String orderNo, String subject, String amount, String currency, boolean paid, String submitPath) {
        String body;
        if (paid) {
            body = "<p>Order " + esc(orderNo) + " is already paid.</p>";
        } else {
            body = "<p>" + esc(subject) + "</p><p><b>" + esc(amount) + " " + esc(currency) + "</b></p>"
                    + "<form method=\"post\" action=\"" + submitPath + "\">"
                    + "<input type=\"hidden\" name=\"order_no\" value=\"" + esc(orderNo) + "\">"
                    + "<button type=\"submit\" name=\"action\" value=\"pay\">Pay</button> "
                    + "<button type=\"submit\" name=\"action\" value=\"cancel\">Cancel</button></form>";
        }
        return page("Payment", body);
    }

    static String resultPage(boolean success) {
        return page("Payment", success ? "<p>Payment successful.</p>" : "<p>Payment cancelled.</p>");
    }

    static String notFoundPage() {
        return page("Not found", "<p>Nothing here.</p>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
                + "<body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A w x h PNG of one RGB colour. */
    private static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write((rgb >> 16) & 0xff);
                    raw.write((rgb >> 8) & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                idat.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();

            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[]{8, 2, 0, 0, 0});

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", idat.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
