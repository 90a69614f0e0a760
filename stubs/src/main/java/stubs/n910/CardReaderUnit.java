/*
 * Part of the N910 terminal stand-in: the card reader (chip slot, contactless field, stripe reader).
 * A search finds the next card the cardholder offers on one of the opened interfaces, or ends
 * without a result at its timeout; the swiper then gives the tracks of the card found.
 */
package stubs.n910;

import android.os.Handler;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent.State;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CommonCardType;
import com.newland.mtype.module.common.cardreader.K21CardReader;
import com.newland.mtype.module.common.cardreader.K21CardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardReaderResult;
import com.newland.mtype.module.common.cardreader.SearchCardRule;
import com.newland.mtype.module.common.swiper.AccountInfo;
import com.newland.mtype.module.common.swiper.K21Swiper;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.SwiperReadModel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A search thread polls the terminal's queue of offered cards every 5 ms and takes the head card
 * only when its kind fits an opened interface, so a head card that fits none blocks later ones.
 * The card taken becomes the terminal's card in the reader and a success event follows. A deadline
 * reached while the terminal is alive gives a failure event without result. readPlainResult reads
 * tracks only from a swiped card in the reader.
 */
final class CardReaderUnit implements K21CardReader, K21Swiper {
    private final Terminal terminal;

    CardReaderUnit(Terminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public void openCardReader(final ModuleType[] openReaders, boolean isCheckLowerPower, long timeout, TimeUnit timeUnit,
                               final DeviceEventListener<K21CardReaderEvent> listener, SearchCardRule rule) {
        terminal.ensureAlive();
        if (openReaders == null || openReaders.length == 0) {
            throw new IllegalArgumentException("no card interface to open");
        }
        final long deadline = System.currentTimeMillis() + terminal.realMillis(timeout, timeUnit);
        terminal.inReader = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ModuleType> open = Arrays.asList(openReaders);
                while (terminal.isAlive() && System.currentTimeMillis() < deadline) {
                    Card card = takeFitting(open);
                    if (card != null) {
                        terminal.pause(200);
                        terminal.inReader = card;
                        CommonCardType type = card.kind == Card.Kind.SWIPE ? CommonCardType.MSCARD
                                : card.kind == Card.Kind.CHIP ? CommonCardType.ICCARD : CommonCardType.RFCARD;
                        deliver(listener, new K21CardReaderEvent(State.SUCCESS,
                                new OpenCardReaderResult(new CommonCardType[] {type}, true)));
                        return;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (terminal.isAlive()) {
                    deliver(listener, new K21CardReaderEvent(State.FAILED, null));
                }
            }
        }, "n910-cardreader").start();
    }

    private Card takeFitting(List<ModuleType> open) {
        synchronized (terminal.offered) {
            Card next = terminal.offered.peek();
            if (next == null) {
                return null;
            }
            ModuleType needed = next.kind == Card.Kind.SWIPE ? ModuleType.COMMON_SWIPER
                    : next.kind == Card.Kind.CHIP ? ModuleType.COMMON_ICCARDREADER : ModuleType.COMMON_RFCARDREADER;
            return open.contains(needed) ? terminal.offered.poll() : null;
        }
    }

    @Override
    public SwipResult readPlainResult(SwiperReadModel... models) {
        terminal.ensureAlive();
        Card card = terminal.inReader;
        if (card == null || card.kind != Card.Kind.SWIPE) {
            return new SwipResult(SwipResultType.FAILED, null, null, null, null);
        }
        List<SwiperReadModel> wanted = Arrays.asList(models);
        byte[] track1 = wanted.contains(SwiperReadModel.READ_FIRST_TRACK)
                ? card.track1().getBytes(StandardCharsets.US_ASCII) : null;
        byte[] track2 = wanted.contains(SwiperReadModel.READ_SECOND_TRACK)
                ? card.track2().getBytes(StandardCharsets.US_ASCII) : null;
        return new SwipResult(SwipResultType.SUCCESS, track1, track2, card.serviceCode, new AccountInfo(card.pan));
    }

    static <T> void deliver(final DeviceEventListener<T> listener, final T event) {
        Handler h = listener.getUIHandler();
        if (h == null) {
            listener.onEvent(event, null);
        } else {
            h.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(event, h);
                }
            });
        }
    }
}
