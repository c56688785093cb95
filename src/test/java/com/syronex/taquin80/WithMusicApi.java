/*
 * Gives each test a fresh MusicApiServer, started before it and stopped after it. A test that
 * stops the server itself sets api to null so that stopApi does nothing.
 */
package com.syronex.taquin80;

import host.MusicApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests through the screen that load puzzles: the music-API stand-in runs during each test. */
@RunWith(RobolectricTestRunner.class)
abstract class WithMusicApi {
    MusicApiServer api;

    @Before
    public void startApi() throws Exception {
        api = MusicApiServer.start();
    }

    @After
    public void stopApi() {
        if (api != null) api.stop();
    }
}
