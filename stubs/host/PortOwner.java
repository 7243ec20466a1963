// Part of the host-side stand-ins (the shop server, the network printer): keeps one copy of a
// stand-in that holds a fixed port per JVM. Robolectric loads these classes once per sandbox
// (class loader), so a second sandbox would find the port held by the first sandbox's copy. Each
// copy parks a daemon thread under a fixed name; a new copy interrupts the old one's thread, which
// stops the old copy and frees the port, before it binds the port itself.
package stubs.host;

final class PortOwner {

    private PortOwner() {
    }

    /** Stops any other copy that holds the port under this name, then parks a thread for this one. */
    static Thread claim(String name, final Runnable stop) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName()) && thread != Thread.currentThread()) {
                thread.interrupt();
                thread.join(5000);
            }
        }
        Thread keeper = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(Long.MAX_VALUE);
                    }
                } catch (InterruptedException e) {
                    stop.run();
                }
            }
        }, name);
        keeper.setDaemon(true);
        keeper.start();
        return keeper;
    }

    /** Stops the copy that parked this thread and waits until its port is free. */
    static void release(Thread keeper) {
        keeper.interrupt();
        try {
            keeper.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
