package sun.applet;

import java.io.IOException;

/** An IOException whose message comes from the message bundle. */
class AppletIOException extends IOException {

    private static AppletMessageHandler amh =
        new AppletMessageHandler("appletioexception");

    /**
     * The message is the bundle's appletioexception.key entry, with arg filled in.
     */
    AppletIOException(String key, Object arg) {
        super(amh.getMessage(key, arg));
    }
}
