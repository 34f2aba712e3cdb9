package com.syrerel.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavador.AIEngine;
import com.syrerel.Device;
import com.syrerel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Test
    public void practiceRunsThroughSpokenStepsAndTheTutorialWakeWords() throws Exception {
        for (String word : new String[] {"打电话", "小力", "确定"}) {
            AIEngine.queue("cn.wakeup", "{\"eof\":1,\"result\":{\"wakeupWord\":\"" + word + "\",\"wakeupValue\":5}}");
        }
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        Activity tutorial = controller.get();
        ViewGroup steps = (ViewGroup) tutorial.findViewById(R.id.parent);
        Device.waitFor("the tutorial's end", () -> steps.getChildCount() == 10);
        assertEquals("打电话", text(steps, 1, R.id.titleTextLeft));
        assertEquals("教程结束", text(steps, 9, R.id.guideTitleText));
        controller.pause().stop().destroy();
    }

    private static String text(ViewGroup steps, int step, int id) {
        return ((TextView) steps.getChildAt(step).findViewById(id)).getText().toString();
    }
}
