package com.raltevex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonViewTest {

	@Test
	public void checkedStateSwitchesTint() {
		// No attributes; the view uses its defaults.
		ButtonView button = new ButtonView(RuntimeEnvironment.getApplication(), null);
		button.setActive(true);
		// Color filters compare by color and mode, so a new filter stands for the expected one.
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), button.colorView.getColorFilter());
		assertNotNull(button.backgroundView.getDrawable());
		button.setActive(false);
		assertEquals(new PorterDuffColorFilter(ButtonView.highlightColor, PorterDuff.Mode.SRC_ATOP), button.colorView.getColorFilter());
	}
}
