package kr.priretec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/** The game screen and the two calls that the native game makes into it. */
@RunWith(RobolectricTestRunner.class)
public class RaonActivityTest {

    @Test
    public void gameScreenIsMarkedRunningWhileItLives() {
        ActivityController<RaonActivity> game = Robolectric.buildActivity(RaonActivity.class).setup();
        assertTrue(RaonActivity.sRunning);
        game.pause().stop().destroy();
        assertFalse(RaonActivity.sRunning);
    }

    @Test
    public void keepAliveRunsAForegroundServiceThatStopsItselfAfterTenMinutes() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<RaonActivity> game = Robolectric.buildActivity(RaonActivity.class).setup();

        RaonActivity.keepAlive(true);
        Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), asked.getComponent().getClassName());

        ServiceController<KeepAliveService> service =
                Robolectric.buildService(KeepAliveService.class, asked).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        Notification note = shadow.getLastForegroundNotification();
        assertEquals("raon_keepalive", note.getChannelId());
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.get().getForegroundServiceType());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).minusSeconds(1));
        assertFalse(shadow.isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadow.isStoppedBySelf());

        RaonActivity.keepAlive(false);
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        game.pause().stop().destroy();
        RaonActivity.keepAlive(true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keyboardHeightIsZeroWithoutGameScreenOrKeyboard() {
        assertEquals(0, RaonActivity.imeHeight());
        ActivityController<RaonActivity> game = Robolectric.buildActivity(RaonActivity.class).setup();
        assertNotNull(game.get().getWindow().getDecorView().getRootWindowInsets());
        assertEquals(0, RaonActivity.imeHeight());
        game.pause().stop().destroy();
    }
}
