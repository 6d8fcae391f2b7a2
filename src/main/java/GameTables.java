/**
 * Constant lookup tables: four frame-index sequences of differing lengths, and five health values
 * falling by 150 from 750.
 */
public interface GameTables
{

    public static final int animationFrames[][] = {
        {
            19, 20, 21, 22, 23, 24
        }, {
            8, 9, 10, 11
        }, {
            28, 29, 268, 269, 270, 271, 272, 273, 274
        }, {
            18, 19, 20, 21
        }
    };
    public static final int bossPhaseHealth[] = {
        750, 600, 450, 300, 150
    };

}
