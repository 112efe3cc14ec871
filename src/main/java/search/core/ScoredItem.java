/*
 * Pairs an item with its distance and orders pairs through a caller-supplied comparator applied to
 * the distances alone, so sorted collections or queues of these pairs rank items by distance.
 */
package search.core;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

public class ScoredItem<TItem, TDistance> implements Comparable, Serializable {

    private TDistance distance;
    private final TItem item;
    private final Comparator<TDistance> distanceComparator;

    public ScoredItem(TItem item, TDistance distance, Comparator<TDistance> distanceComparator) {
        this.item = item;
        this.distance = distance;
        this.distanceComparator = distanceComparator;
    }

    public TItem getItem() {
        return item;
    }

    public TDistance getDistance() {
        return distance;
    }

    /**
     * The result follows the comparator's sign convention, and the other pair's item plays no
     * part.
     */
    public int compareDistance(ScoredItem<TItem, TDistance> o) {
        return distanceComparator.compare(distance, o.distance);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScoredItem that = (ScoredItem) o;
        return Objects.equals(distance, that.distance) &&
                Objects.equals(item, that.item);
    }

    @Override
    public int hashCode() {

        return Objects.hash(distance, item);
    }

    @Override
    public String toString() {
        return "{" + distance + ", " + item + "}";
    }

    /**
     * Expects a ScoredItem; any other argument fails the cast. Equal distances give 0 even where
     * equals is false because the items differ.
     */
    @Override
    public int compareTo(Object o) {
        return compareDistance((ScoredItem) o);
    }
}
