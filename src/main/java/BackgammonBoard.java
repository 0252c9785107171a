/**
 * Holds a backgammon position as signed checker counts on 26 points, positive for side 0 and
 * negative for side 1, and answers rule queries for whichever side setSide last chose. canMove
 * checks a single checker move for that side, and moveChecker applies it without checking, so
 * callers test first. percentage and isContact memoize their results; every mutator here calls
 * resetCache, and any direct write to the public arrays needs the same call before those queries
 * are read.
 */
public final class BackgammonBoard {

    /**
     * Index 25 is the bar for positive checkers and 0 for negative ones, as setSide and
     * isClosedOut use them; 1..24 are board points.
     */
    public short[] points = new short[26];
    /**
     * Indexed by side; moveChecker increments the entry of the side moving.
     */
    public short[] borneOff = new short[2];
    public int[] dice = new int[2];
    public int cube;

    // 9999 / 9 mark the cached values as not yet computed
    private int cachedPipDifference;
    /**
     * Filled by percentage, with negativePips holding a negative sum; both read 9999 until
     * percentage runs after the last resetCache.
     */
    public int positivePips;
    public int negativePips;
    private float cachedPercent;
    private int cachedContact;

    public int side;
    public int opponent;
    public int direction;
    public int barPoint;
    public int opponentBarPoint;

    public BackgammonBoard() {
        cube = 0;
        cachedPipDifference = 9999;
        positivePips = 9999;
        negativePips = 9999;
        cachedPercent = 0.f;
        cachedContact = 9;
    }

    /**
     * Must follow any change to points or borneOff, since percentage and isContact otherwise
     * return stale memoized results.
     */
    public final void resetCache() {
        cachedPipDifference = 9999;
        positivePips = 9999;
        negativePips = 9999;
        cachedPercent = 0.f;
        cachedContact = 9;
    }

    /**
     * Both layouts put 15 checkers on each side. The nackgammon layout spreads two of each side's
     * checkers onto points 2 and 23.
     */
    public final void setupStart(boolean nackgammon) {
        for (int i = 0; i < 26; i++) {
            points[i] = 0;
        }

        if (nackgammon) {
            points[2] = -2;
            points[23] = 2;
            points[13] = points[6] = 4;
            points[19] = points[12] = -4;
        } else {
            points[13] = points[6] = 5;
            points[19] = points[12] = -5;
        }

        points[1] = -2;
        points[8] = 3;
        points[17] = -3;
        points[24] = 2;

        for (int i = 0; i < 2; i++) {
            dice[i] = 0;
        }
        borneOff[0] = borneOff[1] = 0;
        cube = 0;
        setSide(1);
        resetCache();
    }

    public final void copyFrom(BackgammonBoard board) {
        System.arraycopy(board.points, 0, points, 0, 26);
        borneOff[0] = board.borneOff[0];
        borneOff[1] = board.borneOff[1];
        cube = board.cube;
        // Going through setSide derives direction, bar points and opponent from side; the caches
        // are reset rather than copied.
        setSide(board.side);
        for (int i = 0; i < 2; i++) {
            dice[i] = board.dice[i];
        }
        resetCache();
    }

    /**
     * negativePips is accumulated as a negative number, so cachedPipDifference is the difference
     * between the two sides. For example, with 100 and -80 the total is 20 and the percentage is
     * 20*100/80 = 25.
     */
    public final float percentage() {
        if (cachedPipDifference != 9999) {
            return cachedPercent;
        }
        positivePips = negativePips = 0;

        // Each side's pips are its distance to its own off end: i for positive checkers and 25 - i
        // for negative ones, so a checker on either bar counts 25.
        for (int i = 0; i < 26; i++) {
            if (points[i] > 0) {
                positivePips += (points[i] * i);
            }

            if (points[i] < 0) {
                negativePips += (points[i] * (25 - i));
            }
        }
        cachedPipDifference = positivePips + negativePips;
        cachedPercent = 0.f;

        if (cachedPipDifference > 0) {
            cachedPercent = (cachedPipDifference * 100.f / (negativePips * -1.f));
        }
        // A negative difference is scaled by the positive pips instead: with 80 and -100 the
        // result is -20*100/80 = -25.
        if (cachedPipDifference < 0) {
            cachedPercent = (cachedPipDifference * 100.f / positivePips);
        }

        return cachedPercent;
    }

    public final boolean isContact() {
        if (cachedContact != 9) {
            // A cached 1 means contact and 0 means none.
            if (cachedContact == 0) {
                return false;
            } else {
                return true;
            }
        }

        int startPos = 1;
        int endPos = 24;

        // endPos becomes the lowest point with a negative checker and startPos the highest with a
        // positive one, defaulting to 24 and 1; contact holds while startPos is still above
        // endPos.
        for (int i = 0; i < 25; i++) {
            if (points[i] < 0) {
                endPos = i;
                break;
            }
        }
        for (int i = 25; i > 0; i--) {
            if (points[i] > 0) {
                startPos = i;
                break;
            }
        }

        if (startPos > endPos) {
            cachedContact = 1;
            return true;
        }

        cachedContact = 0;
        return false;
    }

    /**
     * Side 0 enters from its bar point 25 and moves toward 0 with direction +1. Any other value
     * enters from 0 and moves toward 25 with direction -1.
     */
    public final void setSide(int side) {
        this.side = side;

        if (side == 0) {
            direction = 1;
            barPoint = 25;
            opponentBarPoint = 0;
            opponent = 1;
            return;
        }
        direction = -1;
        barPoint = 0;
        opponentBarPoint = 25;
        opponent = 0;
    }

    public final boolean isClosedOut() {
        // Side 0 is closed out when it has a checker on bar 25 and each of points 19..24 holds two
        // or more negative checkers; side 1 mirrors this with bar 0 and points 1..6.
        if (side == 0) {
            if (points[25] > 0) {
                for (int i = 24; i > 18; i--) {
                    if (points[i] > -2) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        if (points[0] < 0) {
            for (int i = 1; i < 7; i++) {
                if (points[i] < 2) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    public final boolean allHome() {
        int index;

        if (side == 1) {
            index = 19;
        } else {
            index = 6;
        }
        return noCheckersPast(index);
    }

    /**
     * Reads the side field: for side 1 it looks for negative checkers below index, otherwise for
     * positive checkers above it; the index point itself is never checked.
     */
    public final boolean noCheckersPast(int index) {
        if (side == 1) {
            for (int i = 0; i < index; i++) {
                if (points[i] < 0) {
                    return false;
                }
            }
        } else {
            for (int i = index + 1; i < 26; i++) {
                if (points[i] > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean canMove(int fromPoint, int dieValue) {
        if (fromPoint <= 25 && fromPoint >= 0) {
            if (points[fromPoint] * direction > 0) {
                // While side's checkers remain on barPoint, only checkers on barPoint may move.
                if ((fromPoint != barPoint) && (points[barPoint] * direction > 0)) {
                    return false;
                }
                int index = fromPoint - dieValue;

                if (index > 0 && index < 25) {
                    // Blocked only by two or more opposing checkers; a lone one can be hit.
                    if (-points[index] * direction > 1) {
                        return false;
                    }
                    return true;
                }

                // Overshooting the edge requires fromPoint to hold the rearmost checker: for side
                // 0 from 3 with a 5, index -2 becomes 3 and points 4..25 must hold no positive
                // checker.
                if (index != 0 && index != 25) {
                    index = fromPoint;
                } else {
                    // An exact bear-off needs every checker home: index 0 becomes 6 for side 0 and
                    // index 25 becomes 19 for side 1, the same edges allHome uses.
                    index += 6 * direction;
                }

                return noCheckersPast(index);
            }
            return false;
        }
        return false;
    }

    public final void moveChecker(int fromPoint, int dieValue) {
        int index = fromPoint - dieValue;

        // Performs no legality test of its own.
        points[fromPoint] -= direction;
        if ((index > 0) && (index < 25)) {
            // A single opposing checker on the target point is hit
            if ((-points[index]) * direction == 1) {
                points[index] = 0;
                // The hit checker is sent to opponentBarPoint, which changes that point's count.
                points[opponentBarPoint] -= direction;
            }
            points[index] += direction;
        } else {
            // Moves that land outside 1..24 only increment borneOff[side]; no point receives the
            // checker.
            borneOff[side]++;
        }
        // Pip counts and contact may both have changed.
        resetCache();
    }
}
