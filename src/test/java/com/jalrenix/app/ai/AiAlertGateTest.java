package com.jalrenix.app.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.jalrenix.app.ai.AiAlertGate.Verdict;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The alert gate's rules: the hourly cooldown per row, reservations, the daily cap and the model gate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AiAlertGateTest {

    private static final long HOUR = 60L * 60L * 1000L;
    /** Noon on a fixed day, so that a few hours later is still the same day in any time zone used here. */
    private final long t0 = new java.util.GregorianCalendar(2026, 5, 10, 12, 0).getTimeInMillis();
    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Test
    public void sameRowIsHeldForAnHourAfterAnAlert() {
        assertEquals(Verdict.ALLOW, AiAlertGate.claim(ctx, "bullying", "com.chat", t0));
        AiAlertGate.commit(ctx, "bullying", "com.chat", t0);

        assertEquals(Verdict.DUPLICATE_WITHIN_HOUR, AiAlertGate.claim(ctx, "bullying", "com.chat", t0 + HOUR / 2));
        assertEquals(Verdict.ALLOW, AiAlertGate.claim(ctx, "bullying", "com.other", t0 + HOUR / 2));
        AiAlertGate.release("bullying", "com.other");
        assertEquals(Verdict.ALLOW, AiAlertGate.claim(ctx, "bullying", "com.chat", t0 + HOUR));
    }

    @Test
    public void aReservedRowIsRefusedUntilReleased() {
        assertEquals(Verdict.ALLOW, AiAlertGate.claim(ctx, "hate", null, t0));
        assertEquals(Verdict.DUPLICATE_WITHIN_HOUR, AiAlertGate.claim(ctx, "hate", "", t0));
        AiAlertGate.release("hate", null);
        assertEquals(Verdict.ALLOW, AiAlertGate.claim(ctx, "hate", null, t0));
    }

    @Test
    public void dailyCapStopsAllButSosCategoriesUntilTheNextDay() {
        for (int i = 0; i < AiAlertGate.DAILY_CAP; i++) {
            AiAlertGate.commit(ctx, "drugs", "app" + i, t0 + i);
        }
        long later = t0 + 2 * HOUR;
        assertEquals(Verdict.DAILY_CAP, AiAlertGate.claim(ctx, "bullying", "new", later));
        assertEquals(Verdict.ALLOW, AiAlertGate.claim(ctx, "self_harm", "new", later));
        assertEquals(Verdict.ALLOW, AiAlertGate.claim(ctx, "bullying", "new", t0 + 24 * HOUR));
    }

    @Test
    public void modelNeedsScoreAndEitherCorroborationOrForce() {
        long m = 10L * 60L * 1000L;
        assertEquals(1, AiAlertGate.recordModelHit("nsfw", 0));
        assertEquals(2, AiAlertGate.recordModelHit("nsfw", 5 * 60 * 1000L));
        assertEquals(2, AiAlertGate.recordModelHit("nsfw", 12 * 60 * 1000L));
        assertEquals(1, AiAlertGate.recordModelHit("nsfw", 12 * 60 * 1000L + 2 * m));

        assertTrue(AiAlertGate.modelMayAlert(0.9f, 2, false));
        assertFalse(AiAlertGate.modelMayAlert(0.9f, 1, false));
        assertTrue(AiAlertGate.modelMayAlert(0.9f, 1, true));
        assertFalse(AiAlertGate.modelMayAlert(0.84f, 5, true));
    }

    @Test
    public void categoriesFollowTheFirstMatchingReason() {
        assertEquals("self_harm", AiAlertGate.categoryFor("Self-harm bullying"));
        assertEquals("explicit_image", AiAlertGate.categoryFor("explicit content detected"));
        assertEquals("explicit_language", AiAlertGate.categoryFor("explicit language"));
        assertEquals("other", AiAlertGate.categoryFor(null));
    }
}
