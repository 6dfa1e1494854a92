// Stand-in for the ACF command framework (relocated): the timing base class that the plugin's EmptyTiming extends.
package com.valtazo.stocks.acf.lib.timings;

public abstract class MCTiming {

    public abstract MCTiming startTiming();

    public abstract void stopTiming();
}
