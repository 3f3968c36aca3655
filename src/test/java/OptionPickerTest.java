/*
 * Tests OptionPicker's CLI and its pair-picking helpers. Most tests call the static methods
 * directly; the CLI tests go through `runMain` or a child JVM. `runMain` writes CSV text to a
 * temporary file and invokes `main`, while `capture` collects everything printed to standard
 * output during a call. Fixtures `X`, `Y` and `Z` are rows of nine values; the helpers read only
 * the last two columns.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.PriorityQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OptionPickerTest{

    /**
     * Tolerance for floating-point results from solving the two-equation system.
     */
    final private static double EPS = 1e-9;

    // Gamma and vega are the last two columns; X and Y are proportional there.
    final private static double[] X = {95, 6, 7, 6.5, 1, 1, 0.6, 1, 2};
    final private static double[] Y = {100, 3, 4, 3.5, 10, 1, 0.5, 2, 4};
    final private static double[] Z = {105, 1, 2, 1.5, 1, 2, 0.4, 1, 1};

    @TempDir
    Path tempDir;

    /**
     * Redirects System.out to a buffer and restores the original in `finally`, so a failing run
     * cannot leave later tests printing into the buffer.
     */
    private static String capture(Runnable run){
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try{
            run.run();
        }finally{
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /**
     * The CSV path becomes `args[0]`, followed by the target values.
     */
    private String runMain(String options, String... target){
        Path file = tempDir.resolve("options.csv");
        String[] args = new String[target.length + 1];
        args[0] = file.toString();
        System.arraycopy(target, 0, args, 1, target.length);
        return capture(() -> {
            try{
                Files.writeString(file, options);
                OptionPicker.main(args);
            }catch (Exception e){
                // Wrapped because Runnable cannot throw the checked exceptions from file writing
                // or `main`.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void mainPrintsInputAndPick(){
        // X and Z: 2a + b = 5 (vega), a + b = 3 (gamma) gives a = 2, b = 1, past no target.
        String out = runMain("95,6,7,6.5,1,1,0.6,1,2\n105,1,2,1.5,1,2,0.4,1,1\n", "0", "3", "5");
        assertEquals("[\n\t[95.0,6.0,7.0,6.5,1.0,1.0,0.6,1.0,2.0]\n\t[105.0,1.0,2.0,1.5,1.0,2.0,0.4,1.0,1.0]\n]\n"
                + "[0.0,3.0,5.0]\n"
                + "Option 0 amount: 2.0\nOption 1 amount: 1.0\n", out);
    }

    @Test
    public void mainWithFewerThanFourArgumentsExitsWithUsage() throws Exception{
        // A separate JVM is started because a nonzero exit status can only be observed on a child
        // process. Merging stderr into stdout catches the usage text whichever stream it goes to.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Only three program arguments are passed, one fewer than the four required.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "OptionPicker", "a.csv", "0", "1")
                .redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertNotEquals(0, process.waitFor());
        assertTrue(out.startsWith("Usage: OptionPicker OPTIONS_CSV") && out.lines().count() == 1, out);
    }

    @Test
    public void noPickForSingleRowOrUnsolvablePairs(){
        double[] target = {0, 1, 3};
        // One row yields no pair at all, so the result is null.
        assertNull(OptionPicker.pickOptionPair(new double[][]{X}, target));
        // The sentinel pair X, Y must be skipped.
        assertNull(OptionPicker.pickOptionPair(new double[][]{X, Y}, target));
        String out = runMain("95,6,7,6.5,1,1,0.6,1,2\n", "0", "1", "3");
        // Output still echoes the target row before reporting that no pair was picked.
        assertTrue(out.endsWith("[0.0,1.0,3.0]\nNo option pair could be picked\n"), out);
    }

    @Test
    public void pickOptionPairValuesNegativeAmountWithSellProfit(){
        // Pair (amounts, scaled past targets, ev): (1,2) -1, 2 -> 1, ev 4; (0,1) -4, 3 -> 1, ev 1;
        // (0,2) -1, 1.5 -> 0.75, ev 2.75, which would win if sells used the buy profit.
        double[][] options = {
            X,
            {100, 3, 4, 3.5, 5, 1, 0.5, 2, 3},
            {105, 1, 2, 1.5, 5, 3, 0.4, 2, 2}
        };
        // The expected amount of -1 for option 1 is a sell; the comment above shows that valuing
        // it with the buy profit would make pair (0,2) win instead.
        OptionPair pick = OptionPicker.pickOptionPair(options, new double[]{0, 2, 1});
        assertEquals(1, pick.opt1Index);
        assertEquals(2, pick.opt2Index);
        assertEquals(-1, pick.opt1Amt, EPS);
        assertEquals(1, pick.opt2Amt, EPS);
    }

    @Test
    public void getOptPairPQPollsPairsByDescendingDotProd(){
        PriorityQueue<OptionPair> pq = OptionPicker.getOptPairPQ(new double[][]{X, Y, Z});
        assertEquals(3, pq.size());
        // Priorities are dot products of the last two columns; for example, X·Y = 1·2 + 2·4 = 10,
        // which is polled first.
        int[][] expected = {{0, 1, 10}, {1, 2, 6}, {0, 2, 3}};
        for (int[] e : expected){
            OptionPair op = pq.poll();
            assertEquals(e[0], op.opt1Index);
            assertEquals(e[1], op.opt2Index);
            assertEquals(e[2], op.priority, EPS);
        }
    }

    @Test
    public void getBuySellAmtSolvesVegaAndGammaOrReturnsSentinel(){
        // 2a + b = 5 (vega), a + b = 3 (gamma)
        assertArrayEquals(new double[]{2, 1}, OptionPicker.getBuySellAmt(new OptionPair(X, Z, 0, 0, 2), new double[]{0, 3, 5}), EPS);
        // X and Y are proportional in the solved columns, so the system is singular. The method
        // returns the same sentinel in both slots, compared exactly, without tolerance.
        assertArrayEquals(new double[]{1.2345678998765433E08, 1.2345678998765433E08},
                          OptionPicker.getBuySellAmt(new OptionPair(X, Y, 0, 0, 1), new double[]{0, 3, 5}));
    }

    @Test
    public void printsTableAndRow(){
        // Ragged rows are printed as they are, one tab-indented bracketed row per line.
        assertEquals("[\n\t[1.0,2.0]\n\t[3.5]\n]\n", capture(() -> OptionPicker.print2dArr(new double[][]{{1, 2}, {3.5}})));
        assertEquals("[1.0,-2.5]\n", capture(() -> OptionPicker.printArr(new double[]{1, -2.5})));
    }
}
