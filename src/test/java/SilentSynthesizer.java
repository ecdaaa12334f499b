/*
 * Offers one MIDI device, described by INFO, and hands out for it a dynamic proxy implementing
 * Synthesizer. The proxy's answers depend only on the called method's name and return type.
 * Receivers it returns are proxies of the same kind, so messages sent to them are dropped.
 */
import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * A synthesizer that opens without a sound card and plays nothing, so that the emulator's MIDI
 * players open here and keep the song they were handed. Chosen by the javax.sound.midi.Synthesizer
 * property.
 */
public class SilentSynthesizer extends MidiDeviceProvider {

    /**
     * MidiDevice.Info's constructor is protected, which is why an empty anonymous subclass is
     * needed.
     */
    private static final MidiDevice.Info INFO = new MidiDevice.Info("Silent", "tests", "plays nothing", "1") {
    };

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[]{INFO};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        // The info argument is ignored, and each call builds a new proxy.
        return (MidiDevice) silent(Synthesizer.class);
    }

    private static Object silent(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            // This check comes before the return type tests, since MidiDevice.Info matches none of
            // them.
            if (method.getName().equals("getDeviceInfo")) {
                return INFO;
            } else if (r == Receiver.class) {
                return silent(Receiver.class);
            } else if (r == boolean.class) {
                // Only isOpen answers true, so callers see an open device whose other boolean
                // queries answer false.
                return method.getName().equals("isOpen");
            } else if (r == int.class) {
                return 0;
            } else if (r == long.class) {
                return 0L;
            } else if (r.isArray()) {
                return java.lang.reflect.Array.newInstance(r.getComponentType(), 0);
            } else if (r == java.util.List.class) {
                return java.util.Collections.emptyList();
            } else if (method.getName().equals("equals")) {
                return proxy == args[0];
            } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            return null;
        });
    }
}
