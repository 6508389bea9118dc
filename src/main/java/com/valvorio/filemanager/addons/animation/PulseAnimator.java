/*
 * Builds a pulsing scale animation for one view: settings are chained on an instance, then start()
 * creates, runs and returns the ObjectAnimator so the caller can stop it later.
 */
package com.valvorio.filemanager.addons.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

public class PulseAnimator {

	private View view;
	private int duration = 310;
	/**
	 * 1 is ValueAnimator.RESTART and -1 is INFINITE, so by default the pulse repeats forever, each
	 * cycle jumping back to the start values.
	 */
	private int repeatMode = 1;
	private int repeatCount = -1;

	public PulseAnimator setView(View v) {
		view = v;
		return this;
	}

	public static PulseAnimator create() {
		return new PulseAnimator();
	}

	public ObjectAnimator start() {

		ObjectAnimator animator = null;

		try {

			// With no view set, this exception is swallowed by the catch below and start() returns
			// null.
			if (view == null) {
				throw new NullPointerException("View cant be null!");
			}

			PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX",
					1.3f);
			PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY",
					1.25f);
			animator = ObjectAnimator.ofPropertyValuesHolder(view, pvhX, pvhY);
			animator.setDuration(duration);
			animator.setRepeatMode(repeatMode);
			animator.setRepeatCount(repeatCount);
			animator.start();

		} catch (Exception done) {
		}

		return animator;
	}

	public PulseAnimator setDuration(int duration) {
		this.duration = duration;
		return this;
	}

	public PulseAnimator setRepeatMode(int repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PulseAnimator setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
		return this;
	}
}
