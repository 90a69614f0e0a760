/* Part of the N910 terminal stand-in: the status lights. A call is checked (some light, a positive count) and accepted; nothing is kept. */
package stubs.n910;

import com.newland.mtype.module.common.light.IndicatorLight;
import com.newland.mtype.module.common.light.LightType;

final class Lights implements IndicatorLight {
    private final Terminal terminal;

    Lights(Terminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public void operateLight(LightType[] lights, int times, int intervalMs) {
        terminal.ensureAlive();
        if (lights == null || lights.length == 0 || times <= 0 || intervalMs < 0) {
            throw new IllegalArgumentException("no light, or times not positive, or a negative interval");
        }
    }
}
