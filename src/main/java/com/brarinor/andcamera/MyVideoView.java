/*
 * MyVideoView tells an optional listener about playback state after each call: true after start,
 * resume and seekTo, false after pause and suspend. Any touch reports false before the normal
 * touch handling runs.
 */
package com.brarinor.andcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

public class MyVideoView extends VideoView {
	interface PlayPauseListener {
		void PlayPause(boolean play);
	}

	/**
	 * Null means no reports are sent.
	 */
	PlayPauseListener PlayPause_listener;

	public MyVideoView(Context context) {
		super(context);
	}

	public MyVideoView(Context context , AttributeSet attrs) {
		super(context , attrs);
	}

	@Override
	public void pause() {
		super.pause();
		if (PlayPause_listener != null) PlayPause_listener.PlayPause(false);
	}

	@Override
	public void start() {
		super.start();
		if (PlayPause_listener != null) PlayPause_listener.PlayPause(true);
	}

	@Override
	public void resume() {
		super.resume();
		if (PlayPause_listener != null) PlayPause_listener.PlayPause(true);
	}

	@Override
	public void seekTo(int msec) {
		super.seekTo(msec);
		// Seeking is reported as playing, whatever the state was before.
		if (PlayPause_listener != null) PlayPause_listener.PlayPause(true);
	}

	@Override
	public void suspend() {
		super.suspend();
		if (PlayPause_listener != null) PlayPause_listener.PlayPause(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (PlayPause_listener != null) PlayPause_listener.PlayPause(false);
		return super.onTouchEvent(event);
	}

	void set_PlayPauseListener(PlayPauseListener x) {
		PlayPause_listener = x;
	}

}
