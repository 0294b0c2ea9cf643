/*
 * Fixed-capacity circular buffer. add writes at tail and, once the buffer is full, overwrites the
 * oldest element. remove takes from head. Iteration and toArray go through RingBufferIterator,
 * which reads buffer, head and count directly to walk the elements oldest first.
 */
package co.garlador.garlador;

import java.util.Iterator;

/**
 * Super simple ring buffer.
 */
final class RingBuffer<T> implements Iterable<T> {

    final T[] buffer;
    int count = 0;
    int head = 0;
    private int tail = 0;

    public int size() {
        return this.count;
    }

    public void add(T element) {
        buffer[tail] = element;

        tail = (tail + 1) % buffer.length;

        // The slot just written held the oldest element, so head must move past it. E.g. capacity
        // 3 holding a,b,c: adding d writes slot 0 and moves head to 1, so iteration gives b,c,d.
        if (count == buffer.length) {
            head = (head + 1) % buffer.length;
        }

        count = Math.min(count + 1, buffer.length);
    }

    T remove() {
        if (!isEmpty()) {
            T result = buffer[head];
            buffer[head] = null;
            --count;
            head = (head + 1) % buffer.length;
            return result;
        } else {
            throw new RuntimeException("Ring buffer underflow");
        }
    }

    boolean isEmpty() {
        return count == 0;
    }

    @SuppressWarnings("unchecked")
    RingBuffer(int size) {
        this.buffer = (T[]) new Object[size];
    }

    @SuppressWarnings("unchecked")
    T[] toArray() {
        T[] array = (T[])(new Object[count]);
        int index = 0;

        for (T element : this) {
            array[index] = element;
            index += 1;
        }

        return array;
    }

    @Override
    public Iterator<T> iterator() {
        return (Iterator<T>) new RingBufferIterator(this);
    }
}
