final class TrackDescriptor {
    final int trackIndex;
    final int mediaType;
    final int soundChannel;
    final int playPriority;
    final boolean looping;

    // The entry whose data this track uses, and the offset of that data's length int in /audio.
    final int dataSource;
    final int dataOffset;

    /**
     * The flag argument is not stored. Fields are assigned in a different order from the
     * parameters, since channel comes before mediaType.
     */
    TrackDescriptor(int index, int channel, int mediaType, int priority, boolean looping, boolean flag, int dataSource, int dataOffset) {
        this.trackIndex = index;
        this.soundChannel = channel;
        this.mediaType = mediaType;
        this.looping = looping;

        this.playPriority = priority;
        this.dataSource = dataSource;
        this.dataOffset = dataOffset;
    }
}
