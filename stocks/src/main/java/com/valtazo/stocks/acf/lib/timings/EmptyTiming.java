package com.valtazo.stocks.acf.lib.timings;

/**
 * A timing that does nothing
 */
class EmptyTiming extends MCTiming
{

    /**
     * Returns itself so start and stop calls chain the same way as on a real timing.
     */
    @Override
    public final MCTiming startTiming()
    {
        return this;
    }

    @Override
    public final void stopTiming()
    {
    }

}
