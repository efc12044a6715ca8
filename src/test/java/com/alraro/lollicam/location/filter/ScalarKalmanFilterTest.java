package com.alraro.lollicam.location.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScalarKalmanFilterTest {

	@Test
	public void settlesOnSteadyMeasurementsAndWeighsANoisyOneLightly() {
		ScalarKalmanFilter filter = new ScalarKalmanFilter(1, 0.5);
		filter.reset(10, 0, 1);
		for (int i = 0; i < 20; i++) {
			filter.predict(0);
			filter.update(12, 1);
		}
		assertEquals(12, filter.getEstimate(), 0.05);

		filter.predict(0);
		filter.update(112, 50);
		double moved = filter.getEstimate() - 12;
		assertTrue("a fix with 50x the noise moves the estimate only a little: " + moved, moved > 0 && moved < 5);

		// right after a measurement, the estimate is no less sure than that measurement, however
		// much the rate is unknown
		filter = new ScalarKalmanFilter(1, 10);
		filter.reset(0, 0, 1);
		filter.predict(0);
		filter.update(0, 1);
		assertTrue("uncertainty " + filter.getUncertainty(), filter.getUncertainty() < 1);
	}
}
