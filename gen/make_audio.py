#!/usr/bin/env python3
"""Writes src/main/resources/audio in the layout initSounds reads: 3 header bytes (unused), an entry
count, then per entry a presence byte, loop, media type, channel, priority, preload and source
(-1 = own data), and for own data a big-endian int length and the bytes. Tracks 0 to 9 are the
ones the code plays (playLoopingTrack; a screen's music id must be one of them, or 255); each is a
silent looping MIDI on channel 1, the one channel the options turn on."""
import os, struct

def silent_midi():
    # Format 0, one track, 96 ticks per quarter: a tempo of 500000 us per quarter, then the end
    # of the track 192 ticks (one second) later. No notes.
    track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,
                   0x81, 0x40, 0xFF, 0x2F, 0x00])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)

TRACKS = 10
out = bytearray(b'\0\0\0') + bytes([TRACKS])
data = silent_midi()
for n in range(TRACKS):
    # present, looping, type 1 (MIDI), channel 1, priority 100, no preload, own data
    out += bytes([1, 1, 1, 1, 100, 0, 0xFF])
    out += struct.pack('>I', len(data)) + data

path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'audio')
with open(path, 'wb') as f:
    f.write(out)
print(path, len(out))
