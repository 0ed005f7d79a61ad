import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI tracks (/music/<id>.mid) through the MIDP 2 media API. Track 9 is the menu
 * track; the areas name theirs in their music table.
 */
public final class MusicPlayer {

    public final String[] trackIds = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    public byte volume;
    public int currentTrack;
    /** When set, entering an area switches to that area's track. */
    public boolean followArea = true;
    private final Canvas canvas;
    private Player player;
    private byte appliedVolume = -1;

    public MusicPlayer(Canvas canvas) {
        this.canvas = canvas;
    }

    /** Called every frame while sound is on: applies a changed volume to the playing track. */
    public final void tick(boolean active) {
        if (active && player != null && appliedVolume != volume) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            appliedVolume = volume;
        }
    }

    /** Starts a track, replacing the one playing; returns whether it plays. */
    public final boolean play(int track, String id, boolean loop) {
        stop();
        currentTrack = track;
        try {
            player = Manager.createPlayer(canvas.getClass().getResourceAsStream("/music/" + id + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loop ? -1 : 1);
            appliedVolume = -1;
            tick(true);
            player.start();
            return true;
        } catch (Exception e) {
            stop();
            return false;
        }
    }

    /** Stops and frees the playing track; returns false, as nothing plays afterwards. */
    public final boolean stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        return false;
    }
}
