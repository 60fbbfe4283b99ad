/*
 * Thread whose run method only calls shutdown on the engine timer passed to its constructor.
 */
package com.torneno.kougar.driver.ipc;

final class ShutdownHook extends Thread {
    private final AppianEngineTimer appianEngineTimer;

    ShutdownHook(AppianEngineTimer appianEngineTimer) {
        this.appianEngineTimer = appianEngineTimer;
    }

    @Override
    public void run() {
        appianEngineTimer.shutdown();
    }
}
