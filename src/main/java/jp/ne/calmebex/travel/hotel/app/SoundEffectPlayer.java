/*
 * Plays short sound effects through one SoundPool at a low volume, and only when the system stream
 * is not muted. The constructor loads the sound and maps the effect to its pool ID, and play looks
 * that ID up for each call.
 */
package jp.ne.calmebex.travel.hotel.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.EnumMap;
import java.util.Map;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.enums.SoundEffect;

/**
 * 効果音の再生を扱うクラス。
 */
public class SoundEffectPlayer {
    /** 効果音の種類と{@link SoundPool}におけるIDのマッピング。 */
    private final Map<SoundEffect, Integer> soundIds
            = new EnumMap<SoundEffect, Integer>(SoundEffect.class);
    /** 効果音を再生する{@link SoundPool}のインスタンス。 */
    private final SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 0);

    /**
     * インスタンスを生成する。
     */
    public SoundEffectPlayer() {
        Context context = ResourceManager.get(Context.class);
        // Only PANEL_ROTATE is loaded, so it is the only key in the map.
        soundIds.put(SoundEffect.PANEL_ROTATE
            , soundPool.load(context, R.raw.clock03, 0));
    }

    /**
     * 指定された効果音を再生する。
     *
     * @param id 効果音のID
     */
    public void play(SoundEffect id) {
        AudioManager am = (AudioManager)ResourceManager.get(Context.class)
            .getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
        // Nothing plays at system volume 0. Otherwise both channels play at 1/max, with no loop
        // and normal rate; a stream maximum of 15, for example, gives about 0.067.
        if (volume > 0) {
            int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            float vol = 1.0f / maxVolume;

            soundPool.play(soundIds.get(id), vol, vol, 0, 0, 1.0f);
        }
    }
}
