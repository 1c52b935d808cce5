/*
 * Accumulates samples under the instance lock, so a reader on another thread never sees count,
 * total and bounds from different updates. updateData feeds every figure. reset returns the
 * calculator to the empty state, where the next sample seeds min and max.
 */
package coldfusion.monitor.util;

/**
 * Running count, average, minimum, maximum and last value of a series of samples.
 */
public class AvgStatCalculator
{
    private long count;
    private double total;
    private double min;
    private double max;
    private double last;

    public synchronized void updateData(double data)
    {
        // The first sample sets both bounds; otherwise samples 5 and 7 would keep a minimum of 0.
        if (count == 0)
        {
            min = data;
            max = data;
        }
        else
        {
            if (data < min)
            {
                min = data;
            }
            if (data > max)
            {
                max = data;
            }
        }
        count++;
        total += data;
        last = data;
    }

    public synchronized double getAvg()
    {
        // With no samples this gives 0 instead of dividing by zero; samples 2, 4 and 6 give 12 / 3
        // = 4.
        return count == 0 ? 0 : total / count;
    }

    public synchronized long getCount()
    {
        return count;
    }

    public synchronized double getTotal()
    {
        return total;
    }

    public synchronized double getMin()
    {
        return min;
    }

    public synchronized double getMax()
    {
        return max;
    }

    public synchronized double getLastData()
    {
        return last;
    }

    public synchronized void reset()
    {
        count = 0;
        total = 0;
        min = 0;
        max = 0;
        last = 0;
    }
}
