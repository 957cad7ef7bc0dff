/*
 * Exercises MiriUtil.startTimer and stopTimer against Robolectric's main looper, whose simulated
 * clock pass advances. startTimer takes a duration in milliseconds, a context, an activity class
 * to open at the end (or null) and a callback. The tests record every callback value, expecting
 * the remaining milliseconds per tick and null at the end. The countdown lives in MiriUtil itself,
 * so tearDown stops it after each test.
 */
package com.dorlatec.gcs.mbs.mpay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorlatec.gcs.mbs.mpay.TestSupport;
import com.dorlatec.gcs.mbs.mpay.activity.PasswordActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session countdown: ticks with the remaining time, null and the target screen at the
 * end, one countdown at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        MiriUtil.stopTimer();
    }

    private static void pass(int seconds) {
        // Runs every main-looper task falling due within that many seconds of simulated time; no
        // real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void countdownTicksThenOpensItsTarget() {
        List<Object> seen = new ArrayList<Object>();
        MiriUtil.startTimer(3000, app, PasswordActivity.class, seen::add);

        pass(2);
        // A 3000 ms countdown reports 3000 at once and 2000 after one second.
        assertEquals(3000L, seen.get(0));
        assertEquals(2000L, seen.get(1));
        // peek leaves the queue untouched, so the later getNextStartedActivity still sees the real
        // start.
        assertNull(shadowOf(app).peekNextStartedActivity());

        pass(2);
        // Four seconds in, the 3000 ms have run out: the last value is null and PasswordActivity
        // has been started.
        assertNull(seen.get(seen.size() - 1));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void secondCountdownReplacesTheFirst() {
        List<Object> first = new ArrayList<Object>();
        List<Object> second = new ArrayList<Object>();
        MiriUtil.startTimer(3000, app, PasswordActivity.class, first::add);
        pass(1);
        // Counts what the first countdown reported in its first second; the count must not grow
        // once the second countdown starts.
        int heard = first.size();

        // With a null target the countdown still ends with null but opens no screen, and neither
        // does the first one it replaced.
        MiriUtil.startTimer(2000, app, null, second::add);
        pass(5);

        assertEquals(heard, first.size());
        assertNull(second.get(second.size() - 1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopTimerEndsTheCountdown() {
        List<Object> seen = new ArrayList<Object>();
        MiriUtil.startTimer(2000, app, PasswordActivity.class, seen::add);
        pass(1);

        MiriUtil.stopTimer();
        pass(5);

        // Stopped one second into two, the countdown never reaches its end, so no null arrives and
        // nothing opens.
        assertFalse(seen.contains(null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
