import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

/**
 * Scores positions with one of two networks of identical shape (156 inputs, 26 hidden units, 5
 * outputs): one for contact positions and one for race positions. The scratch arrays are shared,
 * so one instance must not evaluate two boards at once.
 */
public final class BackgammonEvaluator {

    public double[][] contactHiddenWeights;
    private double[] contactHiddenBias;
    private double[][] contactOutputWeights;
    private double[] contactOutputBias;

    public double[][] raceHiddenWeights;
    private double[] raceHiddenBias;
    private double[][] raceOutputWeights;
    private double[] raceOutputBias;

    private double[] hiddenSums;
    private double[] hiddenOutputs;
    private double[] outputSums;

    public double[] outputs;
    public double[] inputs;

    // Lookup table for the logistic function: entries 0..100 cover inputs 0.00..1.00 in steps of 0.01,
    // entries 101..200 cover inputs 0.1..10.0 in steps of 0.1
    private static double[] sigmoidTable = {0.5, 0.5025, 0.505, 0.507499, 0.509999, 0.512497, 0.514996, 0.517493, 0.519989, 0.522485, 0.524979, 0.527472, 0.529964, 0.532454, 0.534943, 0.53743, 0.539915, 0.542398, 0.544879, 0.547358, 0.549834, 0.552308, 0.554779, 0.557248, 0.559714, 0.562177, 0.564636, 0.567093, 0.569546, 0.571996, 0.574443, 0.576885, 0.579324, 0.581759, 0.584191, 0.586618, 0.58904, 0.591459, 0.593873, 0.596283, 0.598688, 0.601088, 0.603483, 0.605874, 0.608259, 0.610639, 0.613014, 0.615384, 0.617748, 0.620106, 0.622459, 0.624806, 0.627148, 0.629483, 0.631812, 0.634136, 0.636453, 0.638763, 0.641067, 0.643365, 0.645656, 0.647941, 0.650219, 0.652489, 0.654753, 0.65701, 0.65926, 0.661503, 0.663739, 0.665967, 0.668188, 0.670401, 0.672607, 0.674805, 0.676996, 0.679179, 0.681354, 0.683521, 0.68568, 0.687831, 0.689974, 0.69211, 0.694236, 0.696355, 0.698465, 0.700567, 0.702661, 0.704746, 0.706822, 0.70889, 0.71095, 0.713, 0.715042, 0.717075, 0.7191, 0.721115, 0.723122, 0.725119, 0.727108, 0.729088, 0.731059, 0.524979, 0.549834, 0.574443, 0.598688, 0.622459, 0.645656, 0.668188, 0.689974, 0.71095, 0.731059, 0.75026, 0.768525, 0.785835, 0.802184, 0.817574, 0.832018, 0.845535, 0.858149, 0.869892, 0.880797, 0.890903, 0.90025, 0.908877, 0.916827, 0.924142, 0.930862, 0.937027, 0.942676, 0.947846, 0.952574, 0.956893, 0.960834, 0.964429, 0.967705, 0.970688, 0.973403, 0.975873, 0.978119, 0.98016, 0.982014, 0.983698, 0.985226, 0.986613, 0.987872, 0.989013, 0.990048, 0.990987, 0.991837, 0.992608, 0.993307, 0.99394, 0.994514, 0.995033, 0.995504, 0.99593, 0.996316, 0.996665, 0.996982, 0.997268, 0.997527, 0.997762, 0.997975, 0.998167, 0.998341, 0.998499, 0.998641, 0.998771, 0.998887, 0.998993, 0.999089, 0.999176, 0.999254, 0.999325, 0.999389, 0.999447, 0.9995, 0.999547, 0.99959, 0.999629, 0.999665, 0.999697, 0.999725, 0.999752, 0.999775, 0.999797, 0.999816, 0.999833, 0.999849, 0.999864, 0.999877, 0.999888, 0.999899, 0.999909, 0.999917, 0.999925, 0.999932, 0.999939, 0.999945, 0.99995, 0.999955};

    private double hiddenScale;
    private double outputScale;

    public int noiseRange;
    private Random random;

    public BackgammonEvaluator() {
        noiseRange = 0;
        random = new Random(Calendar.getInstance().getTime().getTime());

        hiddenScale = 0.1f;
        outputScale = 1.f;

        outputs = new double[5];

        outputSums = new double[5];
        hiddenSums = new double[26];
        hiddenOutputs = new double[26];
        inputs = new double[156];

        contactHiddenWeights = new double[26][156];
        contactHiddenBias = new double[26];
        contactOutputWeights = new double[5][26];
        contactOutputBias = new double[5];

        raceHiddenWeights = new double[26][156];
        raceHiddenBias = new double[26];
        raceOutputWeights = new double[5][26];
        raceOutputBias = new double[5];

        loadWeights();
    }

    /**
     * Overwrites inputs and outputs on every call; read them before the next evaluation.
     */
    public final double evaluate(BackgammonBoard board, boolean flip) {
        double score = 0.f;
        encodeInputs(board, flip);

        // The weight set is chosen by the board's isContact result; clampOutputs below relies
        // on the same test.
        if (board.isContact()) {
            forwardContact();
        } else {
            forwardRace();
        }

        clampOutputs(board, flip);
        // Equals 2*outputs[0] - 1 plus outputs 1 and 2, minus outputs 3 and 4, so it lies in
        // [-3, 3]. With outputs[0] = 0.6 and outputs[1] = 0.1 the score is 0.3.
        score = (outputs[0] - 1.f) + outputs[0] + outputs[1] + outputs[2] - outputs[3] - outputs[4];

        // Optional random perturbation of the score, kept within the equity's range [-3, 3]
        if (noiseRange > 0) {
            // noise lies in 0..noiseRange-1, so with noiseRange 10 the shift is -0.045..+0.045.
            int noise = Math.abs(random.nextInt() % noiseRange);
            score += (noise - (noiseRange - 1) / 2.0) / 100.0;

            if (score < -3.f) {
                score = -3.f;
            }
            if (score > 3.f) {
                score = 3.f;
            }
        }
        return score;
    }

    private void forwardContact() {
        for (int i = 0; i < 26; i++) {
            hiddenSums[i] = contactHiddenBias[i];
            for (int j = 0; j < 156; j++) {
                // Zero inputs add nothing, so skipping them only saves work. The encoder never
                // writes a negative input.
                if (inputs[j] > 0.f) {
                    hiddenSums[i] += contactHiddenWeights[i][j] * inputs[j];
                }
            }
            // hiddenScale of 0.1 shrinks the hidden sums before the lookup, so the table's coarse
            // 0.1 steps cover sums up to 100.
            hiddenOutputs[i] = sigmoid(hiddenScale * hiddenSums[i]);
        }

        for (int i = 0; i < 5; i++) {
            outputSums[i] = contactOutputBias[i];
            for (int j = 0; j < 26; j++) {
                if (hiddenOutputs[j] > 0.f) {
                    outputSums[i] += contactOutputWeights[i][j] * hiddenOutputs[j];
                }
            }
            outputs[i] = sigmoid(outputScale * outputSums[i]);
        }
    }

    private void forwardRace() {
        for (int i = 0; i < 26; i++) {
            hiddenSums[i] = raceHiddenBias[i];
            for (int j = 0; j < 156; j++) {
                if (inputs[j] > 0.f) {
                    hiddenSums[i] += raceHiddenWeights[i][j] * inputs[j];
                }
            }
            hiddenOutputs[i] = sigmoid(hiddenScale * hiddenSums[i]);
        }

        for (int i = 0; i < 5; i++) {
            outputSums[i] = raceOutputBias[i];
            for (int j = 0; j < 26; j++) {
                if (hiddenOutputs[j] > 0.f) {
                    outputSums[i] += raceOutputWeights[i][j] * hiddenOutputs[j];
                }
            }
            outputs[i] = sigmoid(outputScale * outputSums[i]);
        }
    }

    // Fills the network input vector from the board, optionally mirrored to the other side's view
    private void encodeInputs(BackgammonBoard board, boolean flip) {
        int count;

        // Every slot must be cleared first, because each board sets only the slots for the points
        // it occupies.
        for (int i = 0; i < 156; i++) {
            inputs[i] = 0;
        }

        for (int i = 1; i < 25; i++) {
            if ((count = board.points[i]) != 0) {
                // With flip, point i is mapped to 25 - i and counts are negated, so both sides are
                // encoded from one viewpoint.
                int index = i;
                if (flip) {
                    count *= -1;
                    index = 25 - i;
                }
                if (count > 0) {
                    if (count > 1) {
                        // A count of 2 gives 0.0 here while slot index+103 flags the stack; a
                        // count of 3 gives 0.5, and 5 gives 0.75.
                        inputs[index] = 1.0 - (1.0 / (count - 1));
                        inputs[index + 103] = 1.f;
                        continue;
                    }
                    // A lone checker is flagged only in slot index+27.
                    inputs[index + 27] = 1.f;
                    continue;
                }
                if (count < -1) {
                    // Mirrors the positive case: a count of -3 gives 1 + 1/(-2) = 0.5, so the
                    // value stays non-negative.
                    inputs[index + 51] = 1.0 + (1.0 / (count + 1));
                    inputs[index + 127] = 1.f;
                    continue;
                }
                // A single negative checker sets slot index+75.
                inputs[index + 24 + 51] = 1.f;
                continue;
            }
        }

        // Points 0 and 25 and the two borne-off counts each use a fraction slot for two or more
        // checkers and a flag slot for exactly one. flip swaps which slot of each pair is used.
        if (board.points[0] < 0) {
            if (board.points[0] < -1) {
                if (flip) {
                    inputs[25] = 1.0 + (1.0 / board.points[0]);
                } else {
                    inputs[0] = 1.0 + (1.0 / board.points[0]);
                }
            } else if (flip) {
                inputs[100] = 1.f;
            } else {
                inputs[101] = 1.f;
            }
        }
        if (board.points[25] > 0) {
            if (board.points[25] > 1) {
                if (flip) {
                    inputs[0] = 1.0 - (1.0 / board.points[25]);
                } else {
                    inputs[25] = 1.0 - (1.0 / board.points[25]);
                }
            } else if (flip) {
                inputs[101] = 1.f;
            } else {
                inputs[100] = 1.f;
            }
        }
        if (board.borneOff[0] > 0) {
            if (board.borneOff[0] > 1) {
                if (flip) {
                    inputs[27] = 1.0 - (1.0 / board.borneOff[0]);
                } else {
                    inputs[26] = 1.0 - (1.0 / board.borneOff[0]);
                }
            } else if (flip) {
                inputs[103] = 1.f;
            } else {
                inputs[102] = 1.f;
            }
        }
        if (board.borneOff[1] > 0) {
            if (board.borneOff[1] > 1) {
                if (flip) {
                    inputs[26] = 1.0 - (1.0 / board.borneOff[1]);
                } else {
                    inputs[27] = 1.0 - (1.0 / board.borneOff[1]);
                }
            } else if (flip) {
                inputs[102] = 1.f;
            } else {
                inputs[103] = 1.f;
            }
        }
    }

    // Table-based logistic function; values beyond the table range saturate
    private static double sigmoid(double v) {
        // The value is truncated toward zero into a table index. For example, v = 0.37 gives index
        // 37, which maps to 0.591459.
        int index = (int) (v * 100.f);
        int sign = 1;

        // Negative inputs use the symmetry sigmoid(-x) = 1 - sigmoid(x), so only non-negative
        // indices are looked up.
        if (index < 0) {
            sign = -1;
            index *= -1;
        }

        if (index > 100) {
            // Above 1.0 the table switches to steps of 0.1. Multiplying by sign turns the index
            // positive again, so v = -2.5 and v = 2.5 both give 25 + 100 = 125.
            index = (int) (v * 10.f) * sign;
            index += 100;
        }

        // Any |v| of 10 or more saturates at the last entry.
        if (index > 200) {
            index = 200;
        }

        if (sign == -1) {
            return 1.f - sigmoidTable[index];
        }
        return sigmoidTable[index];
    }

    // Keeps the gammon/backgammon outputs consistent with the win probability and the position
    private void clampOutputs(BackgammonBoard board, boolean flip) {
        int opponent;
        int side;

        // flip swaps which borne-off count suppresses which pair of outputs.
        if (flip) {
            side = 1;
            opponent = 0;
        } else {
            side = 0;
            opponent = 1;
        }

        // Outputs 1 and 2 are zeroed when borneOff[opponent] is non-zero. Otherwise they are
        // capped so that outputs[2] <= outputs[1] <= outputs[0].
        if (board.borneOff[opponent] > 0) {
            outputs[1] = 0.f;
            outputs[2] = 0.f;
        } else {
            if (outputs[1] > outputs[0]) {
                outputs[1] = outputs[0];
            }
            if (outputs[2] > outputs[1]) {
                outputs[2] = outputs[1];
            }
        }

		 // Outputs 3 and 4 are zeroed when borneOff[side] is non-zero. Otherwise they are capped so
		 // that outputs[4] <= outputs[3] <= 1 - outputs[0].
		 if (board.borneOff[side] > 0) {
            outputs[3] = 0.f;
            outputs[4] = 0.f;
        } else {
            if (outputs[3] > 1.f - outputs[0]) {
                outputs[3] = 1.f - outputs[0];
            }
            if (outputs[4] > outputs[3]) {
                outputs[4] = outputs[3];
            }
        }

        // The remaining checks run only when isContact is false and outputs 2 or 4 are still
        // positive.
        if (board.isContact()) {
            return;
        }
        if (!(outputs[2] > 0.f) && !(outputs[4] > 0.f)) {
            return;
        }
        boolean negativeBackChecker = false;
        boolean positiveBackChecker = false;

        // Scans points 0..6 for negative checkers and points 19..25 for positive ones. With no
        // negative checker there, side 0 can't win a backgammon nor side 1 lose one; with no
        // positive checker there, the reverse. flip picks whose outputs 2 and 4 these are.
        for (int i = 0; i < 7; i++) {
            if (board.points[i] < 0) {
                negativeBackChecker = true;
            }
            if (board.points[25 - i] > 0) {
                positiveBackChecker = true;
            }
        }
        if (!negativeBackChecker) {
            if (side == 0) {
                outputs[2] = 0.f;
            } else {
                outputs[4] = 0.f;
            }        }
        if (!positiveBackChecker) {
            if (side == 0) {
                outputs[4] = 0.f;
            } else {
                outputs[2] = 0.f;
            }        }
    }

    /**
     * Each file holds big-endian doubles in this order: for each hidden unit, 156 weights then its
     * bias; then, for each output, 26 weights then its bias. That is 26*157 + 5*27 = 4217 values.
     * A missing or short file is an error, as no evaluation can be made without it.
     */
    private void loadWeights() {

        try { 
            InputStream is = this.getClass().getResourceAsStream("/race.wt");
            DataInputStream inFile = new DataInputStream(is);

            for (int i = 0; i < 26; i++) {
                for (int j = 0; j < 156; j++) {
                    raceHiddenWeights[i][j] = inFile.readDouble();
                }
                raceHiddenBias[i] = inFile.readDouble();
            }

            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 26; j++) {
                    raceOutputWeights[i][j] = inFile.readDouble();
                }
                raceOutputBias[i] = inFile.readDouble();
            }
            inFile.close();

        } catch (Exception e) {
            throw new RuntimeException("/race.wt: " + e);
        }

        try { 
            InputStream is = this.getClass().getResourceAsStream("/contact.wt");
            DataInputStream inFile = new DataInputStream(is);

            for (int i = 0; i < 26; i++) {
                for (int j = 0; j < 156; j++) {
                    contactHiddenWeights[i][j] = inFile.readDouble();
                }
                contactHiddenBias[i] = inFile.readDouble();
            }

            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 26; j++) {
                    contactOutputWeights[i][j] = inFile.readDouble();
                }
                contactOutputBias[i] = inFile.readDouble();
            }
            inFile.close();

        } catch (Exception e) {
            throw new RuntimeException("/contact.wt: " + e);
        }
    }
}
