package com.library.common.base;

/** A BaseApplication that counts its first-run and update calls, for the library's tests. */
public class TestApp extends BaseApplication {

    /**
     * Volatile because a background coroutine writes these and the test thread reads them.
     */
    public volatile int firstRuns;
    public volatile int updates;

    @Override
    protected void onFirstRun() {
        firstRuns++;
    }

    @Override
    protected void onUpdate() {
        updates++;
    }

    /**
     * No modules are started in tests.
     */
    @Override
    public void initModules(String process) {
    }
}
