package ru.gs.geotasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.gs.geotasks.welcome.TourActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withoutAccountTheTourOpens() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), next.getComponent().getClassName());
    }
}
