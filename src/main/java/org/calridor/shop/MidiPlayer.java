/*
 * Plays one MIDI track at a time through EffectBase sequences read by ShopGlobals.soundLoader,
 * with room for one more track read ahead in the loaded slot. loadTrack reads a track into the
 * loaded slot; playTrack moves the loaded sequence into the active slot and starts it, calling
 * loadTrack first when needed. pendingName and pendingLoops keep the last playTrack request even
 * while muted, so setMuted(false) can replay it. The player starts muted, and while muted no track
 * is read or started.
 */
package org.calridor.shop;

import java.io.IOException;

import unnamed.EffectBase;

public final class MidiPlayer {
    private EffectBase activeSequence;
    private EffectBase loadedSequence;
    private int pendingLoops;
    private int volume;
    private String pendingName;
    private String loadedName;
    /**
     * Starts true, so setMuted(false) must be called before any track can be loaded or played.
     */
    private boolean muted = true;

    public final void loadTrack(String name) {
        int changed = 1;
        // Muting turns any request into a null name, which only drops the preloaded sequence.
        if(this.muted) {
            name = null;
        }

        if(name != null && name.equals(this.loadedName)) {
            changed = 0;
        }

        // The loaded sequence gets command 3 and is dropped whenever the request differs from
        // loadedName, including a null or muted request.
        if(changed != 0 && this.loadedSequence != null) {
            this.loadedSequence.command(((byte)3));
            this.loadedSequence = null;
        }

        if(name != null) {
            // A name that is the current playTrack request is read again only when nothing is
            // playing; any other name is read unless it is already the loaded one.
            int shouldLoad = name.equals(this.pendingName) ? this.activeSequence == null ? 1 : 0 : (!name.equals(this.loadedName) ? 1 : 0);
            if(shouldLoad != 0) {
                try {
                    // The file is /sound/<name>/<name>.mid; a read failure is ignored, and
                    // loadedName is still set to the name.
                    this.loadedSequence = ShopGlobals.soundLoader.read(ShopGlobals.resources.open(new StringBuffer().append("/sound/").append(name).append('/').append(name).append(".mid").toString(), ((byte)-1)), ((byte)1), null);
                    this.loadedSequence.command(((byte)0));
                }
                catch(IOException e) {
                }

                this.loadedName = name;
            }
            else {
                this.loadedName = null;
            }
        }
        else {
            this.loadedName = null;
        }
    }

    public final void playTrack(String name, int loops) {
        int stop = 0;
        int reload = 0;
        if(name != null) {
            if(!this.muted) {
                // Example: a first playTrack("town", 2) matches neither pendingName nor
                // loadedName, so reload is 1; repeating it while town plays matches pendingName
                // with an active sequence, so reload is 0 and, with stop also 0, playback
                // continues untouched.
                reload = name.equals(this.pendingName) || name.equals(this.loadedName) ? name.equals(this.pendingName) ? this.activeSequence == null ? 1 : 0 : (!name.equals(this.loadedName) ? 1 : 0) : 1;
            }

            if(!name.equals(this.pendingName)) {
                stop = 1;
            }
        }
        else {
            stop = 1;
        }

        // The active sequence gets command 2 then 3 when the name is null or differs from the last
        // request.
        if(stop != 0 && this.activeSequence != null) {
            this.activeSequence.command(((byte)2));
            this.activeSequence.command(((byte)3));
            this.activeSequence = null;
        }

        if(!this.muted) {
            int start = 0;
            if(reload != 0) {
                this.loadTrack(name);
                start = 1;
            }
            else if(name != null && name.equals(this.loadedName)) {
                start = 1;
            }

            // A missing track file leaves no sequence to start.
            if(start != 0 && this.loadedSequence != null) {
                // The loaded slot is emptied so that a later loadTrack, which releases
                // loadedSequence, cannot release the sequence now playing.
                this.activeSequence = this.loadedSequence;
                this.loadedSequence = null;
                this.loadedName = null;
                this.activeSequence.setLoopCount(loops);
                this.activeSequence.setVolume(this.volume);
                this.activeSequence.command(((byte)1));
            }
        }

        // Recorded even when muted or when nothing started, so unmuting replays the latest
        // request.
        this.pendingLoops = loops;
        this.pendingName = name;
    }

    /**
     * Clamps to 0..65536, e.g. 70000 becomes 65536, and applies it to a playing sequence at once;
     * sequences started later get it in playTrack.
     */
    public final void setVolume(int value) {
        if(value < 0) {
            value = 0;
        }
        else if(value > 65536) {
            value = 65536;
        }

        this.volume = value;
        if(this.activeSequence != null) {
            this.activeSequence.setVolume(this.volume);
        }
    }

    public final void setMuted(boolean value) {
        if(value == this.muted) {
            return;
        }

        this.muted = value;
        // Muting stops only the active sequence; a preloaded one is kept.
        if(value) {
            if(this.activeSequence == null) {
                return;
            }

            this.activeSequence.command(((byte)2));
            this.activeSequence.command(((byte)3));
            this.activeSequence = null;
        }
        else {
            this.playTrack(this.pendingName, this.pendingLoops);
        }
    }

    public final boolean isMuted() {
        return this.muted;
    }

    public final void play(String name, int loops) {
        this.playTrack(name, loops);
    }

    /**
     * Only preloads the track through loadTrack; nothing starts playing.
     */
    public final void play(String name) {
        this.loadTrack(name);
    }
}
