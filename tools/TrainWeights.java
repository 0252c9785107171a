/*
 * Trains the robot's two nets by temporal-difference self-play. Each turn it encodes the position
 * for the side on roll, rolls, lists the legal plays, picks the one the opponent's evaluation
 * likes least, and trains the net picked for the position before the move toward that evaluation
 * with the roles swapped; the last turn of a game trains toward the real result instead. Which net
 * is used depends on board.isContact(), and both nets draw from one seeded Random, so weights,
 * dice and starting sides repeat from run to run. main runs the games and then writes each net as
 * raw doubles.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Makes the robot's weight files race.wt and contact.wt by temporal-difference self-play. It is
 * a build tool, not part of the MIDlet: the rules are BackgammonBoard's, the inputs are the ones
 * BackgammonEvaluator.evaluate fills, and the nets have the evaluator's shape and forward function.
 * Usage: java TrainWeights games outputFolder
 */
public final class TrainWeights {

    /**
     * It is multiplied by the 0.1 input scale in train, so the hidden step has a net factor of 10
     * × 0.1 = 1.0.
     */
    private static final double HIDDEN_RATE = 10.0;
    private static final double OUTPUT_RATE = 0.1;

    /**
     * A fixed seed, so a run with the same game count yields the same weight files.
     */
    private final Random random = new Random(1703);
    /**
     * One encoder for every position; inputsFor clones its inputs because the next evaluate call
     * writes over them.
     */
    private final BackgammonEvaluator encoder = new BackgammonEvaluator();
    private final Net raceNet = new Net();
    private final Net contactNet = new Net();

    /** One net of the evaluator's shape: 156 inputs, 26 hidden units, 5 outputs. */
    private final class Net {
        // Each row holds its weights and then its bias, the order loadWeights reads.
        final double[][] hiddenWeights = new double[26][157];
        /**
         * Each output row holds 26 hidden weights and then its bias at index 26.
         */
        final double[][] outputWeights = new double[5][27];
        final double[] hidden = new double[26];
        final double[] outputs = new double[5];

        /**
         * Hidden weights start in [-1, 1) and output weights in [-0.1, 0.1).
         */
        Net() {
            for (int i = 0; i < 26; i++) {
                for (int j = 0; j < 157; j++) {
                    hiddenWeights[i][j] = (random.nextDouble() - 0.5) * 2.0;
                }
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 27; j++) {
                    outputWeights[i][j] = (random.nextDouble() - 0.5) * 0.2;
                }
            }
        }

        /**
         * Only positive inputs are added, and the hidden sum is scaled by 0.1 before the sigmoid.
         * The returned array is the net's own outputs field, so callers must read it before this
         * net's next forward or train call.
         */
        double[] forward(double[] inputs) {
            for (int i = 0; i < 26; i++) {
                double sum = hiddenWeights[i][156];
                for (int j = 0; j < 156; j++) {
                    if (inputs[j] > 0.0) {
                        sum += hiddenWeights[i][j] * inputs[j];
                    }
                }
                hidden[i] = sigmoid(0.1 * sum);
            }
            for (int i = 0; i < 5; i++) {
                double sum = outputWeights[i][26];
                for (int j = 0; j < 26; j++) {
                    sum += outputWeights[i][j] * hidden[j];
                }
                outputs[i] = sigmoid(sum);
            }
            return outputs;
        }

        /** One gradient step of the squared error toward target. */
        void train(double[] inputs, double[] target) {
            // Runs forward first so hidden and outputs hold this position's activations for the
            // deltas below.
            forward(inputs);
            double[] outputDeltas = new double[5];
            for (int i = 0; i < 5; i++) {
                // The error times the sigmoid's derivative o(1 − o).
                outputDeltas[i] = (target[i] - outputs[i]) * outputs[i] * (1.0 - outputs[i]);
            }
            // Hidden deltas are taken from the output weights before those weights are updated
            // further down, so this block must come first.
            for (int j = 0; j < 26; j++) {
                double back = 0.0;
                for (int i = 0; i < 5; i++) {
                    back += outputDeltas[i] * outputWeights[i][j];
                }
                // The trailing 0.1 is the derivative of the scaled hidden sum.
                double delta = HIDDEN_RATE * back * hidden[j] * (1.0 - hidden[j]) * 0.1;
                for (int k = 0; k < 156; k++) {
                    if (inputs[k] > 0.0) {
                        hiddenWeights[j][k] += delta * inputs[k];
                    }
                }
                hiddenWeights[j][156] += delta;
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 26; j++) {
                    outputWeights[i][j] += OUTPUT_RATE * outputDeltas[i] * hidden[j];
                }
                outputWeights[i][26] += OUTPUT_RATE * outputDeltas[i];
            }
        }

        /**
         * Writes all hidden rows and then all output rows, each as its weights followed by its
         * bias: 26 × 157 + 5 × 27 = 4217 big-endian doubles, 33736 bytes.
         */
        void write(String fileName) throws Exception {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(fileName));
            for (int i = 0; i < 26; i++) {
                for (int j = 0; j < 157; j++) {
                    out.writeDouble(hiddenWeights[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 27; j++) {
                    out.writeDouble(outputWeights[i][j]);
                }
            }
            out.close();
        }
    }

    private static double sigmoid(double v) {
        return 1.0 / (1.0 + Math.exp(-v));
    }

    private Net netFor(BackgammonBoard board) {
        return board.isContact() ? contactNet : raceNet;
    }

    /** Fills the encoder's inputs for the given side's view, as evaluate does for the robot. */
    private double[] inputsFor(BackgammonBoard board, int side) {
        encoder.evaluate(board, side == 1);
        return (double[]) encoder.inputs.clone();
    }

    /**
     * Win minus loss plus gammons and backgammons won, minus those lost; for example {0.6, 0.1, 0,
     * 0.05, 0} gives 1.2 − 1 + 0.1 − 0.05 = 0.25.
     */
    private static double equity(double[] o) {
        return 2.0 * o[0] - 1.0 + o[1] + o[2] - o[3] - o[4];
    }

    /**
     * The positions that the side on roll can reach with the two dice (signed by direction),
     * keeping only plays that use as many dice as possible, and the larger die when only one can
     * be used.
     */
    Vector legalPlays(BackgammonBoard board, int first, int second) {
        Hashtable found = new Hashtable();
        // best[0] is the most dice any play uses, and best[1] is the largest die among plays that
        // use exactly one.
        int[] best = {0, 0};
        if (first == second) {
            addPlays(board, new int[]{first, first, first, first}, 0, found, best);
        } else {
            addPlays(board, new int[]{first, second}, 0, found, best);
            addPlays(board, new int[]{second, first}, 0, found, best);
        }
        Vector plays = new Vector();
        for (java.util.Enumeration e = found.elements(); e.hasMoreElements();) {
            Object[] play = (Object[]) e.nextElement();
            int used = ((Integer) play[1]).intValue();
            int die = ((Integer) play[2]).intValue();
            // With two different dice and only one playable, just plays of the larger survive: for
            // a 6 and a 2, a lone 6 sets best[1] to 6 and the lone 2s are dropped. When no die
            // plays, the unchanged board is kept, so the list is not empty.
            if (used == best[0] && (used != 1 || first == second || Math.abs(die) == best[1])) {
                plays.addElement(play[0]);
            }
        }
        return plays;
    }

    /**
     * Depth-first: each point whose checker can move the current die is tried on a copy, and a
     * board is recorded only when the dice run out or nothing can move.
     */
    private void addPlays(BackgammonBoard board, int[] dice, int used, Hashtable found, int[] best) {
        boolean moved = false;
        if (used < dice.length) {
            for (int point = 0; point < 26; point++) {
                if (board.canMove(point, dice[used])) {
                    BackgammonBoard next = new BackgammonBoard();
                    next.copyFrom(board);
                    next.moveChecker(point, dice[used]);
                    addPlays(next, dice, used + 1, found, best);
                    moved = true;
                }
            }
        }
        if (!moved) {
            // Point counts are offset by 100 so negative counts become valid chars, e.g. −2 gives
            // char 98; the borne-off counts follow.
            String key = new String(toChars(board));
            if (used > best[0]) {
                best[0] = used;
                best[1] = 0;
            }
            if (used == 1 && Math.abs(dice[0]) > best[1]) {
                best[1] = Math.abs(dice[0]);
            }
            // The die count and first die join the key, so one position reached with a different
            // number of dice or by a different first die stays a separate entry for the filter in
            // legalPlays.
            found.put(key + used + dice[0], new Object[]{board, Integer.valueOf(used), Integer.valueOf(dice[0])});
        }
    }

    private static char[] toChars(BackgammonBoard board) {
        char[] key = new char[28];
        for (int i = 0; i < 26; i++) {
            key[i] = (char) (board.points[i] + 100);
        }
        key[26] = (char) board.borneOff[0];
        key[27] = (char) board.borneOff[1];
        return key;
    }

    /** The play whose position is worst for the opponent, who is on roll next. */
    BackgammonBoard choosePlay(Vector plays, int side) {
        BackgammonBoard best = null;
        double bestEquity = 0.0;
        for (int i = 0; i < plays.size(); i++) {
            BackgammonBoard play = (BackgammonBoard) plays.elementAt(i);
            double value = -equity(netFor(play).forward(inputsFor(play, 1 - side)));
            if (best == null || value > bestEquity) {
                best = play;
                bestEquity = value;
            }
        }
        return best;
    }

    void playTrainingGame() {
        BackgammonBoard board = new BackgammonBoard();
        board.setupStart(false);
        int side = random.nextInt(2);
        while (true) {
            board.setSide(side);
            // Encoded for the side on roll before the dice, and trained through the net chosen for
            // this position even if the move turns contact into a race.
            double[] before = inputsFor(board, side);
            Net net = netFor(board);
            // Dice carry the sign of the side's direction, which setSide has just set.
            int first = board.direction * (random.nextInt(6) + 1);
            int second = board.direction * (random.nextInt(6) + 1);
            Vector plays = legalPlays(board, first, second);
            BackgammonBoard after = choosePlay(plays, side);
            if (after != null) {
                board.copyFrom(after);
                board.setSide(side);
            }
            double[] target = new double[5];
            // Bearing off all 15 wins; a loser with none off makes a gammon, and one with any
            // checker of the other sign on the winner's first seven points, bar end included,
            // makes a backgammon.
            if (board.borneOff[side] == 15) {
                target[0] = 1.0;
                if (board.borneOff[1 - side] == 0) {
                    target[1] = 1.0;
                    for (int i = 0; i < 7; i++) {
                        int point = side == 0 ? i : 25 - i;
                        if (board.points[point] * board.direction < 0) {
                            target[2] = 1.0;
                        }
                    }
                }
                net.train(before, target);
                return;
            }
            // The opponent's view of the new position, with outputs swapped: our win is 1 minus
            // theirs, and our gammons and backgammons won are their ones lost.
            double[] next = netFor(board).forward(inputsFor(board, 1 - side));
            target[0] = 1.0 - next[0];
            target[1] = next[3];
            target[2] = next[4];
            target[3] = next[1];
            target[4] = next[2];
            net.train(before, target);
            side = 1 - side;
        }
    }

    /**
     * args[0] is the game count and args[1] the folder; progress prints every 1000 games, and the
     * files are written only after the last game.
     */
    public static void main(String[] args) throws Exception {
        int games = Integer.parseInt(args[0]);
        TrainWeights trainer = new TrainWeights();
        long start = System.currentTimeMillis();
        for (int game = 1; game <= games; game++) {
            trainer.playTrainingGame();
            if (game % 1000 == 0) {
                System.out.println(game + " games, " + (System.currentTimeMillis() - start) / 1000 + " s");
            }
        }
        trainer.raceNet.write(args[1] + "/race.wt");
        trainer.contactNet.write(args[1] + "/contact.wt");
    }
}
