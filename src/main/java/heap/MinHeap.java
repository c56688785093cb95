/*
 * Keeps the elements in one ArrayList laid out as a binary min-heap: the children of index i sit
 * at 2i+1 and 2i+2, and no child compares smaller than its parent. insert appends the item and
 * swaps it upward past larger parents. extractMin takes the root, moves the last item into the
 * root and swaps it downward with its smaller child until neither child is smaller.
 */
package heap;

import java.util.ArrayList;

/**
 * Binary min-heap: extractMin returns the smallest element by compareTo.
 */
public class MinHeap<T extends Comparable<? super T>> {
    private final ArrayList<T> items = new ArrayList<>();

    public void insert(T item) {
        items.add(item);
        int i = items.size() - 1;
        while (i > 0) {
            int parent = (i - 1) / 2;
            // An equal parent stops the climb, so equal items are never swapped.
            if (items.get(parent).compareTo(items.get(i)) <= 0) break;
            swap(i, parent);
            i = parent;
        }
    }

    /** Removes and returns the smallest element, or null when the heap is empty. */
    public T extractMin() {
        if (items.isEmpty()) return null;
        T min = items.get(0);
        // Taking the last slot off first means a one-element heap simply ends empty, with nothing
        // to sift.
        T last = items.remove(items.size() - 1);
        if (!items.isEmpty()) {
            items.set(0, last);
            int i = 0;
            while (true) {
                int smallest = i;
                // The bound on child skips the missing right child, or both children, at the end
                // of the list.
                for (int child = 2 * i + 1; child <= 2 * i + 2 && child < items.size(); child++)
                    if (items.get(child).compareTo(items.get(smallest)) < 0) smallest = child;
                if (smallest == i) break;
                swap(i, smallest);
                i = smallest;
            }
        }
        return min;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    private void swap(int a, int b) {
        T t = items.get(a);
        items.set(a, items.get(b));
        items.set(b, t);
    }
}
