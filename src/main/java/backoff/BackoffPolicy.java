/*
 * Computes exponentially growing retry delays. Each nextDelay call returns initialDelay times
 * multiplier raised to the number of earlier calls, optionally shifted by a random jitter fraction
 * and capped at maxDelay. Calling reset starts the sequence again from initialDelay.
 */
package backoff;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Calculates the next delay.
 */
public class BackoffPolicy {

	private long initialDelay;
	private int multiplier;
	private long maxDelay;
	private int attempts;
	private double jitter;

	public BackoffPolicy() {
		initialDelay = 100;
		maxDelay = 10000;
		multiplier = 2;
	}

	/**
	 * With the defaults, successive calls yield 100, 200, 400 up to 6400, then 12800 is capped to
	 * 10000. BigInteger keeps large attempt counts from overflowing before the cap is applied.
	 */
	public long nextDelay() {
		BigInteger nextBackoff = BigInteger.valueOf(initialDelay)
				.multiply(BigInteger.valueOf(multiplier).pow(attempts++));

		if(jitter != 0) {
			double randomJitter = Math.random();
			BigInteger jitterAmount = BigDecimal.valueOf(randomJitter)
					.multiply(BigDecimal.valueOf(jitter))
					.multiply(new BigDecimal(nextBackoff)).toBigInteger();

			// The first decimal digit of the random value picks the direction: 0.23 gives 2, which
			// is even, so 0.23 times jitter times the delay is subtracted; 0.57 gives 5, which is
			// odd, so it is added.
			boolean addJitter = ((int)Math.floor(randomJitter * 10) & 1) == 0;
			if(addJitter) {
				nextBackoff = nextBackoff.subtract(jitterAmount);
			} else {
				nextBackoff = nextBackoff.add(jitterAmount);
			}

		}
		return nextBackoff.min(BigInteger.valueOf(maxDelay)).longValue();
	}

	public int getAttempts() {
		return attempts;
	}

	public void reset() {
		attempts = 0;
	}

	public BackoffPolicy setJitter(double jitter) {
		this.jitter = jitter;
		return this;
	}

	public BackoffPolicy setMaxDelay(long maxDelay) {
		this.maxDelay = maxDelay;
		return this;
	}

	public BackoffPolicy setInitialDelay(long initialDelay) {
		this.initialDelay = initialDelay;
		return this;
	}

}
