/*
 * Tracks where each finger on a view last was and turns raw MotionEvents into per-pointer down,
 * move and up callbacks, but only once a second finger has landed. onTouchEvent keeps a map from
 * pointer id to the last accepted position: ACTION_DOWN empties it, and moves beyond the slop are
 * offered to the callback. The callback's answer decides whether the stored position advances. The
 * first ACTION_POINTER_DOWN turns multi-touch on and replays a down for every tracked pointer, and
 * ACTION_UP turns it off.
 */
package net.drarefen.transaction.ui.widgets;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Set;

public class MultiTouchTracker {
    public interface TouchCallback {
        void onPointerUp(int pointerId, float x, float y);

        void onPointerDown(int pointerId, float x, float y);

        /**
         * Returning false keeps the old origin, so later offsets keep growing from that same point
         * until a move is accepted.
         */
        boolean onPointerMove(int pointerId, float origX, float origY, float offsetX, float offsetY);
    }

    private final TouchCallback callback;
    
    private final int touchSlop;

    private HashMap<Integer, PointF> pointers = new HashMap<>();
    private boolean multiTouchActive;

    public MultiTouchTracker(Context context, TouchCallback callback) {
        this.callback = callback;
        // The slop is one scaled-density unit, rounded: scaledDensity 2.75 gives 3 pixels and 1.0
        // gives 1 pixel.
        this.touchSlop = Math.round(1.0F * context.getResources().getDisplayMetrics().scaledDensity);
    }

    private void dispatchPointerDown(int pointerId) {
        PointF pointer = pointers.get(pointerId);
        if (callback != null && pointer != null) {
            callback.onPointerDown(pointerId, pointer.x, pointer.y);
        }
    }

    private void resetPointers() {
        pointers.clear();
        multiTouchActive = false;
    }

    public boolean isMultiTouchActive() {
        return multiTouchActive;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN leaves this false. Every other action returns true.
        boolean didHandle = false;

        int actionPart = (event.getAction() & MotionEvent.ACTION_MASK);
        // Clearing before the switch means each gesture starts with an empty map and multi-touch
        // off, even if the previous gesture never ended with ACTION_UP.
        if (actionPart == MotionEvent.ACTION_DOWN) resetPointers();

        switch (actionPart) {
            case MotionEvent.ACTION_DOWN:
                int pointerId = event.getPointerId(0);
                PointF pointer = new PointF(event.getX(0), event.getY(0));
                pointers.put(pointerId, pointer);
                break;

            case MotionEvent.ACTION_MOVE:
                didHandle = true;

                for (int i = 0; i < event.getPointerCount(); i++) {
                    pointerId = event.getPointerId(i);
                    float x = event.getX(i);
                    float y = event.getY(i);
                    PointF oldPointer = pointers.get(pointerId);
                    if (oldPointer == null) {
                        continue;
                    }
                    // A move is skipped only when both axes stay under the slop. With slop 3, dx 2
                    // and dy 5 is still reported. Offsets are old minus new, so moving 5 pixels
                    // right gives offsetX -5.
                    if (Math.abs(oldPointer.x - x) < touchSlop && Math.abs(oldPointer.y - y) < touchSlop) {
                        continue;
                    }
                    boolean canReport = true;
                    // Before multi-touch starts nothing is reported, but canReport stays true, so
                    // single-finger movement keeps updating the stored origin.
                    if (multiTouchActive && callback != null) {
                        canReport = callback.onPointerMove(pointerId, oldPointer.x, oldPointer.y, oldPointer.x - x, oldPointer.y - y);
                    }

                    if (canReport) {
                        oldPointer.set(x, y);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                resetPointers();
                didHandle = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int pointerIndex = event.getActionIndex();
                pointerId = event.getPointerId(pointerIndex);
                // The pointer is dropped from the map even when multi-touch is off. The last
                // finger leaves through ACTION_UP, which sends no onPointerUp.
                if (pointerId >= 0 && pointers.containsKey(pointerId)) {
                    pointers.remove(pointerId);
                    if (multiTouchActive && callback != null) {
                        callback.onPointerUp(pointerId, event.getX(pointerIndex), event.getY(pointerIndex));
                    }
                }
                didHandle = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pointerIndex = event.getActionIndex();
                pointerId = event.getPointerId(pointerIndex);
                if (pointerId >= 0 && !pointers.containsKey(pointerId)) {
                    final PointF tempP = new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
                    pointers.put(pointerId, tempP);
                    // Later fingers get a single down callback. The first extra finger replays
                    // downs for every tracked pointer, including itself, in HashMap iteration
                    // order rather than touch order.
                    if (multiTouchActive) {
                        dispatchPointerDown(pointerId);
                    } else {
                        Set<Integer> keys = pointers.keySet();
                        for (int key : keys) {
                            dispatchPointerDown(key);
                        }
                        multiTouchActive = true;
                    }
                }
                didHandle = true;
                break;
            // Other actions, such as ACTION_CANCEL, leave the tracked pointers in place until the
            // next ACTION_DOWN.
            default:
                didHandle = true;
                break;
        }
        return didHandle;
    }
}
