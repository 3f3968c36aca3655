/*
 * Chooses, from a table of options, two options to trade so that their combined vega and gamma
 * meet a target, keeping the pair with the highest expected profit among the top-ranked pairs.
 * main parses a CSV of option rows and three targets. pickOptionPair then ranks every pair through
 * getOptPairPQ, solves each candidate's amounts with getBuySellAmt, rescales them and scores them.
 * Pairs hold references to optionArr's rows, and their amounts are written in place on the
 * OptionPair objects.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

public class OptionPicker{

    /**
     * Column positions within each option row. Every row needs at least nine values, because
     * dotProd and getBuySellAmt read VEGA, the highest.
     */
    final private static int STRIKEPX = 0;
    final private static int BID = 1;
    final private static int ASK = 2;
    final private static int THEOPX = 3;
    final private static int PROFITBUY = 4;
    final private static int PROFITSELL = 5;
    final private static int DELTA = 6;
    final private static int GAMMA = 7;
    final private static int VEGA = 8;

    /**
     * Positions within targetArr, in the order main fills it from the command line.
     */
    final private static int TARGETDELTA = 0;
    final private static int TARGETGAMMA = 1;
    final private static int TARGETVEGA = 2;

    public static void print2dArr(double[][] A){
        System.out.println("[");
        for (int i = 0; i < A.length; ++i){
            System.out.print("\t[");
            for (int j = 0; j < A[i].length; ++j){
                System.out.print(A[i][j]);
                if (j != A[i].length - 1){
                    System.out.print(",");
                }
            }
            System.out.println("]");
        }
        System.out.println("]");
    }

    public static void printArr(double[] A){
        System.out.print("[");
        for (int i = 0; i < A.length; ++i){
            System.out.print(A[i]);
            if (i != A.length - 1){
                System.out.print(",");
            }
        }
        System.out.println("]");

    }

    /**
     * Scores how alike two options are in gamma and vega only. For example, gammas 2 and 3 with
     * vegas 1 and 4 give 2*3 + 1*4 = 10.
     */
    public static double dotProd(double[] opt1, double[] opt2){
        return opt1[GAMMA]*opt2[GAMMA] + opt1[VEGA]*opt2[VEGA];
    }

    public static PriorityQueue<OptionPair> getOptPairPQ(double[][] optionArr){
        // Reversing the natural order makes the pair with the largest priority come out first; 45
        // is only the starting capacity.
        PriorityQueue<OptionPair> optPQ =  new PriorityQueue<OptionPair>(45, new Comparator<OptionPair>() {
            public int compare(OptionPair op1, OptionPair op2) {
                if (op1.priority > op2.priority){
                    return -1;
                }else if (op1.priority < op2.priority){
                    return 1;
                }else{
                    return 0;
                }
            }
        });

        // Adds each unordered pair once, since j starts after i, so n options give n(n-1)/2 pairs
        // (4 options give 6). Fewer than two options leave the queue empty.
        for (int i = 0; i < optionArr.length; ++i){
            for (int j = i + 1; j < optionArr.length; ++j){
                double priority = dotProd(optionArr[i], optionArr[j]);
                optPQ.add(new OptionPair(optionArr[i],
                                        optionArr[j],
                                        priority,
                                        i,
                                        j));
            }
        }
        return optPQ;
    }


    public static double[] getBuySellAmt(OptionPair op, double[] targetArr){
        // Builds the system [vega1 vega2; gamma1 gamma2] x = [targetVega; targetGamma], so this
        // row order must match the order of b below.
        double[] vegaRow = {op.opt1[VEGA], op.opt2[VEGA]};
        double[] gammaRow = {op.opt1[GAMMA], op.opt2[GAMMA]};
        Array2DRowRealMatrix A = new Array2DRowRealMatrix(new double[][]{vegaRow, gammaRow});

        LUDecomposition luDecom = new LUDecomposition(A);
        DecompositionSolver decomSolver = luDecom.getSolver();
        // With vegas 1 and 0, gammas 0 and 2, and targets vega 3 and gamma 4, the solve yields
        // amounts 3 and 2.
        if (decomSolver.isNonSingular()){
            Array2DRowRealMatrix b = new Array2DRowRealMatrix(new double[]{targetArr[TARGETVEGA], targetArr[TARGETGAMMA]});

            RealMatrix x = decomSolver.solve(b);

            return x.getColumn(0);
        }else{
            // Sentinel amounts marking a pair whose system has no unique solution
            return new double[]{1.2345678998765433E08,1.2345678998765433E08};
        }
    }

    public static OptionPair pickOptionPair(double[][] optionArr, double[] targetArr){
 
        // Only the first five solvable pairs in priority order are evaluated, so lower-ranked
        // pairs are never scored.
        int queueLimit = 5;
        int i = 0;

        PriorityQueue<OptionPair> optPairPQ = getOptPairPQ(optionArr);
        OptionPair optPair = optPairPQ.poll();
        // Starting at the most negative double lets the first evaluated pair take the lead.
        // bestOptPair stays null if the queue is empty or every pair is unsolvable.
        double maxEv = -Double.MAX_VALUE;
        OptionPair bestOptPair = null;
        while (optPair != null && i < queueLimit){
            
            double[] buySellAmt = getBuySellAmt(optPair, targetArr);
            optPair.opt1Amt = buySellAmt[0];
            optPair.opt2Amt = buySellAmt[1];
       
            // Unsolvable pairs are skipped without counting against the limit
            if (optPair.opt1Amt == optPair.opt2Amt && optPair.opt1Amt == 1.2345678998765433E08){
                optPair = optPairPQ.poll();
                i += 1;
                queueLimit += 1;
                continue;
            }else{

                // These four checks run in order on the stored amounts, so a later check sees the
                // value an earlier one produced. Each check fires only when the amount times that
                // option's gamma or vega exceeds the matching target.
                if (optPair.opt1Amt * optPair.opt1[GAMMA] > targetArr[TARGETGAMMA]){
                    optPair.opt1Amt = (optPair.opt1Amt / optPair.opt1[GAMMA]) * targetArr[TARGETGAMMA];
                }

                if (optPair.opt1Amt * optPair.opt1[VEGA] > targetArr[TARGETVEGA]){
                    optPair.opt1Amt = (optPair.opt1Amt / optPair.opt1[VEGA]) * targetArr[TARGETVEGA];
                }

                if (optPair.opt2Amt * optPair.opt2[GAMMA] > targetArr[TARGETGAMMA]){
                    optPair.opt2Amt = (optPair.opt2Amt / optPair.opt2[GAMMA]) * targetArr[TARGETGAMMA];
                }

                if (optPair.opt2Amt * optPair.opt2[VEGA] > targetArr[TARGETVEGA]){
                    optPair.opt2Amt = (optPair.opt2Amt / optPair.opt2[VEGA]) * targetArr[TARGETVEGA];
                }

                double ev1;
                // A positive amount is priced with the buy profit, and a zero or negative amount
                // with the sell profit. For example, an amount of -2 with a sell profit of 0.5
                // gives -1.
                if (optPair.opt1Amt > 0){
                    ev1 = optPair.opt1Amt * optPair.opt1[PROFITBUY];
                }else{
                    ev1 = optPair.opt1Amt * optPair.opt1[PROFITSELL];
                }

                double ev2;
                if (optPair.opt2Amt > 0){
                    ev2 = optPair.opt2Amt * optPair.opt2[PROFITBUY];
                }else{
                    ev2 = optPair.opt2Amt * optPair.opt2[PROFITSELL];
                }

                // The strict comparison keeps the earlier, higher-priority pair on ties.
                if (ev1 + ev2 > maxEv){
                    maxEv = ev1 + ev2;
                    bestOptPair = optPair;
                }

            }
           
            optPair = optPairPQ.poll();

            i += 1;
      
        }

        return bestOptPair;

    }

    /**
     * Usage: OptionPicker OPTIONS_CSV TARGET_DELTA TARGET_GAMMA TARGET_VEGA, with one option a line
     * in the file, its nine numbers separated by commas in the column order above.
     */
    public static void main(String[] args) throws IOException{
        if (args.length < 4){
            System.err.println("Usage: OptionPicker OPTIONS_CSV TARGET_DELTA TARGET_GAMMA TARGET_VEGA");
            System.exit(1);
        }

        // Each line becomes one row. A field that is not a number makes parseDouble throw
        // NumberFormatException.
        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        double[][] optionArr = new double[lines.size()][];
        for (int i = 0; i < lines.size(); ++i){
            String[] fields = lines.get(i).split(",");
            optionArr[i] = new double[fields.length];
            for (int j = 0; j < fields.length; ++j){
                optionArr[i][j] = Double.parseDouble(fields[j]);
            }
        }

        double[] targetArr = new double[3];
        targetArr[TARGETDELTA] = Double.parseDouble(args[1]);
        targetArr[TARGETGAMMA] = Double.parseDouble(args[2]);
        targetArr[TARGETVEGA] = Double.parseDouble(args[3]);

        print2dArr(optionArr);
        printArr(targetArr);

        // A null result means no pair was solvable, which includes input with fewer than two
        // options.
        OptionPair optPair = pickOptionPair(optionArr, targetArr);
        if (optPair == null){
            System.out.println("No option pair could be picked");
        }else{
            System.out.println("Option " + optPair.opt1Index + " amount: " + optPair.opt1Amt);
            System.out.println("Option " + optPair.opt2Index + " amount: " + optPair.opt2Amt);
        }
    }
}
