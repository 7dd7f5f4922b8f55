/*
 * Pairs an effect kind with a Machine and an expiry time. isStillActive compares timeout with
 * System.currentTimeMillis, so timeout is an absolute time in ms; for example, now plus 5000 stays
 * active for five seconds.
 */
package de.elvevio.android.coolmachines.model;

import de.elvevio.android.coolmachines.machines.Machine;

public class ActiveEffect {
    private ActivationEffect effect;
    private Machine machine;
    private long timeout;

    public ActiveEffect(long timeout, ActivationEffect effect, Machine machine) {
        this.timeout = timeout;
        this.effect = effect;
        this.machine = machine;
    }

    public long getTimeout() {
        return timeout;
    }

    public ActivationEffect getEffect() {
        return effect;
    }

    public Machine getMachine() {
        return machine;
    }

    public boolean isStillActive() {
        return System.currentTimeMillis() < timeout;
    }
}
