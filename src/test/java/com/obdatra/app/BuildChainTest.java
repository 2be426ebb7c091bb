package com.obdatra.app;

import android.widget.TextView;

import com.obdatra.app.UI.ErrorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BuildChainTest {
    @Test
    public void errorScreenInflatesWithTheAppTheme() {
        android.content.Intent intent = new android.content.Intent().putExtra("Throwable", new RuntimeException("x"));
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals(com.android.volley.R.attr.bm_showBorder, R.attr.bm_showBorder);
        assertEquals("Send", ((TextView) activity.findViewById(R.id.btnSend)).getText().toString());
    }
}
