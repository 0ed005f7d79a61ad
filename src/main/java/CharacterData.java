/** A hero of the party. */
public final class CharacterData {

    /** [0..5] item per slot (-1 none); [6 + 2s], [7 + 2s] the sockets of slot s (-2 none, -1 empty). */
    public byte[] equipment;
    /** [0] HP, [1] MP, [2] max HP, [3] max MP, [4..9] the other stats. */
    public short[] stats;
    /** [0] the level. */
    public byte[] levels;
    /** [0] experience, [1] the next level's threshold. */
    public int[] exps;
    /** [0] count + 1; skill i: id at 2i + 3, level at 2i + 4. */
    public byte[] skills;
    /** [3] profile text index. */
    public byte[] attributes;
}
