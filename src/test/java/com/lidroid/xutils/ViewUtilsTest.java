package com.lidroid.xutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    static final int TITLE = 0x7f080101;
    static final int OK = 0x7f080102;
    static final int SWITCH = 0x7f080103;
    static final int ABSENT = 0x7f080104;

    static class Screen {
        @ViewInject(TITLE)
        private TextView title;
        int clickedId;
        boolean checked;

        @OnClick({OK, ABSENT})
        private void onClick(View v) {
            clickedId = v.getId();
        }

        @OnCompoundButtonCheckedChange(SWITCH)
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            checked = isChecked;
        }
    }

    @Test
    public void fillsFieldsAndWiresListenersFromIds() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(TITLE);
        Button ok = new Button(context);
        ok.setId(OK);
        CheckBox toggle = new CheckBox(context);
        toggle.setId(SWITCH);
        root.addView(title);
        root.addView(ok);
        root.addView(toggle);

        Screen screen = new Screen();
        ViewUtils.inject(screen, root);

        assertSame(title, screen.title);
        ok.performClick();
        assertEquals(OK, screen.clickedId);
        toggle.setChecked(true);
        assertEquals(true, screen.checked);
    }
}
