package sun.applet;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Gives the messages under one base key of the message bundle, with
  * their arguments filled in.
  */
class AppletMessageHandler {

    /**
     * The bundle is loaded once, for every handler.
     */
    private static ResourceBundle rb =
        ResourceBundle.getBundle("sun.applet.resources.Messages");

    private String baseKey;

    AppletMessageHandler(String baseKey) {
        this.baseKey = baseKey;
    }

    String getMessage(String key, Object arg) {
        return getMessage(key, new Object[] {arg});
    }

    String getMessage(String key, Object arg1, Object arg2) {
        return getMessage(key, new Object[] {arg1, arg2});
    }

    private String getMessage(String key, Object args[]) {
        // The full key is baseKey, a dot and key, so baseKey "appletioexception" and key "x" read
        // "appletioexception.x"; a missing key throws MissingResourceException.
        return MessageFormat.format(rb.getString(baseKey + "." + key), args);
    }
}
