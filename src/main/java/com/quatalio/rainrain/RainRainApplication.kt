/*
 * onCreate fills each lateinit property once, in dependency order. The repository and analytics
 * manager are built first, because the managers and the image loader take them in their
 * constructors. instance is set before anything else, so code run from those constructors can
 * already read it. Reading any property before onCreate has run throws
 * UninitializedPropertyAccessException.
 */
package com.quatalio.rainrain

import android.app.Application
import app.animation.SleepTimer
import app.sounds.AnalyticsManager
import app.sounds.FavoriteManager
import app.sounds.FirstLaunchCheck
import app.sounds.PremiumManager
import app.sounds.SettingsStore
import app.sounds.SoundImageLoader
import app.sounds.SoundRepository
import app.util.PersistentCounter
import com.quatalio.rainrain.experiments.ExperimentConfigLoader
import com.quatalio.rainrain.utils.RRSoundService
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The application object: builds the app's singletons once and hands them to every screen and the sound service.
 */
class RainRainApplication : Application() {

    companion object {
        @JvmStatic
        lateinit var instance: RainRainApplication
            private set
    }

    lateinit var soundRepository: SoundRepository
        private set
    lateinit var analyticsManager: AnalyticsManager
        private set
    lateinit var sleepTimer: SleepTimer
        private set
    lateinit var settingsStore: SettingsStore
        private set
    lateinit var experimentManager: ExperimentConfigLoader
        private set
    lateinit var favoriteManager: FavoriteManager
        private set
    lateinit var ratingManager: FirstLaunchCheck
        private set
    lateinit var premiumManager: PremiumManager
        private set
    lateinit var soundImageLoader: SoundImageLoader
        private set
    lateinit var serviceProvider: RRSoundService.SoundServiceConnection
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        soundRepository = SoundRepository()
        analyticsManager = AnalyticsManager()
        sleepTimer = SleepTimer()
        settingsStore = SettingsStore(this)
        favoriteManager = FavoriteManager(this, soundRepository)
        ratingManager = FirstLaunchCheck(this, analyticsManager)
        premiumManager = PremiumManager(this, analyticsManager)
        soundImageLoader = SoundImageLoader(this, soundRepository)
        // The binder binds only on the first getService or addServiceListener call, so creating it
        // here does not start the service.
        serviceProvider = SoundServiceBinder(this)
        // The counter named app_open goes up once for each process start, since onCreate runs once
        // per process.
        with(PersistentCounter) { create("app_open").increment() }
        // The URL comes from the rainrain.experimentsUrl system property, or the default when it
        // is unset. toHttpUrl throws IllegalArgumentException on a malformed value, which would
        // end onCreate here.
        experimentManager = ExperimentConfigLoader(
            this,
            analyticsManager,
            System.getProperty("rainrain.experimentsUrl", "https://api.sounds.example/experiments/2").toHttpUrl(),
        )
    }
}
