/**
 * The golfers a player (or a challenge opponent) can be. A golfer's files
 * are "<name in lower case, '_' for ' '>.grs" and the sprite sheets it names.
 */
final class GolferList {

    final String[] names = {"Alex Reed", "Maria Santos", "Ken Walker", "Ivan Petrov"};

    /**
     * count follows names; values needs one entry per name.
     */
    final int count = names.length;

    /** Skill of each golfer. */
    final int[] values = {100, 102, 104, 106};
}
