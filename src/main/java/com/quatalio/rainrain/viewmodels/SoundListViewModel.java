/*
 * Supplies a sound list and a loading flag, both read from the SoundManager2 singleton rather than
 * AppRepository as in the other view models.
 */
package com.quatalio.rainrain.viewmodels;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.quatalio.rainrain.model.Sound;
import com.quatalio.rainrain.SoundManager2;

import java.util.List;

public class SoundListViewModel extends ViewModel {

    public LiveData<List<Sound>> getSounds() {
        return SoundManager2.getInstance().getSounds();
    }

    public LiveData<Boolean> isLoading() {
        return SoundManager2.getInstance().isLoading();
    }
}
