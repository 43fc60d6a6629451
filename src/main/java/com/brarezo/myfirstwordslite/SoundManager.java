package com.brarezo.myfirstwordslite;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundManager {

	/**
	 * One pool shared by the app, created on the first load; play expects load to have run first,
	 * and unload before any load does nothing.
	 */
	private static SoundPool m_pool;
	private static AudioManager m_manager;
	private static boolean m_init = false;
	
	private static void init(Context ctx) {		
		m_init = true;
        // At most 4 sounds play at once.
        m_pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        m_manager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public static int load(Context context, int snd) {
		if(!m_init)
			init(context);
        // Returns a pool sound ID, which play and unload take.
        return m_pool.load(context, snd, 1);
	}
	
	public static void unload(int snd) {
		if (m_pool != null)
			m_pool.unload(snd);
	}
	
	public static void play(int snd) {
		float volume = m_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Scales to 0..1 by the stream's maximum: volume 5 of 15 plays at 0.33.
        volume = volume / m_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        m_pool.play(snd, volume, volume, 1, 0, 1f);
	}
}
