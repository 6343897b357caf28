/*
 * Forwards every read and add for sounds and presets to the shared AppRepository singleton,
 * fetched afresh on each call; holding no fields, it keeps no state of its own.
 */
package com.quatalio.rainrain.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.quatalio.rainrain.repository.AppRepository;
import com.quatalio.rainrain.model.Preset;
import com.quatalio.rainrain.model.Sound;

import java.util.List;

public class FavouritesViewModel extends ViewModel {

    public LiveData<List<Sound>> getSounds() {
        return AppRepository.getInstance().getSounds();
    }

    public LiveData<List<Preset>> getPresets() {
        return AppRepository.getInstance().getPresets();
    }

    /**
     * Additions pass straight through; no local copy is updated here.
     */
    public void addSound(Sound sound) {
        AppRepository.getInstance().addSound(sound);
    }

    public void addPreset(Preset preset) {
        AppRepository.getInstance().addPreset(preset);
    }
}
