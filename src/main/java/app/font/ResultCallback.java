/*
 * Takes a FontResult in one of two ways chosen by kind: it forwards the result to a single
 * FontResultHandler, or it fans the result out to every consumer queued in
 * TypefaceLoader.pendingCallbacks under a request key. The key's list is taken out under
 * TypefaceLoader.lock, and the callbacks run after the lock is released.
 */
package app.font;

import consumer.ValueConsumer;

import handler.FontResultHandler;

import java.util.ArrayList;

public final class ResultCallback implements ValueConsumer {
    public final Object target;
    public final int kind;

    public ResultCallback(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    public final void dispatch(FontResult fontResult) {
        switch (this.kind) {
            case 0:
                if (fontResult == null) {
                    // A null result becomes a FontResult with code -3, so the handler always gets
                    // an object.
                    fontResult = new FontResult(-3);
                }
                ((FontResultHandler) this.target).deliver(fontResult);
                return;
            default:
                // Hands the result to every callback waiting on this request key
                ArrayList list;
                synchronized (TypefaceLoader.lock) {
                    list = (ArrayList) TypefaceLoader.pendingCallbacks.getOrDefault((String) this.target, null);
                    if (list == null) {
                        return;
                    }
                    // The entry is removed inside the lock, so a second delivery for the same key
                    // finds nothing and returns early.
                    TypefaceLoader.pendingCallbacks.remove((String) this.target);
                }
                // The consumers run without holding TypefaceLoader.lock.
                for (int i = 0; i < list.size(); i++) {
                    ((ValueConsumer) list.get(i)).accept(fontResult);
                }
                return;
        }
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                dispatch((FontResult) obj);
                return;
            default:
                dispatch((FontResult) obj);
                return;
        }
    }
}
