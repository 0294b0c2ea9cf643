/*
 * Walks a RingBuffer from its oldest element, mapping a logical index from 0 up to count onto a
 * physical slot. It reads the buffer's live fields and does not support removal.
 */
package co.garlador.garlador;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RingBufferIterator implements Iterator<Object> {

    private int index;
    final RingBuffer ring;

    RingBufferIterator(RingBuffer ring) {
        this.ring = ring;
        index = 0;
    }

    @Override
    public boolean hasNext() {
        return index < ring.count;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        // The logical position wraps past the end of the array: with capacity 4 and head 3, index
        // 2 reads slot 1.
        Object result = ring.buffer[(ring.head + index) % ring.buffer.length];
        index += 1;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
