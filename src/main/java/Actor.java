/**
 * A map actor: an NPC, a pushable object or a chest-like picture on the field, read from the
 * area's compiled actor records. Its attributes are written back byte for byte when the area is
 * saved.
 */
public final class Actor {

    /**
     * [0],[1] tile x, y; [2] sprite index - 1; [3] sprite set 1..3; [4] 1/2 drawn, 1/3 solid;
     * [5] 1-based talk line; [6] looping effect; [7] sprite animation (negative: mirrored);
     * [8] behaviour; [9] 1 when saved.
     */
    public byte[] attributes;
    public byte offsetX, offsetY;
    public byte direction;
    public byte speed = 4;
    public byte homeX, homeY;
    public byte frame, frameTick;
    public byte nextAnim = 127;
    public byte animId = -1;
    public byte animFrame, animTick;
    public byte moveCount;
    public boolean horizontalPatrol;

    public Actor(byte attributeCount) {
        attributes = new byte[attributeCount];
    }
}
