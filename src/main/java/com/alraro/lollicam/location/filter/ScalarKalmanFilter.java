package com.alraro.lollicam.location.filter;

/**
 * Constant-velocity model with state [estimate, rate]. Only the estimate is measured.
 */
public class ScalarKalmanFilter {
	/*
	 * Kalman filter for a single value with a two-element state
	 * (estimate and rate of change).
	 */

	private double estimate; // output from Kalman filter
	private double rate; // estimated state change rate
	private double cov00, cov01, cov10, cov11; // coefficients of the current covariance matrix
	private final double procNoiseA, procNoiseB, procNoiseC, procNoiseD; // coefficients of the process noise matrix
	private final double timestep;
	private final double timestepSq; // timestep^2
	private final double halfTimestepSq; // timestep^2 / 2
	private final double timeCubed; // timestep^3 / 2
	private final double timeQuartic; // timestep^4 / 4

	/**
	 * @param dt         timestep
	 * @param accelNoise acceleration white noise estimate
	 */
	public ScalarKalmanFilter(double dt, double accelNoise) {
		// Process noise is accelNoise² · [dt⁴/4, dt³/2; dt³/2, dt²]. With dt = 1 and accelNoise =
		// 10 that gives [25, 50; 50, 100]. The covariance starts equal to it until reset.
		this.timestep = dt;
		this.timestepSq = timestep * timestep;
		this.halfTimestepSq = timestepSq / 2.0;
		this.timeCubed = timestep * timestepSq / 2.0;
		this.timeQuartic = timestepSq * timestepSq / 4.0;

		final double accelNoiseSq = accelNoise * accelNoise;

		this.procNoiseA = timeQuartic * accelNoiseSq;
		this.procNoiseB = timeCubed * accelNoiseSq;
		this.procNoiseC = procNoiseB;
		this.procNoiseD = timestepSq * accelNoiseSq;

		this.cov00 = procNoiseA;
		this.cov01 = procNoiseB;
		this.cov10 = procNoiseC;
		this.cov11 = procNoiseD;
	}

	/**
	 * Rebuilds the covariance from measurement noise using the same dt factors. With dt = 1 and
	 * noise 2 that gives [1, 2; 2, 4].
	 */
	public void reset(double initialEst, double initialSpeed,
	                  double measNoiseEst) {
		this.estimate = initialEst;
		this.rate = initialSpeed;

		final double measNoiseSq = measNoiseEst * measNoiseEst;

		cov00 = timeQuartic * measNoiseSq;
		cov01 = timeCubed * measNoiseSq;
		cov10 = cov01;
		cov11 = timestepSq * measNoiseSq;
	}

	/**
	 * The noise is squared here, so callers pass a standard deviation. The gain is cov00 / (cov00
	 * + noise²). For example, with cov00 = 1 and noise = 1 the estimate moves halfway to the
	 * measurement.
	 */
	public void update(double measurement, double measurementNoise) {
		final double distanceFromMean = measurement - estimate;
		final double measNoiseSq = measurementNoise * measurementNoise;

		double denominator = 1.0 / (cov00 + measNoiseSq);
		double kalmanGain0 = cov00 * denominator;
		double kalmanGain1 = cov10 * denominator;

		estimate += kalmanGain0 * distanceFromMean;
		rate += kalmanGain1 * distanceFromMean;

		// Covariance becomes (I − K·H)·P with H = [1, 0]. The new values are computed first, so
		// each one uses the old coefficients.
		double newCov00 = cov00 - cov00 * kalmanGain0;
		double newCov01 = cov01 - kalmanGain0 * cov01;
		double newCov10 = cov10 - kalmanGain1 * cov00;
		double newCov11 = cov11 - kalmanGain1 * cov01;

		cov00 = newCov00;
		cov01 = newCov01;
		cov10 = newCov10;
		cov11 = newCov11;
	}

	// @param rateChange speed change from last estimate
	public void predict(double rateChange) {
		// Advances one timestep: estimate += rate·dt + dt²/2·rateChange, then P = F·P·Fᵀ + Q. With
		// rateChange = 0 the estimate only moves by rate·dt.
		estimate = estimate + rate * timestep + halfTimestepSq * rateChange;
		rate += rateChange * timestep;

		double cov11Step = cov11 * timestep;
		double newCov01 = cov01 + cov11Step;
		double newCov00 = cov00 + timestep * (cov10 + newCov01);
		double newCov10 = cov10 + cov11Step;

		cov00 = newCov00 + procNoiseA;
		cov01 = newCov01 + procNoiseB;
		cov10 = newCov10 + procNoiseC;
		cov11 = cov11 + procNoiseD;
	}

	/**
	 * @return state estimate
	 */
	public double getEstimate() {
		return estimate;
	}

	/**
	 * Square root of the estimate variance cov00, in the estimate's units.
	 */
	public double getUncertainty() {
		return Math.sqrt(cov00);
	}
}
