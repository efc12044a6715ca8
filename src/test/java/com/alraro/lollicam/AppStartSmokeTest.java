package com.alraro.lollicam;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartSmokeTest {
	@Test
	public void starts() {
		assertNotNull(LollicamApplication.getInstance());
	}
}
