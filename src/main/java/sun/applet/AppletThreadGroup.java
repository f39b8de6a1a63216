package sun.applet;

/** The thread group of an applet's threads. */
class AppletThreadGroup extends ThreadGroup {

    /**
     * Only the name is set; the parent is the group of the thread that creates it.
     */
    AppletThreadGroup(String name) {
        super(name);
    }
}
