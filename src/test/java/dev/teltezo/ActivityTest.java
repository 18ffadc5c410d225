package dev.teltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

public class ActivityTest extends Host {
    @Test
    public void launch() throws Exception {
        assertSame(activity, Device.activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof EditText);
        assertTrue(Device.resumed);
        controller.pause();
        assertFalse(Device.resumed);
        controller.resume();
        assertTrue(Device.resumed);
        View decor = activity.getWindow().getDecorView();
        Object[] viewport = calls("viewportChanged").get(0);
        assertEquals(decor.getWidth(), viewport[5]);
        assertEquals(decor.getHeight(), viewport[6]);
        assertTrue(events(7).isEmpty());
        TeltezoNative.call(activity, "android.listen", new JSONObject(), 7);
        assertEquals(Intent.ACTION_MAIN, ((JSONObject) events(7).get(0)[0]).get("action"));
    }
}
