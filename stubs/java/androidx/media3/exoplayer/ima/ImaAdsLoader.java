// Stand-in for androidx.media3.exoplayer.ima.ImaAdsLoader (media3-exoplayer-ima, not served by the
// registry). It never serves an ad: when a media item with an ad tag starts, it reports an ad
// playback state without ad groups, so the content plays, and hands the ad error listener a
// "no ads" error (as the real loader does for an empty ad response), both on the main looper.
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;

import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {
    private final AdErrorEvent.AdErrorListener adErrorListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ImaAdsLoader(AdErrorEvent.AdErrorListener adErrorListener) {
        this.adErrorListener = adErrorListener;
    }

    @Override
    public void setPlayer(Player player) {
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        handler.post(() -> {
            eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
            if (adErrorListener != null) {
                AdError error = new AdError(AdError.AdErrorType.LOAD,
                        AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "No ads.");
                adErrorListener.onAdError(new AdErrorEvent() {
                    @Override
                    public AdError getError() {
                        return error;
                    }

                    @Override
                    public Object getUserRequestContext() {
                        return null;
                    }
                });
            }
        });
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
    }

    public static final class Builder {
        private AdErrorEvent.AdErrorListener adErrorListener;

        public Builder(Context context) {
        }

        /**
         * The settings are dropped here; the real builder passes them on to the IMA SDK.
         */
        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            return this;
        }

        /**
         * The listener is dropped, so it hears no ad events, unlike the real builder, which
         * forwards IMA ad events to it.
         */
        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(adErrorListener);
        }
    }
}
