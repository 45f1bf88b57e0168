/*
 * Stand-in servers for the game's own servers and the sign-in services, all on 127.0.0.1 (host
 * names resolve there through stubs/hosts). One start per JVM serves every test and the example.
 */
package com.valdaria.standin;

public final class StandIns {
    private static boolean started;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        GateServer.start();
        ProviderServer.start();
        TonicServer.start();
        started = true;
    }
}
