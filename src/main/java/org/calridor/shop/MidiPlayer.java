package org.calridor.shop;

import java.io.IOException;

import unnamed.EffectBase;

public final class MidiPlayer {
    private EffectBase activeSequence;
    private EffectBase sequence;
    private int pendingVolume;
    private int tempo;
    private String pendingName;
    private String trackName;
    private boolean enabled = true;

    public final void setTrack(String name) {
        int changed = 1;
        if(this.enabled) {
            name = null;
        }

        if(name != null && name.equals(this.trackName)) {
            changed = 0;
        }

        if(changed != 0 && this.sequence != null) {
            this.sequence.getFrameCount(((byte)3));
            this.sequence = null;
        }

        if(name != null) {
            int shouldLoad = name.equals(this.pendingName) ? this.activeSequence == null ? 1 : 0 : (!name.equals(this.trackName) ? 1 : 0);
            if(shouldLoad != 0) {
                try {
                    this.sequence = ShopGlobals.fontLoader.read(ShopGlobals.imageLoader.open(new StringBuffer().append("/sound/").append(name).append('/').append(name).append(".mid").toString(), ((byte)-1)), ((byte)1), null);
                    this.sequence.getFrameCount(((byte)0));
                }
                catch(IOException e) {
                }

                this.trackName = name;
            }
            else {
                this.trackName = null;
            }
        }
        else {
            this.trackName = null;
        }
    }

    public final void setPendingTrack(String name, int volume) {
        int stop = 0;
        int reload = 0;
        if(name != null) {
            if(!this.enabled) {
                reload = name.equals(this.pendingName) || name.equals(this.trackName) ? name.equals(this.pendingName) ? this.activeSequence == null ? 1 : 0 : (!name.equals(this.trackName) ? 1 : 0) : 1;
            }

            if(!name.equals(this.pendingName)) {
                stop = 1;
            }
        }
        else {
            stop = 1;
        }

        if(stop != 0 && this.activeSequence != null) {
            this.activeSequence.getFrameCount(((byte)2));
            this.activeSequence.getFrameCount(((byte)3));
            this.activeSequence = null;
        }

        if(!this.enabled) {
            int start = 0;
            if(reload != 0) {
                this.setTrack(name);
                start = 1;
            }
            else if(name != null && name.equals(this.trackName)) {
                start = 1;
            }

            // A missing track file leaves no sequence to start.
            if(start != 0 && this.sequence != null) {
                this.activeSequence = this.sequence;
                this.sequence = null;
                this.trackName = null;
                this.activeSequence.setFrame(volume);
                this.activeSequence.setSpeed(this.tempo);
                this.activeSequence.getFrameCount(((byte)1));
            }
        }

        this.pendingVolume = volume;
        this.pendingName = name;
    }

    public final void setTempo(int value) {
        if(value < 0) {
            value = 0;
        }
        else if(value > 65536) {
            value = 65536;
        }

        this.tempo = value;
        if(this.activeSequence != null) {
            this.activeSequence.setSpeed(this.tempo);
        }
    }

    public final void setEnabled(boolean value) {
        if(value == this.enabled) {
            return;
        }

        this.enabled = value;
        if(value) {
            if(this.activeSequence == null) {
                return;
            }

            this.activeSequence.getFrameCount(((byte)2));
            this.activeSequence.getFrameCount(((byte)3));
            this.activeSequence = null;
        }
        else {
            this.setPendingTrack(this.pendingName, this.pendingVolume);
        }
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final void play(String name, int loops) {
        this.setPendingTrack(name, loops);
    }

    public final void play(String name) {
        this.setTrack(name);
    }
}
