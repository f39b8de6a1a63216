package sun.applet;

import java.security.Identity;

/** The raw bytes of a class that is waiting to be defined, with the
  * identities that signed it.
  */
public
class AppletClassEntry {

    byte classBuf[];
    int start;
    int len;
    Identity ids[];

    /**
     * classname is not kept, and data is held without copying; offset and length mark the class
     * bytes within it.
     */
    AppletClassEntry(byte data[], int offset, int length, String classname,
                     Identity ids[]) {
        classBuf = data;
        start = offset;
        len = length;
        this.ids = ids;
    }
}
