/*
 * Estimates CPU load from the aggregate first line of /proc/stat by comparing counters between
 * successive reads. The constructor takes a baseline, so the first getUsage reports the load since
 * construction. The stored totals and the last usage persist between calls.
 */
package com.cyratia.clock_widget;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CPULoad {

    long total;
    long idle;
    float usage;

    public CPULoad() {
        total = 0;
        idle = 0;
        usage = 0;
        readUsage();
    }

    public float getUsage() {
        readUsage();
        return usage;
    }

    private void readUsage() {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String load = reader.readLine();
            reader.close();

            // The line starts with "cpu" and two spaces, so toks[1] is empty. toks[2..4] are user,
            // nice and system time, and toks[5] is idle time.
            String[] toks = load.split(" ");

            long currentTotal = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) +
                    Long.parseLong(toks[4]);
            long currentIdle = Long.parseLong(toks[5]);

            // The update is skipped when neither counter moved, which would divide by zero; usage
            // then keeps its previous value. Example: busy 1000→1100 and idle 4000→4300 give
            // 100·100/400 = 25.
            if (currentTotal + currentIdle != total + idle)
                usage = (currentTotal - total) * 100f / (currentTotal - total
                    + currentIdle - idle);

            total = currentTotal;
            idle = currentIdle;
        }
        catch(IOException ex){
            ex.printStackTrace();
        }
    }


}
