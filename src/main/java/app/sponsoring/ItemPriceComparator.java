package app.sponsoring;

import java.util.Comparator;

/**
 * Sorts ascending by getPriceMicros. The explicit comparison avoids subtracting longs and narrowing the
 * result to int.
 */
public class ItemPriceComparator implements Comparator<SponsoringItem> {
    @Override
    public int compare(SponsoringItem o1, SponsoringItem o2) {
        long thisPrice = o1.getPriceMicros();
        long otherPrice = o2.getPriceMicros();

        return thisPrice < otherPrice ? -1 : (thisPrice == otherPrice ? 0 : 1);
    }
}
