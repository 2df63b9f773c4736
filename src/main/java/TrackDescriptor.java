final class TrackDescriptor {
    final int dataIndex;
    final int mediaType;
    final int effectType;
    final int volume;
    final boolean looping;

    final int fadeInMs;
    final int fadeOutMs;

    /**
     * The flag argument is not stored. Fields are assigned in a different order from the
     * parameters, since effectType comes before mediaType.
     */
    TrackDescriptor(int dataIndex, int effectType, int mediaType, int volume, boolean looping, boolean flag, int fadeInMs, int fadeOutMs) {
        this.dataIndex = dataIndex;
        this.effectType = effectType;
        this.mediaType = mediaType;
        this.looping = looping;

        this.volume = volume;
        this.fadeInMs = fadeInMs;
        this.fadeOutMs = fadeOutMs;
    }
}
