package ru.dorsaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {
    @Test
    public void startShowsTemplatesAndConnectsGuest() {
        MainActivity activity = startMain();
        assertTrue(activity.accountLoading);
        assertTrue(activity.authToken.length() >= 32);
        assertEquals(activity.authToken, activity.contextApiClient.loadToken());
        assertTrue(activity.balanceText.getText().toString().contains("бесплатных фото: 1"));
        assertEquals(2, activity.modeType);
        assertEquals(2, activity.contentLayout2.getChildCount());
    }
}
