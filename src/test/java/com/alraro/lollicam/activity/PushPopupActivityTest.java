package com.alraro.lollicam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alraro.lollicam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push popup a notice notification opens. */
@RunWith(RobolectricTestRunner.class)
public class PushPopupActivityTest {

    @Test
    public void showsTheTitleAndGoOpensTheCameraWithThePage() {
        PushPopupActivity popup = open("New stickers", "http://localhost/notice/1");
        assertEquals("New stickers", ((TextView) popup.findViewById(R.id.push_title)).getText().toString());

        popup.findViewById(R.id.btn_popup_go).performClick();
        Intent main = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://localhost/notice/1", main.getStringExtra("KeyLink"));
        assertEquals("3", main.getStringExtra("KeyLinkType"));
        assertTrue(popup.isFinishing());

        // without a page, go only closes
        PushPopupActivity noPage = open("Hello", null);
        noPage.findViewById(R.id.btn_popup_go).performClick();
        assertNull(shadowOf(noPage).getNextStartedActivity());
        assertTrue(noPage.isFinishing());
    }

    private static PushPopupActivity open(String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushPopupActivity.class)
                .putExtra("KeyTitle", title).putExtra("KeyUrl", url);
        return Robolectric.buildActivity(PushPopupActivity.class, intent).setup().get();
    }
}
