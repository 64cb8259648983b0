/*
 * Header entry of the sponsoring list. It carries the points text, the preformatted time-left
 * HTML, the current rank and the listener that the view holder calls when a rank is picked. Rank
 * ties each level to a radio button id and a string value, and fromResId reverses the id mapping.
 */
package app.sponsoring;

import de.quatanor.R;

public class StatusItem extends AdapterItem {

    public String points;
    public String timeLeftText;
    public Rank rank;
    public RankListener listener;

    public StatusItem(String points, String formattedTimeLeft, Rank rank, RankListener listener) {
        this.points = points;
        this.timeLeftText = formattedTimeLeft;
        this.rank = rank;
        this.listener = listener;
    }

    public RankListener getListener() {
        return listener;
    }

    public String getPoints() {
        return points;
    }

    public Rank getRank() {
        return rank;
    }

    public String getTimeLeftText() {
        return timeLeftText;
    }

    /**
     * Mutable so that a selection is recorded before its server update finishes; the next bind
     * then checks that rank's button.
     */
    public void setRank(Rank rank) {
        this.rank = rank;
    }

    @Override
    public int getViewType() {
        return R.layout.sponsoring_header;
    }

    public enum Rank {
        DEFAULT(R.id.rank_default, "default"),
        SPONSOR(R.id.rank_sponsor, "sponsor"),
        PLUS_SPONSOR(R.id.rank_plus_sponsor, "plus");

        public final int resId;
        public final String value;

        Rank(int id, String value) {
            this.resId = id;
            this.value = value;
        }

        /**
         * Only the three rank button ids are accepted. Any other id throws
         * IllegalArgumentException, so callers must pass one of those ids.
         */
        public static Rank fromResId(int id) {
            switch (id) {
                case R.id.rank_default:
                    return DEFAULT;
                case R.id.rank_plus_sponsor:
                    return PLUS_SPONSOR;
                case R.id.rank_sponsor:
                    return SPONSOR;
            }

            throw new IllegalArgumentException("Given resource identifier is not one of the RadioButtons.");
        }

        public String getValue() {
            return value;
        }

        public int getResId() {
            return resId;
        }
    }
}
