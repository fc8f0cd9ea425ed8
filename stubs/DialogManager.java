// Stand-in for the in-game "more games" promotion library, an ad service that is not rebuilt here.
// It shows a plain page with the given text and the URL named by the JAD attribute Promo-URL.

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class DialogManager {

    private static MIDlet midlet;
    private static String url;
    private static String text;
    private static int width;
    private static int height;
    private static int status;

    public static void init(MIDlet owner, Canvas canvas, int w, int h) {
        midlet = owner;
        url = owner.getAppProperty("Promo-URL");
        width = w;
        height = h;
        status = 0;
    }

    public static boolean isAvailable() {
        return url != null && url.length() > 0;
    }

    public static void open(String title, int mode) {
        text = title;
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.drawString(text == null ? "" : text, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(url == null ? "" : url, 2, 20, Graphics.TOP | Graphics.LEFT);
    }

    // 25 requests the URL and 26 closes the page; both end the dialog. Other keys keep it open.
    public static boolean handleKey(int key) {
        if(key == 25) {
            try {
                midlet.platformRequest(url);
                status = 1;
            } catch(Exception ex) {
                status = 2;
            }
            return true;
        }
        return key == 26;
    }

    public static int getStatus() {
        return status;
    }
}
