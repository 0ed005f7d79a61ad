import javax.microedition.lcdui.Image;

/**
 * A sprite set: its image, the image's modules, the frames built from them and the animation
 * sequences ([anim][step] = {frame, hold ticks}).
 */
public final class AnimationSet {

    public Image image;
    public byte[][] modules;
    public byte[][][] frameRects;
    public byte[][][] sequences;

    public static AnimationSet create(Image image, byte[][] modules, byte[][][] frameRects, byte[][][] sequences) {
        AnimationSet set = new AnimationSet();
        set.reload(image, modules, frameRects, sequences);
        return set;
    }

    public final void reload(Image image, byte[][] modules, byte[][][] frameRects, byte[][][] sequences) {
        this.image = image;
        this.modules = modules;
        this.frameRects = frameRects;
        this.sequences = sequences;
    }
}
