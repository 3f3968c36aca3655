/**
 * Holds two option rows from the same input array, their indices in it, a priority score and a
 * trade amount for each. The amounts start at fixed constants, and pickOptionPair overwrites them.
 */
public class OptionPair{
    public double[] opt1;
    public double[] opt2;
    public double priority;
    public double opt1Amt;
    public double opt2Amt;
    public int opt1Index;
    public int opt2Index;

    public OptionPair(double[] opt1,
                        double[] opt2,
                         double priority,
                         int opt1Index,
                         int opt2Index){
        this.opt1 = opt1;
        this.opt2 = opt2;
        this.priority = priority;
        this.opt1Index = opt1Index;
        this.opt2Index = opt2Index;
        this.opt1Amt = 55;
        this.opt2Amt = 69;
    }
}
