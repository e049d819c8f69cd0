// Stand-in for com.google.ads.interactivemedia.pal.NonceRequest of Google's PAL SDK (not served by
// the registry): it records the request's values.
package com.google.ads.interactivemedia.pal;

public final class NonceRequest {
    private final Builder values;

    private NonceRequest(Builder values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // iconsSupported, willAdAutoPlay and willAdPlayMuted are recorded but left out of this
        // text, which NonceLoader logs.
        return "NonceRequest(" + values.descriptionURL + ", " + values.playerType + " " + values.playerVersion
                + ", session " + values.sessionId + ", " + values.videoPlayerWidth + "x" + values.videoPlayerHeight + ")";
    }

    public static final class Builder {
        private String descriptionURL;
        private Boolean iconsSupported;
        private String playerType;
        private String playerVersion;
        private String sessionId;
        private Integer videoPlayerHeight;
        private Integer videoPlayerWidth;
        private Boolean willAdAutoPlay;
        private Boolean willAdPlayMuted;

        public Builder descriptionURL(String descriptionURL) { this.descriptionURL = descriptionURL; return this; }
        public Builder iconsSupported(Boolean iconsSupported) { this.iconsSupported = iconsSupported; return this; }
        public Builder playerType(String playerType) { this.playerType = playerType; return this; }
        public Builder playerVersion(String playerVersion) { this.playerVersion = playerVersion; return this; }
        public Builder sessionId(String sessionId) { this.sessionId = sessionId; return this; }
        public Builder videoPlayerHeight(Integer height) { this.videoPlayerHeight = height; return this; }
        public Builder videoPlayerWidth(Integer width) { this.videoPlayerWidth = width; return this; }
        public Builder willAdAutoPlay(Boolean willAdAutoPlay) { this.willAdAutoPlay = willAdAutoPlay; return this; }
        public Builder willAdPlayMuted(Boolean willAdPlayMuted) { this.willAdPlayMuted = willAdPlayMuted; return this; }

        /**
         * The request keeps this builder itself, not a copy, so setters called after build() still
         * change what the request reports.
         */
        public NonceRequest build() {
            return new NonceRequest(this);
        }
    }
}
