final class TrackDescriptor {
    final int dataIndex;
    final int mediaType;
    final int effectType;
    final int volume;
    final boolean looping;

    // The entry whose data this track uses, and the offset of that data's length int in /audio.
    final int dataSource;
    final int dataOffset;

    /**
     * The flag argument is not stored. Fields are assigned in a different order from the
     * parameters, since effectType comes before mediaType.
     */
    TrackDescriptor(int dataIndex, int effectType, int mediaType, int volume, boolean looping, boolean flag, int dataSource, int dataOffset) {
        this.dataIndex = dataIndex;
        this.effectType = effectType;
        this.mediaType = mediaType;
        this.looping = looping;

        this.volume = volume;
        this.dataSource = dataSource;
        this.dataOffset = dataOffset;
    }
}
