/*
 * An app-wide publish/subscribe bus keyed by short event type. Subscribers are held by weak
 * reference in per-type Vectors inside a static array that grows on demand. Publishing posts an
 * android Message to a Handler on the main looper. When that Handler runs, it copies the live
 * subscribers into a shared buffer under the lock and calls each one outside it. Nothing is
 * delivered until a Publisher has been constructed, because pumpMessage returns false while the
 * handler is null.
 */
package net.drarefen.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Vector;

import net.drarefen.tools.Keep;

/**
 * Class for publishing common messages or events app-widely.
 */
@Keep
public class Publisher {
    private static volatile PublisherHandler _sHandler;
    /**
     * Scratch buffer filled under the lock. Each slot is nulled as it is dispatched, so the buffer
     * keeps no strong references afterwards.
     */
    private static Vector<MessageHandler> _sHandlersBuffer = new Vector<>();
    /**
     * Indexed by event type. It starts with length 1, and subscribing to type 5 grows it to length
     * 6.
     */
    private static Vector<WeakReference<MessageHandler>>[] _sHandlers = new Vector[1];
    private static final Object _sLock = new Object();
    private static Message _sLast;

    public Publisher() {
        synchronized (_sLock) {
            if (_sHandler == null) {
                _sHandler = new PublisherHandler();
            }
            _sHandlersBuffer.ensureCapacity(32);
        }
    }

    private static synchronized void clearLast(Message message) {
        if (_sLast == message) {
            _sLast = null;
        }
    }

    private static void ensureSize(int maxSize) {
        synchronized (_sLock) {
            if (_sHandlers.length <= maxSize) {
                // Growing to maxSize + 1 makes index maxSize valid. The array is never shrunk.
                _sHandlers = Arrays.copyOf(_sHandlers, maxSize + 1);
            }
        }
    }

    public static boolean hasHandler(short eventType, MessageHandler handler) {
        synchronized (_sLock) {
            ensureSize(eventType);
            if (_sHandlers == null || _sHandlers[eventType] == null) {
                return false;
            }

            Vector<WeakReference<MessageHandler>> handlers = _sHandlers[eventType];
            for (int i = handlers.size() - 1; i >= 0; i--) {
                WeakReference<MessageHandler> handlerRef = handlers.get(i);
                if (handlerRef.get() == handler) {
                    return true;
                }
            }

            return false;
        }
    }

    private static void notifyHandlers(int eventType, int code, int parameter, Object extra) {
        int len = 0;
        Vector<WeakReference<MessageHandler>> handlers;
        synchronized (_sLock) {
            handlers = _sHandlers[eventType];
            if (handlers == null || _sHandlers[eventType] == null) {
                return;
            }

            len = handlers.size();
            // setSize only grows the buffer, so it stays as large as the biggest subscriber list
            // seen.
            if (_sHandlersBuffer.size() < len) {
                _sHandlersBuffer.setSize(len);
            }

            for (int i = 0; i < len; i++) {
                WeakReference<MessageHandler> handlerRef = handlers.get(i);
                // A collected subscriber yields null here and is skipped during dispatch.
                _sHandlersBuffer.set(i, handlerRef.get());
            }
        }

        if (len == 0) {
            return;
        }

        // Calls happen outside the lock, and len fixes the recipients. Handlers subscribed during
        // dispatch first hear the next message.
        for (int i = 0; i < len; i++) {
            MessageHandler handler = _sHandlersBuffer.get(i);
            _sHandlersBuffer.set(i, null);
            if (handler == null) {
                continue;
            }
            try {
                handler.onMessage(code, parameter, extra);
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    public static void publish(int eventType, int code, int parameter, Object extra) {
        pumpMessage(eventType, code, parameter, extra);
    }

    @Keep
    public static boolean pumpMessage(int eventType, int code, int parameter, Object extra) {
        // The type is narrowed to short, so 70000 is checked as 4464.
        if (_sHandler == null || !subscribed((short) eventType)) {
            return false;
        }

        return sendMessage(eventType, code, parameter, extra);
    }

    private static synchronized boolean sendMessage(int eventType, int code, int parameter, Object extra) {
        // Only the most recently posted message is compared, with obj compared by reference.
        // Publishing (3, 1, 0) twice before the main thread runs posts once, and the second call
        // returns false.
        if (_sLast != null && _sLast.what == eventType && _sLast.arg1 == code && _sLast.arg2 == parameter && _sLast.obj == extra) {
            return false;
        }

        Message message = Message.obtain(_sHandler, eventType, code, parameter, extra);
        // Handler.sendMessage returns false when the looper is exiting, and then _sLast is left
        // unchanged.
        boolean freshstart = _sHandler.sendMessage(message);
        if (freshstart) {
            _sLast = message;
            return true;
        }
        return false;
    }

    public static void subscribe(short eventType, MessageHandler handler) {
        if (handler == null) {
            return;
        }
        synchronized (_sLock) {
            ensureSize(eventType);
            Vector<WeakReference<MessageHandler>> handlers;
            if (_sHandlers[eventType] == null) {
                handlers = new Vector<>();
                _sHandlers[eventType] = handlers;
            } else {
                handlers = _sHandlers[eventType];
            }
            WeakReference<MessageHandler> handlerRef = new WeakReference<>(handler);
            // There is no duplicate check. Subscribing twice means two calls per message, and each
            // unsubscribe removes only one entry.
            handlers.add(handlerRef);
        }
    }

    public static boolean subscribed(short eventType) {
        synchronized (_sLock) {
            ensureSize(eventType);
            Vector<WeakReference<MessageHandler>> handlers = _sHandlers[eventType];
            // Cleared weak references still count, so this can be true when every subscriber has
            // been collected.
            return handlers != null && handlers.size() > 0;
        }
    }

    public static void unsubscribe(short eventType, MessageHandler handler) {
        synchronized (_sLock) {
            ensureSize(eventType);
            if (_sHandlers[eventType] == null) {
                return;
            }

            Vector<WeakReference<MessageHandler>> handlers = _sHandlers[eventType];
            MessageHandler handled;

            // Iterating backwards keeps removals from shifting entries not yet visited. Cleared
            // references met before the match are pruned as well.
            for (int i = handlers.size() - 1; i >= 0; i--) {
                WeakReference<MessageHandler> handlerRef = handlers.get(i);
                handled = handlerRef.get();
                if (handled == null) {
                    handlers.remove(i);
                } else if (handled == handler) {
                    handlers.remove(i);
                    break;
                }
            }
            if (handlers.size() == 0) {
                // An emptied list becomes null again, so subscribed reports false and publishing
                // that type is skipped.
                _sHandlers[eventType] = null;
            }
        }
    }

    public static void publish(int eventType, int code, int parameter) {
        pumpMessage(eventType, code, parameter, null);
    }

    public static void publish(int eventType) {
        pumpMessage(eventType, 0, 0, null);
    }

    private static class PublisherHandler extends Handler {
        public PublisherHandler() {
            // Using the main looper means subscribers run on the main thread, whichever thread
            // published.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                // _sLast is cleared before notifying, so a handler that republishes the same
                // message is posted again rather than treated as a duplicate.
                clearLast(msg);
                notifyHandlers(msg.what, msg.arg1, msg.arg2, msg.obj);
            }
            super.handleMessage(msg);
        }
    }
}
