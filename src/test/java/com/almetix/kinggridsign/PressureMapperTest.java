package com.almetix.kinggridsign;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PressureMapperTest {

	@Test
	public void firstRunSeedsRangeAndLearnedRangeIsStored() {
		PressureMapper mapper = new PressureMapper(RuntimeEnvironment.getApplication());
		// the seeded row: 0.2 .. 0.9
		assertEquals(0.5f, mapper.normalize(0.55f), 1e-4f);
		// a first run learns over 100 samples, then moves 10% toward the window's range and stores it
		for (int i = 1; i < 99; i++) {
			mapper.normalize(0.55f);
		}
		// The 100th sample (1 + 98 + 1). The window's range is 0.55 to 0.6.
		mapper.normalize(0.6f);

		PressureMapper reopened = new PressureMapper(RuntimeEnvironment.getApplication());
		// min = 0.18 + 0.055 = 0.235 and max = 0.81 + 0.06 = 0.87, so 0.7 maps to 0.465 / 0.635 ≈
		// 0.7323.
		float min = 0.9f * 0.2f + 0.1f * 0.55f;
		float max = 0.9f * 0.9f + 0.1f * 0.6f;
		assertEquals((0.7f - min) / (max - min), reopened.normalize(0.7f), 1e-4f);
	}
}
