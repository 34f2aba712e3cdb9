package com.syrerel.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.ui.view.HelpListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void questionsFromTheAssetsOpenOneAtATime() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        HelpListView list = (HelpListView) help.findViewById(R.id.list);
        ExpandableListAdapter questions = list.getExpandableListAdapter();
        assertEquals(3, questions.getGroupCount());
        assertEquals("怎样开始说话？", text(questions.getGroupView(0, false, null, list), R.id.title));
        View answer = questions.getChildView(0, 0, true, null, list);
        assertTrue(text(answer, R.id.description).startsWith("长按耳机按键"));

        list.expandGroup(0);
        list.expandGroup(1);
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));

        View pairChild = help.findViewById(R.id.headsetPairChild);
        help.findViewById(R.id.headsetPairGroup).performClick();
        assertEquals(View.VISIBLE, pairChild.getVisibility());
        help.findViewById(R.id.headsetPairGroup).performClick();
        assertEquals(View.GONE, pairChild.getVisibility());
        assertEquals("no security app, no grant guide", View.GONE, help.findViewById(R.id.grantContainer).getVisibility());
    }

    @Test
    public void scrollToEndOpensTheGrantGuideOfTheSecurityApp() {
        ResolveInfo lbe = new ResolveInfo();
        lbe.activityInfo = new ActivityInfo();
        lbe.activityInfo.packageName = "com.lbe.security";
        lbe.activityInfo.name = "com.lbe.security.ui.MainActivity";
        lbe.activityInfo.applicationInfo = new ApplicationInfo();
        lbe.activityInfo.applicationInfo.packageName = "com.lbe.security";
        lbe.nonLocalizedLabel = "LBE安全大师";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), lbe);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("scroll_to_end", true);
        Activity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.grantContainer).getVisibility());
        HelpListView grants = (HelpListView) help.findViewById(R.id.grantList);
        assertEquals("LBE安全大师", text(grants.getExpandableListAdapter().getGroupView(0, false, null, grants), R.id.title));
        assertFalse(grants.isGroupExpanded(0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(grants.isGroupExpanded(0));
    }
}
