/*
 * Exposes the repository's playing flag as LiveData for a full-screen view to observe; it holds no
 * state itself.
 */
package com.quatalio.rainrain.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.quatalio.rainrain.repository.AppRepository;

public class FullScreenActivityViewModel extends ViewModel {

    public LiveData<Boolean> isPlaying() {
        return AppRepository.getInstance().isPlaying();
    }
}
