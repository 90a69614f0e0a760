package unnamed;

import com.gardazo.xnpos.PosCommBase;

/**
 * The reader link over the phone's audio jack. The SDK only tests a link for this type (to close
 * it on a change of context, or to turn the volume up) and holds no codec for the jack, so no
 * link of this kind is ever built.
 */
public abstract class AudioPosDriver extends PosCommBase {
}
