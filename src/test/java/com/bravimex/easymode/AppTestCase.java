package com.bravimex.easymode;

import android.content.Context;

import com.bravimex.stubs.StandInProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test on a fresh database and app state, with the stand-in providers registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startClean() throws Exception {
        TestSupport.reset();
        StandInProvider.registerAll();
    }

    @After
    public void endClean() throws Exception {
        TestSupport.reset();
    }
}
